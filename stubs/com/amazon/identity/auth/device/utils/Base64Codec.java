// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.utils;

/** Encoding helpers of the sign-in library. */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
