/*
 * Holds the collaborators and settings for tracking manifest refresh timing: an unstarted
 * stopwatch on the Android ticker, a growth calculator over a sliding window of the given length,
 * event and metric reporters, an event bus, and a slow-manifest threshold factor read from shared
 * config. The period, CDN and origin fields are mutable and start null, since the constructor
 * never sets them.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.media.framework.util.GrowthCalculatorOnDurationBasedSlidingWindow;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.threading.Tickers;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import javax.annotation.Nonnull;

public class NearStaleManifestWatchDog {

    /**
     * Created unstarted, so it reads zero until something starts it.
     */
    public final Stopwatch mStopwatch;
    public final GrowthCalculatorOnDurationBasedSlidingWindow mGrowthCalculatorOnDurationBasedSlidingWindow;
    public final PlaybackEventReporter mPlaybackEventReporter;
    public final VideoSpecification mVideoSpecification;
    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
    /**
     * Taken from the validator's shared config instance at construction, so later config changes
     * do not reach this object.
     */
    public final float mSlowManifestThreshold;
    public final ContentManagementEventBus mEventBus;
    public final boolean mShouldReportRetriableManifestErrorToAloysius;
    /**
     * Null until assigned from outside; the previous-period field likewise starts null.
     */
    public PeriodView.Period mCurrentPeriod;
    public PeriodView.Period mPreviousPeriod;
    public String mCdn;
    public String mOrigin;

    public NearStaleManifestWatchDog(@Nonnull final PlaybackEventReporter playbackEventReporter,
                                     @Nonnull final VideoSpecification videoSpecification,
                                     final long timeWindowMilliseconds,
                                     @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                     boolean shouldReportRetriableManifestErrorToAloysius) {
        // Measures growth only over the last timeWindowMilliseconds, for example 30000 for a
        // 30-second window.
        final GrowthCalculatorOnDurationBasedSlidingWindow growthCalculatorOnDurationBasedSlidingWindow =
                new GrowthCalculatorOnDurationBasedSlidingWindow(timeWindowMilliseconds);
        final Ticker ticker = Tickers.ANDROID_TICKER;
        final Stopwatch stopwatch = Stopwatch.createUnstarted(ticker);
        // The metric reporter is the process-wide singleton rather than a constructor argument.
        final PlaybackPmetMetricReporter playbackPmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
        final float slowManifestThreshold = RefreshableManifestValidator.RefreshableManifestValidatorConfig.InstanceHolder.INSTANCE
                .getSlowManifestThresholdFactor();
        // Every collaborator is null-checked here, so a missing dependency fails at construction
        // rather than on first use.
        mStopwatch = Preconditions.checkNotNull(stopwatch, "stopwatch");
        mGrowthCalculatorOnDurationBasedSlidingWindow = Preconditions
                .checkNotNull(growthCalculatorOnDurationBasedSlidingWindow, "growthCalculatorOnDurationBasedSlidingWindow");
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");
        mSlowManifestThreshold = slowManifestThreshold;
        mEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mShouldReportRetriableManifestErrorToAloysius = shouldReportRetriableManifestErrorToAloysius;
    }
}
