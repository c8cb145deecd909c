/*
 * Decides at playback start whether a server-inserted pre-roll plays. It selects the first break
 * from the plan at the video specification's start time and computes a PrerollStatus from that
 * position, the break and the context. It then fires PLAY and, when the status is playable, an
 * AdBreakTrigger for that break; otherwise it reports the start of primary content to Aloysius.
 * The status is reported in both cases.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.state.AdBreakTrigger;
import com.amazon.avod.media.ads.internal.state.PrerollStatus;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusContentReporter;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.playback.event.PlaybackContentEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * StateMachine uses this state to check if Pre-Roll Ads can be played.
 */
public class ServerInsertedAdCheckPrerollState extends CheckPrerollState {
    /**
     * Receives the primary content start event when no pre-roll will play.
     */
    public final AloysiusContentReporter mAloysiusContentReporter;

    public ServerInsertedAdCheckPrerollState(
            @Nonnull final AdPlaybackStateMachineContext context,
            @Nonnull final AdBreakSelector mBreakSelector,
            @Nonnull final AloysiusContentReporter aloysiusContentReporter) {
        // The superclass keeps the context and the break selector used in enter.
        super(context, mBreakSelector);
        this.mAloysiusContentReporter = Preconditions.checkNotNull(aloysiusContentReporter,
                "aloysiusContentReporter");
    }

    @Override
    public void enter(@Nullable final Trigger<PlayerTriggerType> transitionTrigger) {
        // Uses the specification's start time rather than the player position, so a resume point
        // decides which break counts as first.
        final TimeSpan startPosition = mContext.mVideoSpecification.mStartTime;
        final AdBreak firstBreak = mBreakSelector.selectNextBreak(mContext.getPlan(), startPosition);
        // mIsPlayable in this status picks the branch below; the break may be null here.
        final PrerollStatus prerollStatus = PrerollStatus.getPrerollStatus(startPosition, firstBreak, mContext);

        // PLAY is fired before any ad-break trigger, so both transitions are queued in that order.
        doTrigger(PlayerTriggers.PLAY);
        if (prerollStatus.mIsPlayable) {
            doTrigger(new AdBreakTrigger(firstBreak));
        } else {
            // No playable pre-roll: report the start of primary content to Aloysius.
            mAloysiusContentReporter.handlePlaybackContentEvent(new PlaybackContentEvent(
                    (getContentIdForCurrentPeriod() != null ? getContentIdForCurrentPeriod() : mContext.mVideoSpecification.mContentId),
                    mContext,
                    (getContentDescriptionTypeForCurrentPeriod() != null ? getContentDescriptionTypeForCurrentPeriod() : "Feature")
                            ));
        }
        // Runs on both branches, after the triggers have been fired.
        reportPrerollStatus(prerollStatus);
    }
}
