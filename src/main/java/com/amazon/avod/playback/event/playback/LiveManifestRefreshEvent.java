/*
 * Records a live seek that had to wait for a manifest refresh. It holds the target position, the
 * seek action itself, how long the refresh took, and whether the target was cached. The base event
 * gets the start position and no session id.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.player.actions.SeekAction;

/**
 * Posted when a live seek had to wait for a manifest refresh.
 */
public class LiveManifestRefreshEvent extends PlaybackEvent {
    /**
     * Position sought to.
     */
    public final TimeSpan mTargetTimeStamp;
    /**
     * The seek that waited.
     */
    public final SeekAction mSeekAction;
    /**
     * How long the refresh took.
     */
    public final TimeSpan mManifestRefreshDuration;
    public final boolean mIsInCachedRegion;

    public LiveManifestRefreshEvent(final TimeSpan startTime, final TimeSpan targetTimeStamp, final SeekAction seekAction, final TimeSpan manifestRefreshDuration, final boolean isInCachedRegion) {
        super(startTime, null);
        mTargetTimeStamp = targetTimeStamp;
        mSeekAction = seekAction;
        mManifestRefreshDuration = manifestRefreshDuration;
        mIsInCachedRegion = isInCachedRegion;
    }
}
