/*
 * Profile names, whose constant names serve as the strings matched against profile settings.
 */
package com.amazon.avod.media.framework.config.profiles;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.NamedEnum;

import java.util.Locale;

public enum ThirdPartyProfileName implements NamedEnum {
    SD, // SD stream
    SD_MEDIACODEC_SOFTWARE_PLAYREADY,
    SD_MEDIACODEC_SOFTWARE_PLAYREADY_AV1,
    HD, // HD stream
    HD_HEVC,
    HD_AV1,
    HDR, // HDR stream
    HDR_AV1,
    UHD_HDR,
    UHD_HDR_AV1; // UHD stream with HDR

    public static ThirdPartyProfileName fromProfileString(final String profile) {
        if (profile != null) {
            try {
                // Trims and upper-cases with a fixed locale, so " hd_hevc " gives HD_HEVC on any
                // device locale. An unknown name logs a warning and returns null, as null input
                // does.
                return valueOf(profile.trim().toUpperCase(Locale.US));
            } catch (final IllegalArgumentException iae) {
                DLog.warnf("No matching Profile found for: %s", profile);
            }
        }
        return null;
    }

    @Override
    public String getValue()
    {
        // Returns the constant name, e.g. "HD".
        return this.name();
    }
}
