/*
 * Starts or resumes primary content. If the content is already complete, entry fires COMPLETED at
 * once. Otherwise it applies any saved zoom level, pushes rendering settings on the first start
 * only, starts the player, hands off to monitoring from the current position, and reports a
 * content event when entry follows the end of ads. The context flags mIsPrimaryContentStarted and
 * mIsPrimaryContentComplete carry this across visits, and exit sets the completion flag on a
 * COMPLETED trigger.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusContentReporter;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.playback.event.PlaybackContentEvent;
import com.google.common.base.Preconditions;

/**
 * The state when the primary content is playing.
 */
public class PrimaryContentState extends AdEnabledPlaybackState {

    /**
     * Receives a content event only on entries that follow finished, skipped or failed ads.
     */
    public final AloysiusContentReporter mAloysiusContentReporter;

    public PrimaryContentState(final AdPlaybackStateMachineContext context,
                               final AloysiusContentReporter aloysiusContentReporter) {
        super(StandardPlayerStateType.PLAYING, context);
        Preconditions.checkNotNull(aloysiusContentReporter, "aloysiusContentReporter");
        mAloysiusContentReporter = aloysiusContentReporter;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // Set by exit on COMPLETED, so re-entering after completion skips restarting the player.
        if (mContext.mIsPrimaryContentComplete) {
            doTrigger(PlayerTriggers.COMPLETED);
        } else {
            // Read before start so monitoring begins at the resume point; a position of 120000 ms
            // yields a MonitorTrigger at 120 seconds.
            final TimeSpan startTime = TimeSpan.fromMilliseconds(mContext.mPrimaryVideoPlayer.getCurrentPosition());

            if (mContext.mPrimaryContentZoomLevel != null) {
                mContext.mPrimaryVideoPlayer.getPlaybackExperienceController()
                        .setZoomLevel(mContext.mPrimaryContentZoomLevel);
            }
            // The flag becomes true after the first pass, so later entries, for example after
            // mid-roll breaks, do not reapply rendering settings.
            if (!mContext.mIsPrimaryContentStarted) {
                mContext.mStateMachine.setRenderingSettingsOnPrimaryPlayer(mContext.mRenderingSettings);
                mContext.mIsPrimaryContentStarted = true;
            }

            mContext.mPrimaryVideoPlayer.start();

            // Fired before the content report below, so monitoring is requested first.
            doTrigger(new MonitorTrigger(startTime));

            // Any other trigger entering this state sends no content event. When the current
            // period has no id or description type, the video specification's content id and
            // "Feature" are used.
            if (trigger.getType() == AdEnabledPlayerTriggerType.NO_MORE_ADS ||
                    trigger.getType() == AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK ||
                    trigger.getType() == AdEnabledPlayerTriggerType.NO_MORE_ADS_SKIP_TRANSITION ||
                    trigger.getType() == AdEnabledPlayerTriggerType.AD_CLIP_ERROR) {
                // Report the primary content once ads are finished, skipped or have failed.
                mAloysiusContentReporter.handlePlaybackContentEvent(new PlaybackContentEvent(
                        (getContentIdForCurrentPeriod() != null) ? getContentIdForCurrentPeriod() : mContext.mVideoSpecification.mContentId,
                        mContext,
                        (getContentDescriptionTypeForCurrentPeriod() != null) ? getContentDescriptionTypeForCurrentPeriod() : "Feature"));
            }
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        // Only COMPLETED marks completion; leaving for an ad break or any other trigger keeps the
        // flag unchanged.
        if (trigger.getType() == StandardPlayerTriggerType.COMPLETED) {
            mContext.mIsPrimaryContentComplete = true;
        }
    }
}
