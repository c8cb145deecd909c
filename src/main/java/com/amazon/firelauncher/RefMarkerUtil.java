package com.amazon.firelauncher;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for converting from a target string to a ref marker partial.
 *
 * Example:
 *
 *      The "SHOP" target is converted to a "sh" ref marker partial.
 */
public final class RefMarkerUtil {

    private RefMarkerUtil() {
        // Prevent instantiation.
    }

    /**
     * Map used to convert from a target string to a ref marker partial.
     */
    public static final Map<String, String> TARGET_REF_PARTIAL = new HashMap<>();


    /**
     * Populate the set of targets used for converting from a target string to a ref marker partial.
     */
    static {
        // Keys match exactly and case-sensitively; get() returns null for any target not listed
        // here.
        TARGET_REF_PARTIAL.put("APPSTORE", "as");
        TARGET_REF_PARTIAL.put("AUDIOBOOKS", "au");
        TARGET_REF_PARTIAL.put("BOOKS", "bk");
        TARGET_REF_PARTIAL.put("FOR_YOU", "fy");
        TARGET_REF_PARTIAL.put("GAMES", "gm");
        TARGET_REF_PARTIAL.put("MUSIC", "mu");
        TARGET_REF_PARTIAL.put("NEWSSTAND", "nw");
        TARGET_REF_PARTIAL.put("SHOP", "sh");
        // Partials are not fixed at two letters, as VIDEOS maps to a three-letter one.
        TARGET_REF_PARTIAL.put("VIDEOS", "atv");
        TARGET_REF_PARTIAL.put("DELIVERIES", "ap");

        TARGET_REF_PARTIAL.put("UP_NEXT_RECENT", "urt");
        TARGET_REF_PARTIAL.put("UP_NEXT_REC", "urc");

        // GAMESAPPS and APPSGAMES both map to "ga", so a partial cannot be mapped back to a single
        // target.
        TARGET_REF_PARTIAL.put("GAMESAPPS", "ga");

        TARGET_REF_PARTIAL.put("APPSGAMES", "ga");
        TARGET_REF_PARTIAL.put("LIBRARY", "lib");
    }
}
