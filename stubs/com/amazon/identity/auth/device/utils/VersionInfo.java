// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.utils;

/** The version of the sign-in library. */
public final class VersionInfo {
    private VersionInfo() {
    }

    public static String getMapVersion() {
        return "0.0.0-stand-in";
    }
}
