/*
 * Callbacks for a session's buffering. Start and end carry the event type and context, and start
 * also carries a buffering analysis.
 */
package com.amazon.avod.playback;

import javax.annotation.Nonnull;

/**
 * Told when a playback session starts and stops buffering, and how far buffering has got.
 */
public interface PlaybackSessionBufferEventListener {

    void onBufferStart(@Nonnull PlaybackBufferEventType bufferEventType,
            @Nonnull PlaybackEventContext playbackEventContext, BufferingAnalysis bufferingAnalysis);

    /**
     * Carries only the progress value, with no session context.
     */
    void onBufferProgress(float progress);

    void onBufferEnd(@Nonnull PlaybackBufferEventType bufferEventType,
            @Nonnull PlaybackEventContext playbackEventContext);
}
