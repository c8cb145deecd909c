/*
 * Handles entry into the primary-content playing state and hands control to ad-break monitoring.
 * If the context already marks primary content complete, entry fires COMPLETED and does nothing
 * else. Otherwise it applies any pending zoom, posts PrerollCompleteEvent once per playback,
 * starts the primary player, and fires a MonitorTrigger carrying the position captured before
 * start. When the state is reached because ads ran out, were skipped or failed, it also reports a
 * content start to Aloysius. On exit, the COMPLETED flag it sets makes later entries
 * short-circuit.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerTriggerType;
import com.amazon.avod.media.ads.internal.state.MonitorTrigger;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusContentReporter;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.playback.event.PlaybackContentEvent;
import com.amazon.avod.playback.event.PrerollCompleteEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This state represents playing primary content segments, and handles monitoring events.
 */
public class PrimaryContentState extends AdEnabledPlaybackState {

    public final PlaybackEventTransport mPlaybackEventTransport;
    public final AloysiusContentReporter mAloysiusContentReporter;

    public PrimaryContentState(@Nonnull final AdPlaybackStateMachineContext context,
            @Nonnull final PlaybackEventTransport playbackEventTransport,
            @Nonnull final AloysiusContentReporter aloysiusContentReporter) {
        // Registers as the standard PLAYING state.
        super(StandardPlayerStateType.PLAYING, context);

        this.mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        this.mAloysiusContentReporter = Preconditions.checkNotNull(aloysiusContentReporter, "aloysiusContentReporter");
    }

    @Override
    public void enter(@Nullable final Trigger<PlayerTriggerType> transitionTrigger) {
        final AdPlaybackStateMachineContext context = this.mContext;
        // Set by exit on a COMPLETED trigger; any later entry finishes immediately without
        // restarting the player.
        if (context.mIsPrimaryContentComplete) {
            doTrigger(PlayerTriggers.COMPLETED);
            return;
        }

        // Captured before start so the MonitorTrigger carries the position playback resumes from.
        final TimeSpan startTime = TimeSpan.fromMilliseconds(context.mPrimaryVideoPlayer.getCurrentPosition());

        // Apply any pending zoom level request.
        if (context.mPrimaryContentZoomLevel != null) {
            // Applied on every entry while the context field is non-null; this method does not
            // clear it.
            context.mPrimaryVideoPlayer.getPlaybackExperienceController().setZoomLevel(context.mPrimaryContentZoomLevel);
        }

        // The context flag makes the event one-time, so returning here after a mid-roll does not
        // post it again.
        if (!context.mIsPrimaryContentStarted) {
            this.mPlaybackEventTransport.postEvent(new PrerollCompleteEvent());
            context.mIsPrimaryContentStarted = true;
        }

        // Now we can call start.
        context.mPrimaryVideoPlayer.start();

        // Fired after the player has started so monitoring begins from the captured start
        // position.
        doTrigger(new MonitorTrigger(startTime));

        // Only these four trigger types report; other entries, such as after a completed ad break,
        // report nothing here.
        if (transitionTrigger.getType() == AdEnabledPlayerTriggerType.NO_MORE_ADS
                || transitionTrigger.getType() == AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK
                || transitionTrigger.getType() == AdEnabledPlayerTriggerType.NO_MORE_ADS_SKIP_TRANSITION
                || transitionTrigger.getType() == AdEnabledPlayerTriggerType.AD_CLIP_ERROR) {
            /*
             * Report a synthetic content start to Aloysius when no more ads are available or ads failed.
             */
            mAloysiusContentReporter.handlePlaybackContentEvent(new PlaybackContentEvent(
                    (getContentIdForCurrentPeriod() != null ? getContentIdForCurrentPeriod() : mContext.mVideoSpecification.mContentId),
                    mContext,
                    (getContentDescriptionTypeForCurrentPeriod() != null ? getContentDescriptionTypeForCurrentPeriod() : "Feature")
                            ));
        }
    }

    @Override
    public void exit(@Nullable final Trigger<PlayerTriggerType> transitionTrigger) {
        // Only COMPLETED sets the flag; exits to an ad break leave it false so primary playback
        // can resume later.
        if (transitionTrigger.getType() == StandardPlayerTriggerType.COMPLETED) {
            this.mContext.mIsPrimaryContentComplete = true;
        }
    }

}
