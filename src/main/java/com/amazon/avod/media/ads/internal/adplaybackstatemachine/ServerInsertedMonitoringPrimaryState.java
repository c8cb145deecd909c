/*
 * When the state is entered, it asks the selector for the next break in the plan at the current
 * primary position. If that break is not a pre-roll and has not been scheduled yet, the state
 * preloads it and registers a timeline task. When playback reaches the break's start time, the
 * task records the playback position and fires an AdBreakTrigger. Every entry starts live ad
 * tracking, and exit stops it unless the ads config leaves that to playback stop.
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
import com.amazon.avod.media.playback.VideoPlayerProxy;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.smoothstream.ServerInsertedManifestTimelineManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>It selects the next {@link AdBreak} to be played using an {@link com.amazon.avod.media.ads.internal.AdBreakSelector}, and then
 * monitors the current playback time position. When a {@link AdBreak} is due, it fires an {@link AdBreakTrigger} for it.
 * Pre-roll breaks are not scheduled by this state.
 */
public class ServerInsertedMonitoringPrimaryState extends AdEnabledPlaybackState {

    public final TimelineMonitor mTimelineMonitor;
    public final AdBreakSelector mBreakSelector;

    @Nonnull
    public final LiveAdTrackingManager mLiveAdTrackingManager;

    /**
     * Replaced only on an entry that schedules a break; otherwise it keeps the task from an
     * earlier entry.
     */
    public TimelineMonitoringTask mMonitoringTask;

    public ServerInsertedMonitoringPrimaryState(
            final AdPlaybackStateMachineContext context,
            final TimelineMonitor timelineMonitor,
            final AdBreakSelector breakSelector,
            @Nonnull final LiveAdTrackingManager liveAdTrackingManager,
            @Nonnull final ServerInsertedManifestTimelineManager serverInsertedManifestTimelineManager
    ) {
        super(AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK, context);

        mTimelineMonitor = timelineMonitor;
        mBreakSelector = breakSelector;

        // Throws NullPointerException with the parameter name as its message, before any tracking
        // field is assigned.
        Preconditions.checkNotNull(liveAdTrackingManager, "liveAdTrackingManager");
        mLiveAdTrackingManager = liveAdTrackingManager;
        Preconditions.checkNotNull(serverInsertedManifestTimelineManager, "serverInsertedManifestTimelineManager");
    }

    @Override
    public void enter(@Nullable Trigger<PlayerTriggerType> trigger) {
        final VideoPlayerProxy videoPlayerProxy = mContext.mVideoPlayerProxy;

        // The proxy reports milliseconds; the value is wrapped once and reused for selection and
        // logging.
        final TimeSpan currentPrimaryContentPlaybackPosition = TimeSpan.fromMilliseconds(videoPlayerProxy.getCurrentPosition());
        final AdBreak adBreakToSchedule = mBreakSelector.selectNextBreak(mContext.getPlan(), currentPrimaryContentPlaybackPosition);

        // A null selection, a pre-roll, or a break already marked scheduled all skip scheduling,
        // but tracking is still initialized below.
        if (adBreakToSchedule != null
                && adBreakToSchedule.getAdPositionType() != AdPositionType.PRE_ROLL
                && !adBreakToSchedule.isAdBreakScheduled()) {

            // Preload is keyed to the primary player's position, and persistent caching is decided
            // by the break's position type.
            adBreakToSchedule.preload(
                    TimeSpan.fromMilliseconds(mContext.mPrimaryVideoPlayer.getCurrentPosition()),
                    mContext.shouldStoreInPersistentCache(adBreakToSchedule.getAdPositionType()),
                    this.getConsumptionId());

            final TimeSpan absoluteAdBreakStartTime = adBreakToSchedule.getStartTime();

            DLog.logf(
                 "ServerInsertedPlaybackSession: scheduling next AdBreak."
                    + " Selected AdBreaks absoluteAdBreakStartTime: %s, current primaryContentTime: %s."
                    , absoluteAdBreakStartTime, currentPrimaryContentPlaybackPosition);

            // The task runs the trigger once playback reaches the break's absolute start time; the
            // two flags are passed through to TimelineMonitoringTask unchanged.
            mMonitoringTask = new TimelineMonitoringTask(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The actual position at fire time is stored on the break before the
                            // trigger is raised.
                            adBreakToSchedule.setAdTriggeredTimeStamp(TimeSpan.fromMilliseconds(videoPlayerProxy.getCurrentPosition()));
                            doTrigger(new AdBreakTrigger(adBreakToSchedule));
                            DLog.logf("ServerInsertedPlaybackSession: Monitoring State triggering adBreak from position: %s",
                                    TimeSpan.fromMilliseconds(videoPlayerProxy.getCurrentPosition()));
                        }
                    },
                    absoluteAdBreakStartTime,
                    true,
                    false);

            // Marking the break as scheduled before handing off the task is what makes a later
            // re-entry fail the isAdBreakScheduled check, so no second task is registered for the
            // same break.
            adBreakToSchedule.adBreakScheduled();
            mTimelineMonitor.scheduleTask(mContext.mPrimaryVideoPlayer, mMonitoringTask);
        }

        // Runs on every entry, whether or not a break was scheduled.
        mLiveAdTrackingManager.init();
    }

    @Override
    public void exit(@Nullable Trigger<PlayerTriggerType> trigger) {
        // If the config defers deinit to playback stop, tracking stays initialized across this
        // exit.
        if (!mContext.getAdsConfig().shouldDeinitOnPlaybackStop()) {
            mLiveAdTrackingManager.deInit();
        }
    }
}
