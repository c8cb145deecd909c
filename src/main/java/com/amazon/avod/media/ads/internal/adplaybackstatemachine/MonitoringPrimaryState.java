/*
 * Watches primary playback for the next ad break and fires an AdBreakTrigger when that break's
 * start time is reached. On entry it reads the playhead, picks the next break from the plan,
 * preloads it, and schedules a timeline task at its start time; pre-roll breaks are left out. When
 * aggressive mid-roll caching is enabled, it also preloads every later break. A fresh token per
 * entry stops a task scheduled by an earlier entry from firing after exit or re-entry. Live ad
 * tracking is initialised on each entry and may be torn down on exit, depending on configuration.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.state.AdBreakTrigger;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerStateType;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MonitoringPrimaryState extends AdEnabledPlaybackState {

    public final TimelineMonitor mTimelineMonitor;
    public final AdBreakSelector mBreakSelector;
    public final LiveAdTrackingManager mLiveAdTrackingManager;
    /**
     * Holds the task from the latest entry that scheduled one; exit passes it to the monitor's
     * cancelTask.
     */
    public TimelineMonitoringTask mMonitoringTask;
    /**
     * Identifies the break scheduled by the current enter; a scheduled task only triggers while its
     * token is still the active one. Cleared on exit.
     */
    private volatile Object mActiveBreakToken;

    /**
     * This state is responsible for monitoring the playhead position and firing
     * an {@link AdBreakTrigger} when an Ad Break is about to start.
     */
    public MonitoringPrimaryState(@Nonnull final AdPlaybackStateMachineContext context,
            @Nonnull final TimelineMonitor timelineMonitor,
            @Nonnull final AdBreakSelector breakSelector,
            @Nonnull final LiveAdTrackingManager liveAdTrackingManager) {
        // Registers this state under the MONITORING_FOR_AD_BREAK type.
        super(AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK, context);

        mTimelineMonitor = timelineMonitor;
        mBreakSelector = breakSelector;
        // Fails fast with a NullPointerException naming the argument if the tracking manager is
        // null.
        mLiveAdTrackingManager = Preconditions.checkNotNull(liveAdTrackingManager,
                "liveAdTrackingManager");
    }

    @Override
    public void enter(@Nullable final Trigger<PlayerTriggerType> transitionTrigger) {
        /*
         * Start monitoring for the Ad Breaks.
         */
        final VideoPlayer videoPlayerProxy = mContext.mVideoPlayerProxy;
        // Read once and used both to select the break and to filter the aggressive-caching loop
        // below.
        final TimeSpan currentPosition = TimeSpan.fromMilliseconds(
                videoPlayerProxy.getCurrentPosition());
        final AdBreak ab = mBreakSelector.selectNextBreak(mContext.getPlan(), currentPosition);

        // A null break means the selector found nothing ahead; pre-roll breaks are neither
        // preloaded nor scheduled here.
        if (ab != null && ab.getAdPositionType() != AdPositionType.PRE_ROLL) {
            // The playhead is read again rather than reusing currentPosition, and the
            // persistent-cache choice depends on the break's position type.
            ab.preload(TimeSpan.fromMilliseconds(videoPlayerProxy.getCurrentPosition()),
                    mContext.shouldStoreInPersistentCache(ab.getAdPositionType()), getConsumptionId());
            // We only monitor the next directly upcoming break - everything farther out will be
            // monitored further down the line.
            final Object breakToken = new Object();
            // Replacing the token invalidates any task from a previous entry, because each task
            // compares against the token it captured.
            mActiveBreakToken = breakToken;
            mMonitoringTask = new TimelineMonitoringTask(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Example: entry one schedules a task with token T1, exit sets the
                            // field to null, and entry two sets T2; if the old task still runs, T1
                            // differs from T2, so it returns without triggering.
                            if (mActiveBreakToken != breakToken) {
                                return;
                            }
                            // Stamps the actual playhead at firing time, which can lie past the
                            // break's scheduled start.
                            ab.setAdTriggeredTimeStamp(
                                    TimeSpan.fromMilliseconds(videoPlayerProxy.getCurrentPosition()));
                            doTrigger(new AdBreakTrigger(ab));
                            DLog.logf("Triggered at: %d", videoPlayerProxy.getCurrentPosition());
                        }
                    },
                    ab.getStartTime());

            // The task is scheduled against the proxy player's timeline at the break's start time.
            mTimelineMonitor.scheduleTask(videoPlayerProxy, mMonitoringTask);
        }
        if (mContext.getAdsConfig().mAdMidRollAggressiveCaching.getValue()) {
            for (final AdBreak adBreak : mContext.getPlan().getBreaks()) {
                // Skips the break already selected above and any break starting at or before the
                // captured position; compareTo above zero means strictly later.
                if (ab != adBreak && adBreak.getStartTime().compareTo(currentPosition) > 0) {
                    // Uses the primary player's position, not the proxy's, and never stores these
                    // preloads in the persistent cache.
                    adBreak.preload(TimeSpan.fromMilliseconds(mContext.mPrimaryVideoPlayer.getCurrentPosition()),  false, getConsumptionId());
                }
            }
        }

        // Called on every entry, so tracking is initialised again each time monitoring resumes.
        mLiveAdTrackingManager.init();
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> transitionTrigger) {
        // Cleared before cancelling, so a task already running on another thread sees the mismatch
        // through the volatile field and does not trigger.
        mActiveBreakToken = null;
        if (mMonitoringTask != null) {
            // Only cancels when some entry has scheduled a task.
            mTimelineMonitor.cancelTask(mContext.mVideoPlayerProxy, mMonitoringTask);
        }
        // Tears down tracking here only when the configuration does not defer it to playback stop.
        if (!mContext.getAdsConfig().shouldDeinitOnPlaybackStop()) {
            mLiveAdTrackingManager.deInit();
        }
    }
}
