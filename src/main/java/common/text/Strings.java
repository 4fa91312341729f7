package common.text;

/**
 * Holder of the current note string. It starts set; callers treat null as "not set up".
 */
public final class Strings {

    private static String current = "";

    private Strings() {
    }

    public static String current() {
        return current;
    }

    public static void note(String value) {
        current = value;
    }
}
