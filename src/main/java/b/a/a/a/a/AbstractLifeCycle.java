package b.a.a.a.a;

/**
 * Holder of the current life-cycle keys. It starts set; callers treat null as "not set up".
 */
public final class AbstractLifeCycle {

    private static String[] current = new String[0];

    private AbstractLifeCycle() {
    }

    public static String[] b() {
        return current;
    }

    public static void b(String[] value) {
        current = value;
    }
}
