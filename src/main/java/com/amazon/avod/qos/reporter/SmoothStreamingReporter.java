/*
 * A callback interface for one smooth-streaming session: one call per fragment, with its stream,
 * track and fragment indexes, buffer fullness samples, and a single call when the session ends.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.media.TimeSpan;

/**
 * Reports the fragments of a smooth-streaming session, its buffer fullness and its end.
 */
public interface SmoothStreamingReporter {
    void reportFragment(int streamIndex, int trackIndex, int fragmentIndex, long startTime, long duration,
            TimeSpan timeSpan, String sessionId);

    void reportSessionEnd(TimeSpan sessionDuration);

    void setMaxBufferFullnessMillis(long maxBufferFullnessMillis);

    /**
     * The units differ: the maximum is set in milliseconds, while samples are reported in
     * nanoseconds.
     */
    void reportBufferFullnessInNanos(long bufferFullnessInNanos);
}
