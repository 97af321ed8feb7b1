// Stand-in for the host platform's ORM Assert: stops on a missing value.
package kd.bos.orm.util;

public final class Assert {

    private Assert() {
    }

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " is null");
        }
    }
}
