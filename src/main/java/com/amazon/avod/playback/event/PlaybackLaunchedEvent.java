/*
 * Carries the launch of playback: the start position, whether the player was already prepared, and
 * the surface handling mode.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.SurfaceHandlingMode;

/**
 * Posted when the player is asked to start playback.
 */
public class PlaybackLaunchedEvent extends PlaybackEvent {
    /**
     * Whether the player had already been prepared.
     */
    public final boolean mWasPreparedAtLaunch;
    public final SurfaceHandlingMode mSurfaceHandlingMode;

    public PlaybackLaunchedEvent(final TimeSpan startTime, final boolean wasPreparedAtLaunch, final SurfaceHandlingMode surfaceHandlingMode) {
        // Only the start position goes to the base event; no session id is attached at launch.
        super(startTime, null);
        mWasPreparedAtLaunch = wasPreparedAtLaunch;
        mSurfaceHandlingMode = surfaceHandlingMode;
    }
}
