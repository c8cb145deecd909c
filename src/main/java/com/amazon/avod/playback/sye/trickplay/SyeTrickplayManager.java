/*
 * Asks the SYE player to cache trickplay thumbnails for the time range of the current SYE domain.
 * The constructor reads the safety margin and maximum cache duration from the config singleton and
 * null-checks its arguments. startCaching later reads the start time, duration and lookback length
 * of whichever domain the vending machine currently holds, so a domain must be available when it
 * is called.
 */
package com.amazon.avod.playback.sye.trickplay;

import android.app.Activity;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.sye.SyeDomainVendingMachine;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyePlayer;

/**
 * SYE based trickplay manager
 */
public class SyeTrickplayManager implements TrickplayManager {
    public final SyeDomainVendingMachine mSyeDomainVendingMachine;
    public final ISyePlayer mSyePlayer;
    public final TimeSpan mDurationSafetyThreshold;
    public final TimeSpan mMaxCacheDuration;

    /**
     * @param playbackActivity the playback activity, only checked for null
     * @param syePlayer        The SYE player used to cache thumbnails
     */
    public SyeTrickplayManager(final Activity playbackActivity,
                               final ISyePlayer syePlayer,
                               SyeDomainVendingMachine syeDomainVendingMachine) {
        final SyeTrickplayConfig config = SyeTrickplayConfig.SingletonHolder.INSTANCE;
        // The fidelity threshold is read but not used yet
        config.mMinImageFidelityThreshold.getValue().getTotalMilliseconds();
        mDurationSafetyThreshold = config.mDurationSafetyThreshold.getValue();
        mMaxCacheDuration = config.mSyeTrickplayMaxDuration.getValue();

        Preconditions.checkNotNull(playbackActivity, "playbackActivity");

        Preconditions.checkNotNull(syePlayer, "syePlayer");
        this.mSyePlayer = syePlayer;

        Preconditions.checkNotNull(syeDomainVendingMachine, "syeDomainVendingMachine");
        this.mSyeDomainVendingMachine = syeDomainVendingMachine;

        Preconditions.checkNotNull(mDurationSafetyThreshold, "durationSafetyThreshold");

        Preconditions.checkNotNull(mMaxCacheDuration, "maxCacheDuration");
    }

    /**
     * Begin staging thumbnails on the SyePlayer.
     *
     */
    @Override
    public void startCaching() {
        // Start and end are UTC epoch milliseconds; the end is the start plus the domain duration.
        final long startTimeStampUtcMs = mSyeDomainVendingMachine.currentSyeDomain().startUtcMillis;
        final long endTimeStampUtcMs =
            startTimeStampUtcMs + mSyeDomainVendingMachine.currentSyeDomain().durationMillis;
        final int dvrWindowLengthInMillis =
            (int) mSyeDomainVendingMachine.currentSyeDomain().liveLookbackMetadata.mLegacyLiveLookbackMillis;
        // A zero lookback length is treated as having no DVR window, so nothing is cached.
        if (dvrWindowLengthInMillis != 0) {
            // The cache covers the domain duration plus the safety margin, capped at the maximum;
            // with default config a 3 h domain gives min(6 h, 5 h) = 5 h, and a 5 h domain gives
            // min(6 h, 7 h) = 6 h.
            long cacheDuration = Math.min(
                mMaxCacheDuration.getTotalMilliseconds(),
                endTimeStampUtcMs - startTimeStampUtcMs + mDurationSafetyThreshold.getTotalMilliseconds());

            DLog.logf("SyeTrickplayManager: Caching thumbnails with duration %d milliseconds",
                cacheDuration);

            // The interval starts at the domain start and ends cacheDuration later, so it can
            // reach past the domain end by up to the safety margin.
            mSyePlayer.cacheThumbnailsForInterval(startTimeStampUtcMs,
                cacheDuration + startTimeStampUtcMs);
        } else {
            DLog.logf("SyeTrickplayManager: Not caching thumbnailis due to invalid DVR window");
        }
    }
}
