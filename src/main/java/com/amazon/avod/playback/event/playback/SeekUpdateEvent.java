/*
 * Marks a retargeted seek in progress, carrying whether the previous and the new target lie in the
 * cached region.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Posted when a seek in progress gets a new target.
 */
public class SeekUpdateEvent extends PlaybackEvent {
    /**
     * Cached-region state of the previous target.
     */
    public final boolean mOldInCachedRegion;
    /**
     * Cached-region state of the new target.
     */
    public final boolean mNewInCachedRegion;

    public SeekUpdateEvent(final TimeSpan startTime, final TimeSpan previousTarget, final boolean oldInCachedRegion, final TimeSpan newTarget, final boolean newInCachedRegion) {
        super(startTime, null);
        mOldInCachedRegion = oldInCachedRegion;
        mNewInCachedRegion = newInCachedRegion;
    }

    /**
     * Answers for the new target, matching what isInCachedRegion means on the seek start and end
     * events.
     */
    public boolean isInCachedRegion() {
        return mNewInCachedRegion;
    }

    /**
     * With isInCachedRegion it shows the direction: false then true means the seek moved from an
     * uncached target to a cached one.
     */
    public boolean wasInCachedRegion() {
        return mOldInCachedRegion;
    }
}
