/*
 * Implements every playback state callback with an empty body, so a subclass overrides only the
 * events it handles and inherits no-ops for the rest. The class is not abstract, so it can also
 * serve as a listener that ignores everything.
 */
package com.amazon.avod.playbackclient.listeners;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackStateEventListener;

/**
 * A {@link PlaybackStateEventListener} that does nothing, for listeners that need only some of
 * the events.
 */
public class BasePlaybackStateEventListener implements PlaybackStateEventListener {
    @Override
    public void onStart(final PlaybackEventContext playbackEventContext) {
    }

    @Override
    public void onStop(final PlaybackEventContext playbackEventContext) {
    }

    @Override
    public void onPause(final PlaybackEventContext playbackEventContext) {
    }

    @Override
    public void onResume(final PlaybackEventContext playbackEventContext) {
    }

    @Override
    public void onSeekStart(final TimeSpan seekTarget, final PlaybackEventContext playbackEventContext) {
    }

    @Override
    public void onSeekEnd(final PlaybackEventContext playbackEventContext) {
    }

    /**
     * The one callback without a PlaybackEventContext.
     */
    @Override
    public void onRestartSuccess() {
    }
}
