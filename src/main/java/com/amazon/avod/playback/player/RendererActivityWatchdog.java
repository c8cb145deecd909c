package com.amazon.avod.playback.player;

import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;

/**
 * A watchdog designed to track if the renderer has been doing something recently
 * and, if not, take some sort of action to attempt to move playback forward.
 */
public class RendererActivityWatchdog {

    public final boolean mIsRendererActivityWatchdogEnabled;
    public final long mRendererInactivityThresholdInNanos;
    /**
     * Both timestamps start at zero, before any rendering is seen.
     */
    public long mLastRenderedTimestampInNanos = 0;
    public long mLastSystemClockTimestampInNanos = 0;

    public RendererActivityWatchdog(
            final PlaybackConfig config,
            final RendererScheme selectedRendererScheme) {

        // A null scheme type fails construction at once, with a NullPointerException naming the
        // field.
        final RendererSchemeType selectedRendererSchemeType = selectedRendererScheme.getSchemeType();
        Preconditions.checkNotNull(selectedRendererSchemeType, "selectedRendererSchemeType");

        // The flag is read once here, so later config changes are not seen by this instance.
        mIsRendererActivityWatchdogEnabled = config.mIsRendererActivityWatchdogEnabled.getValue().booleanValue();

        // If the renderer has been inactive for mRendererInactivityThresholdInNanos nanos,
        // intervene in playback to get things moving again (if possible).
        mRendererInactivityThresholdInNanos =
                config.mRendererInactivityThreshold.getValue().mTimeNanoSeconds;
    }
}
