package b.a.a.a.g;

/**
 * Resolves the name of a method to look up reflectively; the name is used as given.
 */
public final class a_2 {

    private a_2() {
    }

    public static String b(String name, Class<?> owner, Class<?>[] parameterTypes) {
        return name;
    }
}
