/*
 * Lists the DRM schemes and parses them back from their stored names.
 */
package com.amazon.avod.playback.drm;

import com.amazon.avod.util.DLog;

import javax.annotation.Nullable;

/**
 * The DRM systems content can be protected with.
 */
public enum DrmScheme {
    NONE,
    PLAYREADY,
    WIDEVINE;

    /**
     * Parses a scheme from its name, as stored by {@link #name()}, ignoring case and surrounding
     * whitespace.
     *
     * @return the matching scheme, or null when the string is null or names no scheme.
     */
    @Nullable
    public static DrmScheme fromSchemeString(@Nullable final String schemeStr) {
        if (schemeStr == null) {
            return null;
        }
        // Trimmed and compared ignoring case, so " widevine " gives WIDEVINE and "none" gives
        // NONE. NONE is distinct from the null returned for an unknown name.
        final String trimmed = schemeStr.trim();
        for (final DrmScheme scheme : values()) {
            if (scheme.name().equalsIgnoreCase(trimmed)) {
                return scheme;
            }
        }
        // Unknown names are logged with the untrimmed input; null input returns earlier without a
        // log.
        DLog.warnf("No matching Drm scheme found for: %s", schemeStr);
        return null;
    }
}
