/*
 * Checks a PlayReady constraint map's keys against known names and prefixes and logs a warning for
 * each unknown key. It always returns true, so unknown keys never fail validation.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.util.DLog;

import java.util.Map;

public class PlayReadyLicenseRightsValidator {
    public static boolean validateConstraintKeys(Map<String, Object> constraints) {
        for (Map.Entry<String, Object> entry : constraints.entrySet()) {
            Object keyObj = entry.getValue();
            String key = entry.getKey();
            // datetime, Count and Error are matched as prefixes.
            if (!(key.equals("StreamId") || key.equals("Category") || key.equals("Vague") || key.equals("NumDates") || key.equals("NumCounts") || key.startsWith("datetime") || key.startsWith("Count") || key.startsWith("Error") || key.equals("CurrTime"))) {
                DLog.warnf("PlayReady's getConstraints() returned unknown key %s = \"%s\"", key, keyObj);
            }
        }
        return true;
    }
}
