/*
 * Watches primary content in playback with ads carried in the stream and schedules the next ad
 * break. On each entry it picks the next break from the plan using the current position. If that
 * break is not a preroll and is not yet scheduled, it preloads the break and queues a timeline
 * task that fires an ad break trigger at the break's absolute start time. The break is then marked
 * scheduled so that re-entering does not queue it again. Every entry also initializes the live ad
 * tracking manager, and exit deinitializes it unless the config defers that to playback stop.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.playback.VideoPlayerProxy;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.smoothstream.ServerInsertedManifestTimelineManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This is used by server inserted ads playback.
 * It monitors and schedules ad breaks based on the current primary content time.
 */
@Deprecated
public class ServerInsertedMonitoringPrimaryState extends AdEnabledPlaybackState {
    public final TimelineMonitor mTimelineMonitor;
    public final AdBreakSelector mBreakSelector;
    public final LiveAdTrackingManager mLiveAdTrackingManager;

    /**
     * This holds the task from the latest entry that scheduled a break. It stays null until the
     * first such entry and is replaced on each later one.
     */
    public TimelineMonitoringTask mMonitoringTask;

    public ServerInsertedMonitoringPrimaryState(@Nonnull final AdPlaybackStateMachineContext context,
                                         @Nonnull final TimelineMonitor monitor,
                                         @Nonnull final AdBreakSelector breakSelector,
                                         @Nonnull final LiveAdTrackingManager liveAdTrackingManager,
                                         @Nonnull final ServerInsertedManifestTimelineManager serverInsertedManifestTimelineManager) {
        super(AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK, context);
        mTimelineMonitor = monitor;
        mBreakSelector = breakSelector;
        mLiveAdTrackingManager = Preconditions.checkNotNull(liveAdTrackingManager, "liveAdTrackingManager");
        Preconditions.checkNotNull(serverInsertedManifestTimelineManager, "serverInsertedManifestTimelineManager");
    }

    @Override
    public void enter(@Nonnull final Trigger<PlayerTriggerType> trigger) {
        // The break is selected from the proxy's position, while preloading below uses the primary
        // player's position.
        final TimeSpan primaryContentTime = TimeSpan.fromMilliseconds(mContext.mVideoPlayerProxy.getCurrentPosition());
        final AdBreak adBreak = mBreakSelector.selectNextBreak(mContext.getPlan(), primaryContentTime);

        final VideoPlayerProxy videoPlayerProxy = mContext.mVideoPlayerProxy;
        // The scheduled flag keeps a break from getting a second task when this state is
        // re-entered, for example through the AD_PLAN_READY self-transition or a return from
        // pause.
        if (adBreak != null && adBreak.getAdPositionType() != AdPositionType.PRE_ROLL && !adBreak.isAdBreakScheduled()) {
            adBreak.preload(TimeSpan.fromMilliseconds(mContext.mPrimaryVideoPlayer.getCurrentPosition()),
                    mContext.shouldStoreInPersistentCache(adBreak.getAdPositionType()),
                    getConsumptionId());
            DLog.logf("ServerInsertedPlaybackSession: Next ad break relative start time: %s", adBreak.getRelativeStartTime());
            final TimeSpan absoluteAdBreakStartTime = adBreak.getStartTime();
            DLog.logf("ServerInsertedPlaybackSession: scheduling next AdBreak. Selected AdBreaks absoluteAdBreakStartTime: %s, current primaryContentTime: %s.",
                    absoluteAdBreakStartTime, primaryContentTime);
            // The task captures the selected break and the proxy in locals, so it still refers to
            // them if mMonitoringTask is later replaced.
            mMonitoringTask = new TimelineMonitoringTask(new Runnable() {
                @Override
                public void run() {
                    // The player position is recorded at the moment the task runs, and the break
                    // trigger is fired after that.
                    adBreak.setAdTriggeredTimeStamp(TimeSpan.fromMilliseconds(videoPlayerProxy.getCurrentPosition()));
                    doTrigger(new AdBreakTrigger(adBreak));
                    DLog.logf("ServerInsertedPlaybackSession: Monitoring State triggering adBreak from position: %s", TimeSpan.fromMilliseconds(videoPlayerProxy.getCurrentPosition()));
                }
            }, absoluteAdBreakStartTime, true, false);

            // The break is marked scheduled before the task is queued, so the flag is already set
            // when the monitor takes the task.
            adBreak.adBreakScheduled();
            mTimelineMonitor.scheduleTask(mContext.mPrimaryVideoPlayer, mMonitoringTask);
        }

        // Initialization runs on every entry, whether or not a break was scheduled.
        mLiveAdTrackingManager.init();
    }

    @Override
    public void exit(Trigger<PlayerTriggerType> trigger) {
        // When the config says to deinit on playback stop, the tracking manager stays initialized
        // when this state exits.
        if (!mContext.getAdsConfig().shouldDeinitOnPlaybackStop()) {
            mLiveAdTrackingManager.deInit();
        }
    }
}
