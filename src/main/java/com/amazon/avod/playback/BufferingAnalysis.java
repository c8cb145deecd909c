/*
 * Immutable snapshot of buffering state for one check: which underrun kind applies, stall and
 * readiness flags, the playhead, audio and video buffer amounts, and the last player and content
 * positions, all in nanoseconds. The nested BufferType enum supplies the kind and reports each
 * constant by its name.
 */
package com.amazon.avod.playback;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Data about current info for a particular buffer.
 * <BR>
 * Currently can be used for entire renderer analysis or broken down into individual buffer level checks.
 */
public class BufferingAnalysis {
    /**
     * Inside this class the simple name BufferType resolves to the nested enum below, not the
     * package-level Video/Audio BufferType, so the values run from RENDERER_UNDERRUN to UNKNOWN.
     */
    public final BufferType mBufferType;
    public final boolean mIsRendererStall;
    public final boolean mIsContentReady;
    public final long mPlayHeadNanos;
    public final long mAvailVideoBufferNanos;
    public final long mAvailAudioBufferNanos;
    public final long mLastVideoPlayerPositionNanos;
    public final long mLastVideoContentPositionNanos;
    public final long mLastAudioPlayerPositionNanos;
    public final long mLastAudioContentPositionNanos;

    /**
     * Only the buffer type is checked for null; the numeric values are stored unchecked, so
     * negatives pass through.
     */
    public BufferingAnalysis(
        @Nonnull final BufferType bufferType,
        final boolean isRendererStall,
        final boolean isContentReady,
        final long playHeadNanos,
        final long availVideoBufferNanos,
        final long availAudioBufferNanos,
        final long lastVideoPlayerPositionNanos,
        final long lastVideoContentPositionNanos,
        final long lastAudioPlayerPositionNanos,
        final long lastAudioContentPositionNanos) {
        Preconditions.checkNotNull(bufferType, "bufferType");
        mBufferType = bufferType;
        mIsRendererStall = isRendererStall;
        mIsContentReady = isContentReady;
        mPlayHeadNanos = playHeadNanos;
        mAvailVideoBufferNanos = availVideoBufferNanos;
        mAvailAudioBufferNanos = availAudioBufferNanos;
        mLastVideoPlayerPositionNanos = lastVideoPlayerPositionNanos;
        mLastVideoContentPositionNanos = lastVideoContentPositionNanos;
        mLastAudioPlayerPositionNanos = lastAudioPlayerPositionNanos;
        mLastAudioContentPositionNanos = lastAudioContentPositionNanos;
    }

    /**
     * Prints every field in declaration order, for logging.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BufferingAnalysis{");
        sb.append("mBufferType=").append(mBufferType);
        sb.append(", mIsRendererStall=").append(mIsRendererStall);
        sb.append(", mIsContentReady=").append(mIsContentReady);
        sb.append(", mPlayHeadNanos=").append(mPlayHeadNanos);
        sb.append(", mAvailVideoBufferNanos=").append(mAvailVideoBufferNanos);
        sb.append(", mAvailAudioBufferNanos=").append(mAvailAudioBufferNanos);
        sb.append(", mLastVideoPlayerPositionNanos=").append(mLastVideoPlayerPositionNanos);
        sb.append(", mLastVideoContentPositionNanos=").append(mLastVideoContentPositionNanos);
        sb.append(", mLastAudioPlayerPositionNanos=").append(mLastAudioPlayerPositionNanos);
        sb.append(", mLastAudioContentPositionNanos=").append(mLastAudioContentPositionNanos);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Plain mutable holder for seven of the snapshot values, without the buffer type or the two
     * buffer amounts.
     */
    public static final class Builder {
        public boolean mIsContentReady;
        public boolean mIsRendererStall;
        public long mLastAudioContentPositionNanos;
        public long mLastAudioPlayerPositionNanos;
        public long mLastVideoContentPositionNanos;
        public long mLastVideoPlayerPositionNanos;
        public long mPlayHeadNanos;
    }

    public enum BufferType implements MetricParameter {
        RENDERER_UNDERRUN,
        VIDEO_CONTENT_UNDERRUN,
        AUDIO_CONTENT_UNDERRUN,
        UNKNOWN;

        @Override
        public String toReportableString() {
            // Reported strings are the constant names, so renaming a constant changes what metrics
            // show.
            return name();
        }
    }

}
