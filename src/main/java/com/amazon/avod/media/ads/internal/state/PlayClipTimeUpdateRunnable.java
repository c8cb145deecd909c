package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.playback.event.playback.TimeDataChangeEvent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Runnable that executes a time update during playback of ad breaks.
 *
 * Can be reused to execute many updates.
 */
public final class PlayClipTimeUpdateRunnable implements Runnable {
    private final PlayClipState mState;
    /**
     * Shared with the caller, so the last posted position survives across runs of this reusable
     * runnable.
     */
    private final AtomicLong mLastUpdate;

    /**
     * Constructs a new runnable that executes a time update during playback of ad breaks.
     *
     * @param state References the clip playing state.
     * @param lastUpdate Last time update, which is checked to see if a time update event should be
     * sent.
     */
    public PlayClipTimeUpdateRunnable(final PlayClipState state,
                                      final AtomicLong lastUpdate) {
        mState = state;
        mLastUpdate = lastUpdate;
    }

    @Override
    public final void run() {
        final PlayClipState state = mState;
        final AtomicLong lastUpdate = mLastUpdate;
        // Requires mCurrentAdClip to be set whenever this runs.
        final long absolutePosition = state.mContext.mCurrentAdClip.getPlayer().getCurrentPosition();
        // An event is posted only when the position changes. Two runs both reading 5000 yield a
        // single event.
        if (absolutePosition != lastUpdate.get()) {
            state.mPlaybackEventTransport.postEvent(new TimeDataChangeEvent(absolutePosition));
            lastUpdate.set(absolutePosition);
        }
    }
}
