// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.storage;

/** Keys of values stored for a package. */
public final class StorageKeyUtils {
    private StorageKeyUtils() {
    }

    public static String buildQualifiedKey(String packageName, String key) {
        return packageName + "." + key;
    }
}
