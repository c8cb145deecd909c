/*
 * Converts an optional date to epoch milliseconds, using the current clock when null.
 */
package com.amazon.avod.drm.playready;

import java.util.Date;

public class PlayReadyRightsParser {
    public static long getCurrentTimeInMillis(Date currentTime) {
        return currentTime == null ? new Date().getTime() : currentTime.getTime();
    }
}
