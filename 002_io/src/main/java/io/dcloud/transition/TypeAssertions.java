/*
 * Helper whose assertNull throws ClassCastException whenever the value passed in is not null.
 */
package io.dcloud.transition;

public abstract class TypeAssertions {

    public static void assertNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }
}
