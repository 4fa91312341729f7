package b.a.a.a.g;

/**
 * Holder of the current marker string. It starts set; callers treat null as "not set up".
 */
public final class Strings {

    private static String current = "";

    private Strings() {
    }

    public static String b() {
        return current;
    }

    public static void b(String value) {
        current = value;
    }
}
