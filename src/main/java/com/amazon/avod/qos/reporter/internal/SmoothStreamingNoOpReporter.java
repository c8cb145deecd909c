package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;

/**
 * Every call is discarded, so no state builds up between calls.
 */
public class SmoothStreamingNoOpReporter implements SmoothStreamingReporter {

    @Override
    public void reportFragment(final int streamIndex, final int trackIndex, final int fragmentIndex,
                               final long startTime, final long duration, final TimeSpan timeSpan, final String sessionId) {
        // This method is intentionally left blank.
    }

    @Override
    public void reportSessionEnd(final TimeSpan sessionDuration) {
        // This method is intentionally left blank.
    }

    /**
     * The maximum arrives in milliseconds, while readings below arrive in nanoseconds.
     */
    @Override
    public void setMaxBufferFullnessMillis(final long maxBufferFullnessMillis) {
        // This method is intentionally left blank.
    }

    @Override
    public void reportBufferFullnessInNanos(final long bufferFullnessInNanos) {
        // This method is intentionally left blank.
    }
}
