/*
 * Static null checks and boolean negation, each a single expression.
 */
package com.igaworks.adbrix.internal.util;

public class ObjectUtil {
    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    public static boolean isFalse(boolean value) {
        return !value;
    }
}
