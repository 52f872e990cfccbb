/*
 * assertNull throws ClassCastException for any non-null value and returns quietly for null.
 */
package io.dcloud.animation;

public abstract class TypeCheck {
    public static void assertNull(Object value) {
        if (value != null) throw new ClassCastException();
    }
}
