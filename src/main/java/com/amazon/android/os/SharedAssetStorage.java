/*
 * Declares four static storage-sharing methods that each throw UnsupportedOperationException when
 * run from this class, leaving working behaviour to the system's own copy of the class. Every
 * public method routes to one private helper that throws.
 */
package com.amazon.android.os;

import android.content.Context;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

public class SharedAssetStorage {

    @SuppressFBWarnings(value = "DMI_UNSUPPORTED_METHOD",
            justification = "This is a stub for a platform library method, code will not be executed at runtime.")
    public static File getSecuredStorageDirectory(Context context) {
        aivImplementationUnsupported();
        // Unreachable because the helper always throws; present only so the method compiles with
        // its File return type.
        return null;
    }

    @SuppressFBWarnings(value = "DMI_UNSUPPORTED_METHOD",
            justification = "This is a stub for a platform library method, code will not be executed at runtime.")
    public static boolean shareFileOrDirectory(String path,
            boolean shareGid, boolean shareRead, boolean shareWrite) {
        // The helper's boolean return type lets each boolean method throw through a single return
        // statement.
        return aivImplementationUnsupported();
    }

    @SuppressFBWarnings(value = "DMI_UNSUPPORTED_METHOD",
            justification = "This is a stub for a platform library method, code will not be executed at runtime.")
    public static boolean setGidForDirectory(String path, boolean shareGid) {
        return aivImplementationUnsupported();
    }

    @SuppressFBWarnings(value = "DMI_UNSUPPORTED_METHOD",
            justification = "This is a stub for a platform library method, code will not be executed at runtime.")
    public static boolean forceFixPermissions(Context context) {
        return aivImplementationUnsupported();
    }

    private static boolean aivImplementationUnsupported() {
        throw new UnsupportedOperationException("Expected to use system version of class");
    }
}
