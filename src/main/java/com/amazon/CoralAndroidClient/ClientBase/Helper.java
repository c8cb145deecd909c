/*
 * Null-tolerant helpers for comparing objects and checking strings.
 */
package com.amazon.CoralAndroidClient.ClientBase;

public class Helper {
    /**
     * Two nulls are equal and a null never equals a non-null; otherwise the result comes from
     * a.equals(b).
     */
    public static boolean equals(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    public static boolean isStringNullOrEmpty(String inputString) {
        return inputString == null || inputString.length() == 0;
    }
}
