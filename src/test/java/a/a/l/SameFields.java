/*
 * Recursively compares an expected and an actual object for tests and reports each mismatch under
 * a path built from field names, map keys and list indices. assertSameFields starts the walk at
 * the root's simple class name. check then sorts each expected value into one of five cases: null,
 * map, collection, enum or non-project class, or a project class. For a project class it reads
 * every declared instance field by reflection, up the superclass chain, and recurses into each
 * pair of field values.
 */
package a.a.l;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Test helper: compares two objects of the project's own classes field by field (every instance field,
 * found by reflection), descending into lists, sets and maps; other values are compared with equals.
 */
public final class SameFields {

    private SameFields() {
    }

    public static void assertSameFields(Object expected, Object actual) {
        // The root path is the simple class name, or "null"; a wrong field speed in the first list
        // element is reported as "ArrayList[0].speed".
        check(expected, actual, expected == null ? "null" : expected.getClass().getSimpleName());
    }

    private static void check(Object expected, Object actual, String path) {
        if (expected == null || actual == null) {
            // Once either side is null, both must be null; this also stops the recursion before
            // any getClass call on null.
            assertEquals(expected, actual, path);
        } else if (expected instanceof Map<?, ?> e) {
            Map<?, ?> a = (Map<?, ?>) actual;
            // Keys are compared as lists in iteration order, so two maps holding the same keys in
            // a different order fail here.
            assertEquals(new ArrayList<>(e.keySet()), new ArrayList<>(a.keySet()), path);
            for (Object key : e.keySet()) {
                check(e.get(key), a.get(key), path + "[" + key + "]");
            }
        } else if (expected instanceof Collection<?> e) {
            // Both sides are copied to lists and compared by position, so two sets with equal
            // elements in a different iteration order fail.
            List<?> el = new ArrayList<>(e);
            List<?> al = new ArrayList<>((Collection<?>) actual);
            // The size check comes first, so the index loop never reads past the end of the actual
            // list.
            assertEquals(el.size(), al.size(), path + ".size");
            for (int i = 0; i < el.size(); i++) {
                check(el.get(i), al.get(i), path + "[" + i + "]");
            }
        } else if (expected instanceof Enum<?> || !isOwnClass(expected.getClass())) {
            assertEquals(expected, actual, path);
        } else {
            // The runtime classes must match first, or f.get(actual) could be called on an object
            // that lacks the field.
            assertEquals(expected.getClass(), actual.getClass(), path);
            // Walking up to, but not including, Object also compares private fields inherited from
            // project superclasses.
            for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Static fields belong to no single instance, and synthetic fields are added
                    // by the compiler, so both are skipped.
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    try {
                        check(f.get(expected), f.get(actual), path + "." + f.getName());
                    } catch (IllegalAccessException ex) {
                        throw new AssertionError(ex);
                    }
                }
            }
        }
    }

    private static boolean isOwnClass(Class<?> c) {
        String p = c.getPackageName();
        // The prefixes end with a dot, so only subpackages of a.a and packages under app count as
        // the project's own.
        return p.startsWith("a.a.") || p.startsWith("app.");
    }
}
