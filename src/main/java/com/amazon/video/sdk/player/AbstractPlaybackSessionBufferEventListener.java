/*
 * Provides one shared listener for playback buffer events that ignores every callback. It can be
 * passed wherever a PlaybackSessionBufferEventListener is required but no buffering handling is
 * wanted.
 */
package com.amazon.video.sdk.player;

import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;

/**
 * singleton class for noop implementation of MediaPlayer event listeners.
 */
public final class AbstractPlaybackSessionBufferEventListener implements
        PlaybackSessionBufferEventListener {
    public static final AbstractPlaybackSessionBufferEventListener INSTANCE =
        new AbstractPlaybackSessionBufferEventListener();

    /**
     * Private, so INSTANCE is the only object; the class holds no state, so one instance can serve
     * every caller.
     */
    private AbstractPlaybackSessionBufferEventListener() {
    }

    public void onBufferStart(PlaybackBufferEventType type, PlaybackEventContext eventContext, BufferingAnalysis bufferingAnalysis) { }

    public void onBufferProgress(float percent) { }

    public void onBufferEnd(PlaybackBufferEventType type, PlaybackEventContext eventContext) { }
}
