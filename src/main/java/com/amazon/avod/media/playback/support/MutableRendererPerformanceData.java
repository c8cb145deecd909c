/*
 * Holds a renderer's performance counters as public int fields plus one low-performance flag. The
 * fields are written directly and read back through the getters. reset() zeroes every counter and
 * clears the flag, which is the same state a newly constructed instance has. The copy constructor
 * takes a field-by-field snapshot. Because every field is a primitive, that copy is independent of
 * later writes to the source. The field list is repeated in reset, the copy constructor and the
 * getters, so a new counter has to be added in all three. Otherwise it keeps stale values after
 * reset or is dropped from copies.
 */
package com.amazon.avod.media.playback.support;

/**
 * Performance counters of a renderer, filled in by the renderer (its native side writes the
 * fields) and read through {@link RendererPerformanceData}.
 */
public class MutableRendererPerformanceData {
    /**
     * Public and non-final so the writer can set values without setters; every field starts at
     * Java's default of 0.
     */
    public int mAverageDecodeTime;
    public int mAverageRenderTime;
    public int mCodecDropNum;
    public int mCodecErrorsNum;
    public int mCodecTimeNum;
    public int mCpuLoad;
    public int mDecodedNum;
    public int mFrequency;
    public int mJitterNum;
    public int mLastTime;
    public int mMaxFrequency;
    public int mRenderDropNum;
    public int mRenderNum;
    public int mRenderTimeNum;
    public int mSourceDropNum;
    public int mSourceTimeNum;
    /**
     * The mTotal fields sit beside counterparts without the prefix, and reset and the copy
     * constructor treat both groups the same way.
     */
    public int mTotalCPULoad;
    public int mTotalCodecDropNum;
    public int mTotalDecodedNum;
    public int mTotalPlaybackDuration;
    public int mTotalRenderDropNum;
    public int mTotalRenderNum;
    public int mTotalSourceDropNum;
    public int mWorstDecodeTime;
    public int mWorstRenderTime;
    /**
     * The only non-int field; it is false after construction and after reset.
     */
    public boolean mIsLowPerformanceDetected;

    /**
     * Relies on Java defaults, which leave every counter at 0 and the flag false, the same state
     * reset() produces.
     */
    public MutableRendererPerformanceData() {
    }

    /**
     * Clears every statistic back to its initial value.
     */
    public void reset() {
        // Every field must be listed here; one left out keeps its old value across a reset.
        mAverageDecodeTime = 0;
        mAverageRenderTime = 0;
        mCodecDropNum = 0;
        mCodecErrorsNum = 0;
        mCodecTimeNum = 0;
        mCpuLoad = 0;
        mDecodedNum = 0;
        mFrequency = 0;
        mJitterNum = 0;
        mLastTime = 0;
        mMaxFrequency = 0;
        mRenderDropNum = 0;
        mRenderNum = 0;
        mRenderTimeNum = 0;
        mSourceDropNum = 0;
        mSourceTimeNum = 0;
        mTotalCPULoad = 0;
        mTotalCodecDropNum = 0;
        mTotalDecodedNum = 0;
        mTotalPlaybackDuration = 0;
        mTotalRenderDropNum = 0;
        mTotalRenderNum = 0;
        mTotalSourceDropNum = 0;
        mWorstDecodeTime = 0;
        mWorstRenderTime = 0;
        // The flag is cleared along with the counters, so a detection does not outlive a reset.
        mIsLowPerformanceDetected = false;
    }

    /**
     * Copies the counters of another instance, so later updates to it do not show here.
     */
    public MutableRendererPerformanceData(final MutableRendererPerformanceData other) {
        // A null argument throws NullPointerException at this first read; since all fields are
        // primitives, plain assignment makes a full snapshot.
        mAverageDecodeTime = other.mAverageDecodeTime;
        mAverageRenderTime = other.mAverageRenderTime;
        mCodecDropNum = other.mCodecDropNum;
        mCodecErrorsNum = other.mCodecErrorsNum;
        mCodecTimeNum = other.mCodecTimeNum;
        mCpuLoad = other.mCpuLoad;
        mDecodedNum = other.mDecodedNum;
        mFrequency = other.mFrequency;
        mJitterNum = other.mJitterNum;
        mLastTime = other.mLastTime;
        mMaxFrequency = other.mMaxFrequency;
        mRenderDropNum = other.mRenderDropNum;
        mRenderNum = other.mRenderNum;
        mRenderTimeNum = other.mRenderTimeNum;
        mSourceDropNum = other.mSourceDropNum;
        mSourceTimeNum = other.mSourceTimeNum;
        mTotalCPULoad = other.mTotalCPULoad;
        mTotalCodecDropNum = other.mTotalCodecDropNum;
        mTotalDecodedNum = other.mTotalDecodedNum;
        mTotalPlaybackDuration = other.mTotalPlaybackDuration;
        mTotalRenderDropNum = other.mTotalRenderDropNum;
        mTotalRenderNum = other.mTotalRenderNum;
        mTotalSourceDropNum = other.mTotalSourceDropNum;
        mWorstDecodeTime = other.mWorstDecodeTime;
        mWorstRenderTime = other.mWorstRenderTime;
        // Must list the same fields as reset(); a field missing here stays at 0 in the copy.
        mIsLowPerformanceDetected = other.mIsLowPerformanceDetected;
    }

    /**
     * Each getter returns the field's value at the moment of the call, with no conversion.
     */
    public int getAverageDecodeTime() {
        return mAverageDecodeTime;
    }

    public int getAverageRenderTime() {
        return mAverageRenderTime;
    }

    public int getCodecDropNum() {
        return mCodecDropNum;
    }

    public int getCodecErrorsNum() {
        return mCodecErrorsNum;
    }

    public int getCodecTimeNum() {
        return mCodecTimeNum;
    }

    public int getCpuLoad() {
        return mCpuLoad;
    }

    public int getDecodedNum() {
        return mDecodedNum;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public int getJitterNum() {
        return mJitterNum;
    }

    public int getLastTime() {
        return mLastTime;
    }

    public int getMaxFrequency() {
        return mMaxFrequency;
    }

    public int getRenderDropNum() {
        return mRenderDropNum;
    }

    public int getRenderNum() {
        return mRenderNum;
    }

    public int getRenderTimeNum() {
        return mRenderTimeNum;
    }

    public int getSourceDropNum() {
        return mSourceDropNum;
    }

    public int getSourceTimeNum() {
        return mSourceTimeNum;
    }

    /**
     * Keeps the upper-case CPU of its field, unlike getCpuLoad, so callers must use this exact
     * spelling.
     */
    public int getTotalCPULoad() {
        return mTotalCPULoad;
    }

    public int getTotalCodecDropNum() {
        return mTotalCodecDropNum;
    }

    public int getTotalDecodedNum() {
        return mTotalDecodedNum;
    }

    public int getTotalPlaybackDuration() {
        return mTotalPlaybackDuration;
    }

    public int getTotalRenderDropNum() {
        return mTotalRenderDropNum;
    }

    public int getTotalRenderNum() {
        return mTotalRenderNum;
    }

    public int getTotalSourceDropNum() {
        return mTotalSourceDropNum;
    }

    public int getWorstDecodeTime() {
        return mWorstDecodeTime;
    }

    public int getWorstRenderTime() {
        return mWorstRenderTime;
    }

    /**
     * The only boolean getter, hence the is prefix.
     */
    public boolean isLowPerformanceDetected() {
        return mIsLowPerformanceDetected;
    }
}
