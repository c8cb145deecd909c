/*
 * Plays the animation between main content and ads, then fires the trigger the state was entered
 * with. A transition in starts the in-animation and fires at once, with zero duration for a
 * pre-roll break. A transition out starts the out-animation and passes it a task that fires the
 * trigger. Leaving main content for a pre-roll skips the animation and fires at once. On exit from
 * a transition out of main content, the primary player is made invisible and its previous zoom
 * level is saved in the shared context.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.PlaybackZoomLevel;

import java.util.Objects;

/**
 * State for a transitioning between ads and main content.
 */
public class TransitionState extends AdEnabledPlaybackState {
    /**
     * Indicates the type of transition that must occur on this transition state.
     */
    public enum TransitionType {
        /**
         * Transition into an ad.
         */
        TRANSITION_IN,
        /**
         * Transition out of main content.
         */
        TRANSITION_OUT_FROM_PRIMARY,
        /**
         * Transition out of an ad clip.
         */
        TRANSITION_OUT_FROM_CLIP,
    }

    public final TransitionType mTransitionType;
    /**
     * Animation length; replaced by zero on transition in for a pre-roll break.
     */
    public final TimeSpan mDuration;

    public TransitionState(final AdPlaybackStateMachineContext context,
                           final TransitionType transitionType,
                           final TimeSpan duration) {
        super(AdEnabledPlayerStateType.TRANSITION_STATE, context);
        mTransitionType = transitionType;
        mDuration = duration;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // Wraps the entering trigger so it can either run directly here or be handed to the
        // transitioner.
        final TriggerTask task = new TriggerTask(trigger);
        final AdPlaybackStateMachineContext context = mContext;
        Objects.requireNonNull(context);
        final AdTransitioner adTransitioner;
        switch (mTransitionType) {
            case TRANSITION_IN:
                final AdBreak currentBreak = mContext.mCurrentBreak;
                TimeSpan adjustedDuration = mDuration;
                if (currentBreak != null && currentBreak.getAdPositionType() == AdPositionType.PRE_ROLL) {
                    // For example, a configured 500 ms duration becomes 0 for a pre-roll.
                    adjustedDuration = TimeSpan.ZERO;
                }

                adTransitioner = context.mAdTransitioner;
                // A null callback is passed and the trigger runs immediately, so the state moves
                // on without waiting for the in-animation.
                adTransitioner.startTransition(adTransitioner.mTransitionInAnimation, adjustedDuration, null, true);
                task.run();
                break;
            case TRANSITION_OUT_FROM_PRIMARY:
                final AdBreak currentBreakTO = context.mCurrentBreak;
                if (currentBreakTO != null && currentBreakTO.getAdPositionType() == AdPositionType.PRE_ROLL) {
                    // No transition out is needed for a pre-roll
                    task.run();
                    break;
                }
                // Fall through to default for TRANSITION_OUT
            default:
                // Reached for transitions out of an ad clip and for non-pre-roll transitions out
                // of main content; the trigger task goes to the transitioner instead of running
                // here.
                adTransitioner = context.mAdTransitioner;
                adTransitioner.startTransition(adTransitioner.mTransitionOutAnimation, mDuration, task, false);
                break;
        }
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        final AdPlaybackStateMachineContext context = mContext;
        if (mTransitionType == TransitionType.TRANSITION_OUT_FROM_PRIMARY) {
            // Hide primary content, remembering its zoom level
            final PlaybackZoomLevel zoomLevel = context.mPrimaryVideoPlayer
                    .getPlaybackExperienceController().getZoomLevel();

            // Only a visible level is saved, so a repeated exit cannot overwrite the stored level
            // with INVISIBLE.
            if (zoomLevel != PlaybackZoomLevel.INVISIBLE) {
                context.mPrimaryContentZoomLevel = zoomLevel;
                context.mPrimaryVideoPlayer
                        .getPlaybackExperienceController()
                        .setZoomLevel(PlaybackZoomLevel.INVISIBLE);
            }
        }
    }

    /**
     * Task that just triggers a transition via {@link TransitionState#doTrigger(Trigger)}.
     */
    public class TriggerTask implements Runnable {
        public final Trigger<PlayerTriggerType> mTrigger;

        public TriggerTask(Trigger<PlayerTriggerType> trigger) {
            mTrigger = trigger;
        }

        @Override
        public void run() {
            // Fires through the enclosing state, which is why this is an inner rather than a
            // static class.
            TransitionState.this.doTrigger(mTrigger);
        }
    }
}
