// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.utils;

import java.util.Objects;

/** Equality and deep copies of stored values. */
public final class ValueUtils {
    private ValueUtils() {
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T value) throws CloneNotSupportedException {
        return value instanceof DeepCopyable ? (T) ((DeepCopyable) value).duplicate() : value;
    }
}
