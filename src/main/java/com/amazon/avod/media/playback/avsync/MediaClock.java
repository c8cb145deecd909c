package com.amazon.avod.media.playback.avsync;

import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.google.common.base.Preconditions;

/**
 * <p>
 *     This class is used to interpolate media time (measured in microseconds, usually stored in long variables suffixed with Us suffix).
 * </p>
 */
public class MediaClock {
    public final TimeSource mInterpolationTimeSource;

    public final boolean mIsMediaClockInterpolationEnabled;

    public TimeSource mActualTimeSource;

    public final Object mMutex;

    public boolean mIsUpscalerConfigured;

    public long mLastSyncActualTimeUs = -1;

    public long mLastSyncInterpolationTimeUs = -1;

    /** Ratio of actual to interpolation time measured between the last two syncs; -1.0 while unknown. */
    public double mCurrentInterpolationRatio = -1.0;

    public long mStartActualTimeUs = -1;


    public long mStartPresentationTimeUs = -1;


    public MediaClock() {
        mMutex = new Object();
        mInterpolationTimeSource = Preconditions.checkNotNull(TimeSource.DEFAULT_INSTANCE, "interpolationTimeSource");
        mIsMediaClockInterpolationEnabled = MediaDefaultConfiguration.INSTANCE.mIsMediaClockInterpolationEnabled.getValue();
        // Both sources start as the same instance. mActualTimeSource is not final, so it can be
        // replaced.
        mActualTimeSource = mInterpolationTimeSource;
    }

    /**
     * Get current media time. Between syncs (taken at most every 500ms) the time is interpolated
     * using the ratio measured at the last sync.
     * @return current interpolated presentation time in us
     */
    public long getCurrentMediaTimeUs() {
        // Every field is read and written under mMutex, so a sync update here cannot interleave
        // with start().
        synchronized (mMutex) {
            // Before start() has set a presentation time, the clock reports 0.
            if (mStartPresentationTimeUs == -1) {
                return 0;
            } else {
                final long currentActualTimeUs;
                final long currentInterpolationTimeUs = mInterpolationTimeSource.getCurrentRealTimeUs();
                // This is the interpolation time elapsed since the last sync. While no sync exists
                // (-1), it is huge, which forces the actual-time branch.
                final long timeLeftToNextSyncUs = currentInterpolationTimeUs - mLastSyncInterpolationTimeUs;

                // Do interpolation using custom interpolation time source if conditions are met
                if (!mIsUpscalerConfigured && mIsMediaClockInterpolationEnabled && Math.abs(mCurrentInterpolationRatio - -1.0) > 0.000001
                        && timeLeftToNextSyncUs < 500000L) {
                    // Example: presentation starts at 10,000,000 at actual 1,000,000, with the
                    // last sync at actual 3,000,000. 200,000 interpolation us later at ratio 1.01,
                    // this gives 10,000,000 + 2,000,000 + 202,000 = 12,202,000.
                    return mStartPresentationTimeUs + (mLastSyncActualTimeUs - mStartActualTimeUs) + ((long) (timeLeftToNextSyncUs * mCurrentInterpolationRatio));
                } else {
                    currentActualTimeUs = mActualTimeSource.getCurrentRealTimeUs();
                    final long timePassedSinceLastSynchronizationUs = (currentActualTimeUs - mLastSyncActualTimeUs);
                    // Resyncs at most once per 500,000 us of actual time. A zero interpolation
                    // delta is excluded, so the ratio never divides by zero.
                    if (!mIsUpscalerConfigured && mIsMediaClockInterpolationEnabled && timePassedSinceLastSynchronizationUs > 500000L && timeLeftToNextSyncUs > 0) {
                        // The first sync after start() only records points, so a ratio needs two
                        // syncs. Example: 600,000 actual us over 500,000 interpolation us gives
                        // 1.2.
                        if (mLastSyncActualTimeUs != -1 && mLastSyncInterpolationTimeUs != -1) {
                            mCurrentInterpolationRatio = timePassedSinceLastSynchronizationUs / (double) timeLeftToNextSyncUs;
                        }
                        mLastSyncActualTimeUs = currentActualTimeUs;
                        mLastSyncInterpolationTimeUs = currentInterpolationTimeUs;
                    }
                    return mStartPresentationTimeUs + (currentActualTimeUs - mStartActualTimeUs);
                }
            }
        }
    }

    public boolean isStarted() {
        synchronized (mMutex) {
            return mStartActualTimeUs != -1;
        }
    }

    /**
     * Starts the clock at a given presentation time.
     * @param startPresentationTimeUs
     */
    public void start(final long startPresentationTimeUs) {
        synchronized (mMutex) {
            Preconditions.checkState(mStartActualTimeUs == -1, "Can't call start(..) twice in a row!");

            // Clearing the sync state stops a ratio from an earlier run being applied to this one.
            mLastSyncInterpolationTimeUs = -1;
            mLastSyncActualTimeUs = -1;
            mCurrentInterpolationRatio = -1.0;
            mStartActualTimeUs = mActualTimeSource.getCurrentRealTimeUs();
            mStartPresentationTimeUs = startPresentationTimeUs;
        }
    }
}
