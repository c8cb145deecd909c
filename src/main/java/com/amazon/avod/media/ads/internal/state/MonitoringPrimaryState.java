/*
 * Watches the primary video for the next ad break. On entry it picks the next break from the plan
 * at the current position, preloads it, and schedules a timeline task that fires an AdBreakTrigger
 * when playback reaches the break's start time. With aggressive mid-roll caching enabled, it also
 * preloads every other break that starts after the entry position. Entry ends by initializing live
 * ad tracking. Exit cancels the scheduled task and deinitializes tracking unless the config leaves
 * that to playback stop.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.google.common.base.Preconditions;

/**
 * This state has 2 jobs.
 * <ol>
 *     <li>Schedule all preload and ad break tasks
 *         <ul>
 *             <li>Preload the next AdBreak and, if aggressive mid-roll caching is enabled, all upcoming AdBreaks</li>
 *             <li>Insert a {@link com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask}
 *             to monitor presentation timeline and trigger ad playback when necessary</li>
 *         </ul>
 *     </li>
 *     <li>Start the live ad tracking task</li>
 * </ol>
 */
@Deprecated
public class MonitoringPrimaryState extends AdEnabledPlaybackState {
    public final TimelineMonitor mTimelineMonitor;
    public final AdBreakSelector mBreakSelector;
    public final LiveAdTrackingManager mLiveAdTrackingManager;

    public TimelineMonitoringTask mMonitoringTask;
    /**
     * Identity token for the break scheduled by the latest enter. The start callback compares
     * against it, so a callback from an earlier entry, or one firing after exit has cleared it,
     * does nothing. It is volatile so the value written by enter or exit is visible to whichever
     * thread runs the callback.
     */
    private volatile Object mActiveBreakToken;

    public MonitoringPrimaryState(AdPlaybackStateMachineContext context,
            TimelineMonitor timelineMonitor,
            AdBreakSelector breakSelector,
            LiveAdTrackingManager liveAdTrackingManager) {
        super(AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK, context);
        mTimelineMonitor = timelineMonitor;
        mBreakSelector = breakSelector;
        this.mLiveAdTrackingManager = Preconditions.checkNotNull(
                liveAdTrackingManager, "liveAdTrackingManager");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final VideoPlayer primary = mContext.mPrimaryVideoPlayer;
        TimeSpan playbackPosition = TimeSpan.fromMilliseconds(primary.getCurrentPosition());
        final AdBreak adBreak = mBreakSelector.selectNextBreak(mContext.getPlan(), playbackPosition);

        if (adBreak != null) {
            // Whether the preload goes to the persistent cache depends on the break's position
            // type as judged by the context. The preload starts from the player position read
            // again at this moment.
            final boolean shouldPersist = this.mContext.shouldStoreInPersistentCache(adBreak.getAdPositionType());
            final String consumptionId = this.getConsumptionId();
            adBreak.preload(TimeSpan.fromMilliseconds(primary.getCurrentPosition()), shouldPersist, consumptionId);
            final Object breakToken = new Object();
            mActiveBreakToken = breakToken;
            final Runnable onStart = new Runnable() {
                @Override
                public void run() {
                    if (mActiveBreakToken != breakToken) {
                        return;
                    }
                    // Stamps the break with the primary position read when the task fires, then
                    // hands the break to the state machine.
                    adBreak.setAdTriggeredTimeStamp(TimeSpan.fromMilliseconds(primary.getCurrentPosition()));
                    doTrigger(new AdBreakTrigger(adBreak));
                }
            };
            mMonitoringTask = new TimelineMonitoringTask(onStart, adBreak.getStartTime());
            mTimelineMonitor.scheduleTask(mContext.mPrimaryVideoPlayer, mMonitoringTask);
        }

        if (mContext.getAdsConfig().mAdMidRollAggressiveCaching.getValue()) {
            final AdPlaybackStateMachineContext context = Preconditions.checkNotNull(this.mContext, "context");
            for (AdBreak ab : context.getPlan().getBreaks()) {
                // Only breaks starting strictly after the position read at entry qualify. They are
                // preloaded without persistence, and the selected break is excluded because it was
                // already preloaded above.
                if (!ab.equals(adBreak) // Do not prefetch AdBreak already being processed
                        && ab.getStartTime().compareTo(playbackPosition) > 0) { //Only preload upcoming AdBreaks.
                    ab.preload(TimeSpan.fromMilliseconds(context.mPrimaryVideoPlayer.getCurrentPosition()), false, this.getConsumptionId());
                }
            }
        }

        // Live ad tracking is initialized on every entry, whether or not a break was found.
        mLiveAdTrackingManager.init();
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        mActiveBreakToken = null;
        if (mMonitoringTask != null) {
            mTimelineMonitor.cancelTask(mContext.mPrimaryVideoPlayer, mMonitoringTask);
        }
        // Tracking is torn down here only when the config does not defer deinitialization to
        // playback stop.
        if (!mContext.getAdsConfig().shouldDeinitOnPlaybackStop()) {
            mLiveAdTrackingManager.deInit();
        }
    }
}
