/*
 * Tracks playback performance reports and turns them into a performance level, a count of quality
 * steps to drop below a static bitrate cap. begin resolves the cap and the starting level. Each
 * report passed to setPlaybackPerformanceReport may then raise the level, pick a lower quality
 * level for the session state and restrict the content accessor to it. Each newer degraded report
 * also schedules a delayed upshift on a single-thread executor, which keeps lowering the level
 * until it reaches zero. Shared state is read and written under mPerformanceReportLock, and end
 * shuts the executor down.
 */
package com.amazon.avod.content.performance;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackPerformanceConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.capability.RuntimeDeviceCapabilityBasedBitrateResolver;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Monitors playback performance, and adjusts playback quality as needed.
 */
public class SmoothStreamingPerformanceMonitor implements PerformanceMonitor {
    /**
     * Bitrate cap from begin; every quality search in getQualityLevelForDegradation starts from
     * it.
     */
    public int mStaticBitrateCap;
    /**
     * Number of quality steps below the capped level, where 0 means no degradation; downshifts
     * raise it and upshift tasks lower it, never below 0.
     */
    public int mPerformanceLevel;

    public final Object mPerformanceReportLock = new Object();
    /**
     * Newest report whose severity is not NONE; only a report with a later timestamp replaces it,
     * and an upshift task clears it once the level is back at 0.
     */
    @Nullable
    @GuardedBy("mPerformanceReportLock")
    public PlaybackPerformanceReport mMostRecentReport;
    /**
     * Report that triggered the current downshift; while it is set and not stale, no further
     * downshift happens.
     */
    @Nullable
    @GuardedBy("mPerformanceReportLock")
    public PlaybackPerformanceReport mProcessingReport;

    @Nullable
    public ScheduledExecutorService mExecutor;
    /**
     * Set at the end of the full begin and cleared by end; the public entry points do nothing
     * while it is false, so begin cannot run twice without an end between.
     */
    public boolean mIsMonitoring = false;
    @GuardedBy("mPerformanceReportLock")
    @Nullable
    public StreamIndex mStreamIndex;

    @GuardedBy("mPerformanceReportLock")
    @Nullable
    public ContentAccessor mContentAccessor;

    @GuardedBy("mPerformanceReportLock")
    @Nullable
    public ContentSessionState mSessionState;

    /**
     * At most one upshift is pending, because scheduleUpshift cancels the previous future before
     * replacing it.
     */
    @Nullable
    public ScheduledFuture<?> mUpshiftFuture;

    /**
     * How far past the play position a restriction starts, and how long a report stays fresh for
     * isReportStale.
     */
    public final TimeSpan mBufferToKeepOnTrimTime;
    public final TimeSpan mTimeToSustainPerformanceBeforeUpshift;
    public final int mLowEndPerfPenalty;
    public final int mCriticalDownshiftCount;
    public final int mMajorDownshiftCount;
    public final int mUpshiftCount;
    public final DeviceCapability mDeviceCapability;
    public final SmoothStreamingDeviceCapabilityConfig mDeviceCapsConfig;

    /**
     * Reads each tuning value once here; deviceCapability may be null and is passed to the bitrate
     * resolver as is.
     */
    public SmoothStreamingPerformanceMonitor(@Nonnull final SmoothStreamingPlaybackPerformanceConfig playbackPerformanceConfig,
                            @Nonnull final SmoothStreamingDeviceCapabilityConfig bitrateResolverConfig,
                            @Nullable final DeviceCapability deviceCapability) {
        Objects.requireNonNull(playbackPerformanceConfig);
        Objects.requireNonNull(bitrateResolverConfig);
        mDeviceCapsConfig = bitrateResolverConfig;
        mDeviceCapability = deviceCapability;
        mBufferToKeepOnTrimTime = playbackPerformanceConfig.mTrimBufferOnPerf.getValue();
        mTimeToSustainPerformanceBeforeUpshift = playbackPerformanceConfig.mSustainablePerfUpshift.getValue();
        mLowEndPerfPenalty = playbackPerformanceConfig.getLowEndPerfPenalty();
        mCriticalDownshiftCount = playbackPerformanceConfig.getCriticalPerfDownshiftCount();
        mMajorDownshiftCount = playbackPerformanceConfig.getMajorPerfDownshiftCount();
        mUpshiftCount = playbackPerformanceConfig.getPerfUpshiftCount();
    }

    @Override
    public void begin(@Nonnull final ContentAccessor contentAccessor,
                      @Nonnull final ContentSessionState sessionState,
                      @Nonnull final StreamIndex streamIndex) {
        // Holding the lock makes the mIsMonitoring check and the whole setup one step, so a second
        // begin before end returns without touching state.
        synchronized (mPerformanceReportLock) {
            if (mIsMonitoring) {
                return;
            }

            Objects.requireNonNull(contentAccessor);
            Objects.requireNonNull(sessionState);
            final RuntimeDeviceCapabilityBasedBitrateResolver bitrateResolver =
                    new RuntimeDeviceCapabilityBasedBitrateResolver(mDeviceCapsConfig);

            // If the bitrate cap can't be resolved here, no cap is applied (Integer.MAX_VALUE)
            // and the device isn't treated as a low end device.
            int bitrateCap;
            boolean isLowEndDevice;
            try {
                bitrateCap = bitrateResolver.getHighestSustainableBitrate(mDeviceCapability);
                // Low end means the sustainable bitrate is at or below the configured single core
                // low bitrate; such devices start at mLowEndPerfPenalty.
                isLowEndDevice = bitrateResolver.getHighestSustainableBitrate(mDeviceCapability) <=
                                 bitrateResolver.mDeviceCapabilityConfig.getSingleCoreLowBitrate();
            } catch (ContentException e) {
                bitrateCap = Integer.MAX_VALUE;
                DLog.errorf("Failed to calculate the bitrate cap. No cap will be applied.");
                isLowEndDevice = false;
            }

            final ScheduledExecutorBuilder executorBuilder = ScheduledExecutorBuilder.newBuilderFor(this);
            // One thread, so upshift tasks run one after another.
            executorBuilder.withFixedThreadPoolSize(1);

            // Called while still holding the lock; this overload does not check mIsMonitoring
            // itself.
            this.begin(executorBuilder.build(), bitrateCap, isLowEndDevice, contentAccessor, sessionState, streamIndex);
        }
    }

    @Override
    public void end() {
        synchronized (mPerformanceReportLock) {
            if (mIsMonitoring) {
                // shutdownNow drops any upshift task still waiting in the queue; the other fields
                // keep their values until the next begin.
                mExecutor.shutdownNow();
                mExecutor = null;
                mIsMonitoring = false;
            }
        }
    }

    public int getPerformanceLevel() {
        return mPerformanceLevel;
    }

    /**
     * Starts at the quality level the stream index gives as closest to mStaticBitrateCap at the
     * consumption head, then steps down once per performance level, each time asking for a level
     * at or below the previous bitrate minus 1. With levels 3000, 2000 and 1000 and a performance
     * level of 5, the search goes 3000, 2000, 1000, then finds nothing and returns 1000. It
     * returns null only if the first lookup finds nothing. It needs mStreamIndex and mSessionState
     * from begin.
     */
    @Nullable
    @GuardedBy("mPerformanceReportLock")
    public final QualityLevel getQualityLevelForDegradation() {
        QualityLevel qualityLevel = mStreamIndex.getClosestQualityLevel(
                            mSessionState.getConsumptionHead(mStreamIndex.getIndex()),
                            mStaticBitrateCap);
        QualityLevel degradationQualityLevel = qualityLevel;
        int performanceLevel = mPerformanceLevel;
        while (performanceLevel > 0 && qualityLevel != null) {
            final int prevBitrate = qualityLevel.getBitrate();
            qualityLevel = mStreamIndex.getQualityLevelLessThanEqual(
                    mSessionState.getConsumptionHead(mStreamIndex.getIndex()), prevBitrate - 1);
            degradationQualityLevel = qualityLevel == null ? degradationQualityLevel : qualityLevel;
            performanceLevel -= 1;
        }

        return qualityLevel == null ? degradationQualityLevel : qualityLevel;
    }

    /**
     * A report is "stale" if its timestamp is more than bufferToKeep old.
     */
    public final boolean isReportStale(@Nullable final PlaybackPerformanceReport report,
                                  @Nonnull final TimeSpan currentTimestamp,
                                  @Nonnull final TimeSpan bufferToKeep) {
        // Equal is not stale: a timestamp of 10 s with 5 s to keep is fresh at 15 s and stale at
        // 16 s. A null report counts as stale.
        return report == null || TimeSpan.add(report.mTimeStamp, bufferToKeep).compareTo(currentTimestamp) < 0;
    }

    /**
     * The caller must hold the lock, and begin must have set mExecutor. After the sustain delay,
     * each run either clears mMostRecentReport when the level is already 0, or lowers the level by
     * mUpshiftCount (clamped at 0), re-picks the session's quality level and schedules itself
     * again. Example: a level of 5 with a count of 2 goes 3, 1, 0, then the next run clears the
     * report and stops.
     */
    @GuardedBy("mPerformanceReportLock")
    public final void scheduleUpshift() {
        if (mUpshiftFuture != null) {
            // Cancelling first means a new degraded report restarts the sustain delay from now.
            mUpshiftFuture.cancel(true);
            mUpshiftFuture = null;
        }

        mUpshiftFuture = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (mPerformanceReportLock) {
                    if (mPerformanceLevel == 0) {
                        mMostRecentReport = null;
                    } else {
                        mPerformanceLevel = Math.max(0, mPerformanceLevel - mUpshiftCount);
                        DLog.logf("Upgrading performance level to %s due to sustained playback performance.",
                                mPerformanceLevel);

                        QualityLevel recommendedQualityLevel = getQualityLevelForDegradation();
                        mSessionState.mSustainableQualityLevel = recommendedQualityLevel;
                        scheduleUpshift();
                    }
                }
            }
        }, mTimeToSustainPerformanceBeforeUpshift.getTotalMilliseconds(), TimeUnit.MILLISECONDS);
    }

    /**
     * The caller must hold mPerformanceReportLock after begin; the public overload below does
     * both.
     */
    public void setPlaybackPerformanceReport(@Nullable final PlaybackPerformanceReport currentReport,
                                             @Nonnull final TimeSpan currentTime) {
        // A null report or one with NONE severity neither downshifts nor restarts the upshift
        // timer, but a stale processing report is still cleared below.
        final boolean currentReportHasValidPerformance =
                currentReport == null || currentReport.mSeverity == PlaybackPerformanceReport.PlaybackPerformanceSeverity.NONE;

        if (!currentReportHasValidPerformance) {
            final boolean currentReportMoreRecent =
                    (currentReport != null &&
                            (mMostRecentReport == null || currentReport.mTimeStamp.greaterThan(mMostRecentReport.mTimeStamp)));

            // Reports with an older or equal timestamp are ignored, so they do not restart the
            // upshift timer.
            if (currentReportMoreRecent) {
                mMostRecentReport = currentReport;

                scheduleUpshift();
            }
        }

        // Clearing a stale processing report is what lets the next degraded report downshift
        // again.
        if (isReportStale(mProcessingReport, currentTime, mBufferToKeepOnTrimTime)) {
            mProcessingReport = null;
        }

        final PlaybackPerformanceReport nullableRecent = mMostRecentReport;
        final boolean shouldUpgradeQualityLevel = mProcessingReport == null
                                                    && (nullableRecent != null &&
                                                     (nullableRecent.mSeverity == PlaybackPerformanceReport.PlaybackPerformanceSeverity.CRITICAL
                                                      || nullableRecent.mSeverity == PlaybackPerformanceReport.PlaybackPerformanceSeverity.MAJOR));

        // Downshift only when nothing is being processed and the newest report is CRITICAL or
        // MAJOR and still fresh; other non-NONE severities only restart the upshift timer.
        if (shouldUpgradeQualityLevel && !isReportStale(mMostRecentReport, currentTime, mBufferToKeepOnTrimTime)) {
            mProcessingReport = mMostRecentReport;
            // No downshift starts at level 20 or above, but one step can pass it: 18 plus a
            // critical count of 4 gives 22.
            if (mPerformanceLevel < 20) {
                // Downshift by the configured count for the report's severity
                mPerformanceLevel += mProcessingReport.mSeverity ==
                                     PlaybackPerformanceReport.PlaybackPerformanceSeverity.CRITICAL
                                     ? mCriticalDownshiftCount
                                     : mMajorDownshiftCount;

                DLog.logf("Degrading performance level to %d due to %s performance report", mPerformanceLevel,
                        mProcessingReport.mSeverity);

                final QualityLevel qualityLevel = getQualityLevelForDegradation();
                mSessionState.mSustainableQualityLevel = qualityLevel;
                // The restriction applies from mBufferToKeepOnTrimTime after the current play
                // position.
                mContentAccessor.restrictToQuality(qualityLevel,
                        mSessionState.mPlayPositionInNanoseconds + mBufferToKeepOnTrimTime.mTimeNanoSeconds);
            }
        }
    }

    @Override
    public void setPlaybackPerformanceReport(final PlaybackPerformanceReport currentReport) {
        synchronized (mPerformanceReportLock) {
            // Reports that arrive before begin or after end are dropped.
            if (mIsMonitoring) {
                setPlaybackPerformanceReport(currentReport, TimeSpan.now());
            }
        }
    }

    public void begin(@Nonnull final ScheduledExecutorService executor,
               final int bitrateCap,
               final boolean isLowEndDevice,
               @Nonnull final ContentAccessor contentAccessor,
               @Nonnull final ContentSessionState sessionState,
               @Nonnull final StreamIndex index) {
        // Integer.MAX_VALUE, the fallback when the cap cannot be resolved, passes this check.
        Preconditions.checkArgument(bitrateCap > 0);
        mStreamIndex = index;
        mContentAccessor = contentAccessor;
        mSessionState = sessionState;
        mStaticBitrateCap = bitrateCap;
        // mExecutor must be set before scheduleUpshift below, which schedules on it.
        mExecutor = executor;

        if (isLowEndDevice) {
            mPerformanceLevel = mLowEndPerfPenalty;
            scheduleUpshift();
        } else {
            mPerformanceLevel = 0;
        }

        // Sets the session's starting quality from the initial level, and mIsMonitoring is set
        // last.
        final QualityLevel qualityLevel = getQualityLevelForDegradation();
        mSessionState.mSustainableQualityLevel = qualityLevel;
        mIsMonitoring = true;
    }
}
