package lib.core.common.text.util;

/**
 * Holder of the current registered string. It starts set; callers treat null as "not set up".
 */
public final class Strings {

    private static String current = "";

    private Strings() {
    }

    public static String current() {
        return current;
    }

    public static void register(String value) {
        current = value;
    }
}
