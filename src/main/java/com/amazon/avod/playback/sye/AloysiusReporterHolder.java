/*
 * Holds the media event reporters, which are assigned through the public field after construction
 * and read through a guarded getter.
 */
package com.amazon.avod.playback.sye;

import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.google.common.base.Preconditions;

/**
 * Holder for the aloysius media event reporters.
 */
public class AloysiusReporterHolder {

    public PlaybackMediaEventReporters getMediaEventReporters() {
        // Throws IllegalStateException while the field is still null.
        Preconditions.checkState(mMediaEventReporters != null, "calling before reporter is set");
        return mMediaEventReporters;
    }

    public PlaybackMediaEventReporters mMediaEventReporters;
}
