package com.amazon.avod.playback.player;

import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.playback.support.VideoRenderer;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Provides the current playhead position of the player from the AV Renderer's timestamps.
 */
public class VideoPlaybackTimeline {
    /**
     * Guards the three timestamp fields below. Every read and write of them happens under this
     * lock.
     */
    public final Object mMutex = new Object();

    /** Last play time observed from the renderer. */
    public long mLastObservedTimeInNanoseconds = 0L;
    /** Override time is reported only while the renderer still reports mOverrideSetAtInNanoseconds; -1 when unset. */
    public long mOverrideSetAtInNanoseconds = 0L;
    public long mOverrideTimeInNanoseconds = -1L;

    public final VideoRenderer mRenderer;

    public VideoPlaybackTimeline(@Nonnull final VideoRenderer videoRenderer) {
        mRenderer = Objects.requireNonNull(videoRenderer);
    }

    /**
     * Get the current playhead position in nanoseconds
     * @return the current playhead position in nanoseconds.
     */
    public long getCurrentPlayTimeInNanos() {
        synchronized (mMutex) {
            try {
                mLastObservedTimeInNanoseconds = mRenderer.getLastRenderedTimeStampInNanos();
                // The override holds only while the renderer keeps reporting the timestamp it was
                // set against. The first differing reading clears it, and from then on the
                // renderer's time is returned.
                if (mOverrideTimeInNanoseconds != -1L && mOverrideSetAtInNanoseconds == mLastObservedTimeInNanoseconds) {
                    return mOverrideTimeInNanoseconds;
                }
                mOverrideSetAtInNanoseconds = 0L;
                mOverrideTimeInNanoseconds = -1L;
                return mLastObservedTimeInNanoseconds;
            } catch (InvalidRendererTimestampException rendererException) {
                // When the renderer timestamp is invalid, the last good reading or a still-valid
                // override is returned instead, which is 0 before any successful read.
                if (mOverrideTimeInNanoseconds != -1L && mOverrideSetAtInNanoseconds == mLastObservedTimeInNanoseconds) {
                    return mOverrideTimeInNanoseconds;
                }
                return mLastObservedTimeInNanoseconds;
            }
        }
    }
}
