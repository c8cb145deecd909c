package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusContentReporter;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.playback.event.PlaybackContentEvent;
import com.google.common.base.Preconditions;

/**
 * <p>Checks for a PREROLL break to determine next state. A PLAY is always triggered first.
 * <ol>
 *     <li>If there is a PREROLL, trigger the AdBreak.</li>
 *     <li>Otherwise report the feature content event</li>
 * </ol>
 */
@Deprecated
public class ServerInsertedAdCheckPrerollState extends CheckPrerollState {

    public final AloysiusContentReporter mAloysiusContentReporter;

    public ServerInsertedAdCheckPrerollState(
            final AdPlaybackStateMachineContext context,
            final AdBreakSelector adBreakSelector,
            final AloysiusContentReporter aloysiusContentReporter) {
        super(context, adBreakSelector);

        // A null reporter fails here at construction rather than later in enter.
        Preconditions.checkNotNull(aloysiusContentReporter, "aloysiusContentReporter");
        mAloysiusContentReporter = aloysiusContentReporter;
    }

    /**
     * Check to see if we need to play any preroll, determines the reason and starts the playback.
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // Get the PREROLL
        final TimeSpan startTime = mContext.mVideoSpecification.mStartTime;
        // The selected break counts as a preroll only if it starts at zero. A later break returned
        // for a nonzero start time is left for normal scheduling.
        final AdBreak preroll = mBreakSelector.selectNextBreak(mContext.getPlan(), startTime);

        // Always start playback first
        doTrigger(PlayerTriggers.PLAY);

        // check to see if we need to trigger AdBreak
        if (preroll != null && preroll.getStartTime().equals(TimeSpan.ZERO)) {
            doTrigger(new AdBreakTrigger(preroll));
        } else {
            // With no period data, the video's own content id and the "Feature" type are reported.
            final String contentIdToReport = getContentIdForCurrentPeriod() != null ? getContentIdForCurrentPeriod() : mContext.mVideoSpecification.mContentId;
            final String cdtToReport = getContentDescriptionTypeForCurrentPeriod() != null ? getContentDescriptionTypeForCurrentPeriod() : "Feature";
            mAloysiusContentReporter.handlePlaybackContentEvent(new PlaybackContentEvent(contentIdToReport, mContext, cdtToReport));
        }

        // determine the status and report it
        final PrerollStatus prerollStatus = PrerollStatus.getPrerollStatus(startTime, preroll, mContext);
        reportPrerollStatus(prerollStatus);
    }

}
