package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * State information used for quality level selection.
 */
public class StreamingBitrateSelectionState {
    /**
     * This is null until set is first called, and set rejects a null stream.
     */
    @Nullable
    public StreamIndex mStream;
    // The fragment index this context is about.
    public int mChunkIndex;

    /**
     * The value is in nanoseconds and is compared directly with the heuristic thresholds'
     * nanosecond values.
     */
    public long mBufferedContentInNanoseconds;

    @Nullable
    public QualityLevel mPreviousQuality;

    // The currently estimated bandwidth
    public int mBandwidth;

    /* The try count.
     * Indicates the number of times a particular request is tried.
     */
    public int mTryCount;

    /** Indicates the current state of the streaming process */
    public StreamingState mStreamState;

    /** The fragment type */
    public FragmentType mFragmentType;

    public int getBandwidth() {
        return mBandwidth;
    }

    public int getChunkIndex() {
        return mChunkIndex;
    }

    public int getTryCount() {
        return mTryCount;
    }

    /**
     * One instance is reused across selections, and each call overwrites every field.
     * currentBitRate is stored as mBandwidth. fragmentType is checked only after the other fields
     * are assigned, so a null there leaves the state partly updated.
     */
    public void set(@Nonnull final StreamIndex stream,
                    final long bufferedContentInNanoseconds,
                    final int currentBitRate,
                    @Nullable final QualityLevel previousQuality,
                    final int nextChunkIndex,
                    final int tryCount,
                    @Nonnull final StreamingState streamingState,
                    @Nonnull final FragmentType fragmentType) {
        Preconditions.checkNotNull(stream, "stream");
        mStream = stream;
        mBufferedContentInNanoseconds = bufferedContentInNanoseconds;
        mBandwidth = currentBitRate;
        mPreviousQuality = previousQuality;
        mChunkIndex = nextChunkIndex;
        mTryCount = tryCount;
        mStreamState = streamingState;
        mFragmentType = Preconditions.checkNotNull(fragmentType, "fragmentType");
    }
}
