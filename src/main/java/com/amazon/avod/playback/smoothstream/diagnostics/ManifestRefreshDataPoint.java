/*
 * Data point for a manifest refresh, carrying only the start time passed to DataPoint.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;

public class ManifestRefreshDataPoint extends DataPoint {

    public ManifestRefreshDataPoint(final TimeSpan startTime) {
        super(startTime);
    }
}
