/*
 * Reports the end of buffering at a position, and whether that position lies in the region already
 * cached on the device.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when buffering ends.
 */
public class BufferStopEvent extends PlaybackEvent {
    /**
     * Whether the position was in the region already cached on the device.
     */
    public final boolean mIsInCachedRegion;

    public BufferStopEvent(final TimeSpan startTime, final boolean isInCachedRegion) {
        super(startTime, null);
        mIsInCachedRegion = isInCachedRegion;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
