/*
 * Names the DRM security levels and maps Widevine level strings onto them.
 */
package com.amazon.avod.playback.drm;

/**
 * The security level a DRM system runs at: Widevine levels L1-L3 and PlayReady SL150-SL3000.
 * The order matters: the ordinals of LEVEL_1, SL_2000 and SL_3000 (0, 5, 6) are the strong levels
 * the playback resources request reports.
 */
public enum DrmSecurityLevel {
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
    NOT_PROVISIONED,
    SL_150,
    SL_2000,
    SL_3000,
    UNKNOWN;

    /**
     * @param securityLevel the Widevine "securityLevel" property of MediaDrm, e.g. "L1"
     * @return the level, or {@link #UNKNOWN} for anything else
     */
    public static DrmSecurityLevel fromSecurityLevelString(final String securityLevel) {
        // Exact, case-sensitive match, so "l1" or null gives UNKNOWN. NOT_PROVISIONED and the
        // PlayReady levels are never returned here.
        if ("L1".equals(securityLevel)) {
            return LEVEL_1;
        } else if ("L2".equals(securityLevel)) {
            return LEVEL_2;
        } else if ("L3".equals(securityLevel)) {
            return LEVEL_3;
        }
        return UNKNOWN;
    }
}
