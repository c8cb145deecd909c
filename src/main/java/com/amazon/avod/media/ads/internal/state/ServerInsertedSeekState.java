/*
 * Handles a seek in a timeline where main-content (relative) positions map to manifest (absolute)
 * positions through the timeline manager. On entry it asks the break selector for an unplayed
 * break before the seek target. If the target reaches that break and does not share a timeline
 * vector with the playhead, it fires an ad-break trigger. Otherwise it fires a monitor trigger for
 * the target. The player seek itself happens in exit, and only when the outgoing trigger is not
 * the begin-ad-break one. Exit reads the target that enter stored, so enter must run first.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.playback.smoothstream.ServerInsertedManifestTimelineManager;
import com.amazon.avod.playback.smoothstream.ServerInsertedTimelineVector;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

/**
 * State for a seek operation in Server-Inserted playback.
 * <br/>
 *
 * Forces an {@link AdBreakTrigger} if an unplayed Ad Break lies before the seek target and the
 * seek target is not a valid position within the current timeline vector. Otherwise triggers
 * a {@link MonitorTrigger} for the seek target.
 */
public class ServerInsertedSeekState extends AdEnabledPlaybackState {
    public final AdBreakSelector mBreakSelector;
    public final ServerInsertedManifestTimelineManager mServerInsertedManifestTimelineManager;
    /**
     * Set in enter from the seek trigger and read in exit; null until the state has been entered
     * once.
     */
    public TimeSpan mSeekTarget;

    public ServerInsertedSeekState(final AdPlaybackStateMachineContext context,
                                   final AdBreakSelector breakSelector,
                                   ServerInsertedManifestTimelineManager serverInsertedManifestTimelineManager) {
        super(StandardPlayerStateType.SEEKING, context);

        mBreakSelector = breakSelector;
        mServerInsertedManifestTimelineManager = serverInsertedManifestTimelineManager;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final SeekTrigger seekTrigger = CastUtils.castTo(trigger, SeekTrigger.class);
        // Any trigger whose cast gives null is rejected with IllegalArgumentException.
        Preconditions.checkArgument(seekTrigger != null, "Only SeekTrigger triggers are handled.");


        // The absolute position comes from the primary player and the relative one from the proxy;
        // only the relative value drives the decisions below, while the absolute one is just
        // logged.
        final TimeSpan currentAbsolutePlayheadPosition = TimeSpan.fromMilliseconds(mContext.mPrimaryVideoPlayer.getCurrentPosition());
        final TimeSpan convertedRelativePlayHeadPosition = TimeSpan.fromMilliseconds(mContext.mVideoPlayerProxy.getCurrentPosition());
        mSeekTarget = seekTrigger.mSeekTarget;

        final AdBreak selectedAdBreak =
                mBreakSelector.selectPriorBreakIfUnPlayed(mContext.getPlan(), mSeekTarget, convertedRelativePlayHeadPosition);

        // A break intersects only if one was selected and the target is at or after its relative
        // start; e.g. a break at 600 s with a target of 590 s does not intersect, so the monitor
        // path is taken.
        boolean intersectedByAdBreak = (selectedAdBreak != null && mSeekTarget.greaterThanEquals(selectedAdBreak.getRelativeStartTime()));

        // The position check is only made when an ad break intersects, as it requires the ad plan to be retrieved.
        if (intersectedByAdBreak && !isSeekPositionValid(mSeekTarget, convertedRelativePlayHeadPosition)) {
            DLog.logf("ServerInsertedPlaybackSession: SeekState currentAbsolutePlayheadPosition: %s, ConvertedRelativePlayHeadPosition: %s, SeekTarget: %s",
                    currentAbsolutePlayheadPosition, convertedRelativePlayHeadPosition, mSeekTarget);
            DLog.logf("Seeking past %s will get ad break %s - will force to ad state.", mSeekTarget, selectedAdBreak.getStartTime());

            // The ad trigger carries the target converted to an absolute position, plus the
            // relative playhead, which is also stored on the break as its triggered time stamp.
            final TimeSpan seekAbsolutePosition = mServerInsertedManifestTimelineManager.getPlaybackAbsolutePositionFromRelativePositionForMain(mSeekTarget.mTimeNanoSeconds);
            selectedAdBreak.setAdTriggeredTimeStamp(convertedRelativePlayHeadPosition);

            final AdBreakTrigger beginAdBreakTrigger =
                    new AdBreakTrigger(selectedAdBreak,
                            seekAbsolutePosition,
                            convertedRelativePlayHeadPosition);
            doTrigger(beginAdBreakTrigger);
        } else {

            DLog.logf("ServerInsertedPlaybackSession: SISS.enter seekTo: %s", seekTrigger.mSeekTarget);

            // The monitor trigger gets the relative target unchanged.
            doTrigger(new MonitorTrigger(seekTrigger.mSeekTarget));
        }
    }

    /**
     * Whether the seek target is non-zero and lies in the same timeline vector as the playhead.
     * Requires the ad plan to have been retrieved.
     */
    private boolean isSeekPositionValid(final TimeSpan seekTarget, final TimeSpan relativePlayheadPosition) {
        final ServerInsertedManifestTimelineManager manager = mServerInsertedManifestTimelineManager;
        // Fails with IllegalArgumentException if the timeline manager has not finished
        // initializing.
        Preconditions.checkArgument(manager.mInitializationLatch.isInitialized(),
                "notifyRetrievalComplete() needs to be called before you use this method because the ad plan has not been retrieved.");
        boolean inSameVector = false;
        // With a zero ad plan duration no vectors are checked and the result is false, so an
        // intersecting break always forces the ad state.
        if (!manager.mAdPlanDuration.isZero()) {
            final long seekAbsolutePosition = manager.getPlaybackAbsolutePositionFromRelativePositionForMain(seekTarget.mTimeNanoSeconds).mTimeNanoSeconds;
            final long playheadAbsolutePosition = manager.getPlaybackAbsolutePositionFromRelativePositionForMain(relativePlayheadPosition.mTimeNanoSeconds).mTimeNanoSeconds;
            for (ServerInsertedTimelineVector vector : manager.mServerInsertedTimelineVectors) {
                final Range<Long> vectorAbsoluteRange = vector.mVectorAbsoluteRange;
                // Both positions must fall in the same vector's range; e.g. a target in one vector
                // and a playhead in another gives false.
                if (vectorAbsoluteRange.contains(seekAbsolutePosition) && vectorAbsoluteRange.contains(playheadAbsolutePosition)) {
                    inSameVector = true;
                    break;
                }
            }
        }
        // A zero target is never valid, even inside the playhead's vector.
        return inSameVector && !seekTarget.isZero();
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        // Skipped when leaving for an ad break, so the player is not moved and the break trigger
        // carries the target instead.
        if (trigger.getType() != AdEnabledPlayerTriggerType.BEGIN_AD_BREAK) {

            TimeSpan seekToManifestPosition = mServerInsertedManifestTimelineManager.getPlaybackAbsolutePositionFromRelativePositionForMain(mSeekTarget.mTimeNanoSeconds);
            DLog.logf("ServerInsertedPlaybackSession: SISS.exit seekTo: %s => manifest position: %s", mSeekTarget, seekToManifestPosition);

            // seekTo takes milliseconds, so the nanosecond-based manifest position is converted
            // first.
            mContext.mPrimaryVideoPlayer.seekTo(seekToManifestPosition.getTotalMilliseconds());
        }
    }
}
