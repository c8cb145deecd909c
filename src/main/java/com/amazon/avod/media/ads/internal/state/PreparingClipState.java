/*
 * On entry, prepares an ad clip's presentation asynchronously, with the shared rendering settings
 * applied and the state machine set as its listener. It then arms a timer that raises a clip error
 * if preparation has not completed in time; exit stops that timer. A MediaException during setup
 * is turned into the same ClipErrorTrigger with FILE_NOT_AVAILABLE, so both failures look alike to
 * the state machine.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The state entered while the ad playback player is being prepared for an ad clip.
 */
public class PreparingClipState extends AdEnabledPlaybackState {

    /**
     * One timer per state instance, started on each entry and stopped on every exit from this
     * state.
     */
    public final AdEnabledPlaybackTimer mTimer;

    public PreparingClipState(final AdPlaybackStateMachineContext stateMachineContext, final TimeSpan preparingTimeout) {
        super(AdEnabledPlayerStateType.PREPARING_AD, stateMachineContext);
        mTimer = new AdEnabledPlaybackTimer(preparingTimeout);
    }

    /**
     * Responsible for initiating the preparation of the ad clip
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // A null cast result fails checkArgument with IllegalArgumentException before any
        // presentation work starts.
        final PrepareClipTrigger prepareTrigger = CastUtils.castTo(trigger, PrepareClipTrigger.class);
        Preconditions.checkArgument(prepareTrigger != null, "Only PrepareClipTrigger triggers are handled.");

        final AdManagerBasedAdClip adClip = prepareTrigger.mClip;
        final VideoPresentation presentation = adClip.mPresentation;

        DLog.logf("Beginning to prepare clip: %s", presentation.getSpecification());

        try {
            presentation.setRenderingSettings(mContext.mRenderingSettings);
            // The listener is attached before prepareAsync so the state machine is registered
            // before preparation begins.
            presentation.setListener(mContext.mStateMachine);

            presentation.prepareAsync();

            // The AdId tag is added only when the clip has an id; each entry tags it with a fresh
            // random UUID.
            if (adClip.getAdId() != null) {
                presentation.getReporter().appendReportingTag(
                        "AdId",
                        adClip.getAdId(), UUID.randomUUID().toString());
            }

            // Fail the clip if preparation does not finish in time
            mTimer.start(new TimerTask() {
                @Override
                public void run() {
                    // The message embeds the configured timeout taken from the timer itself.
                    final String errorMessage = String.format(Locale.US, "Ad video player preparing timed out after %s", mTimer.mTimeout);
                    doTrigger(new ClipErrorTrigger(adClip, AdError.FILE_NOT_AVAILABLE, errorMessage));
                }
            });
        } catch (final MediaException e) {
            final String errorMessage = String.format(Locale.US, "Ad presentation prepareAsync threw exception %s", e);
            // Because the timer is started after prepareAsync inside the try, an exception here
            // means no timeout task was armed for this entry.
            DLog.exceptionf(e);
            doTrigger(new ClipErrorTrigger(adClip, AdError.FILE_NOT_AVAILABLE, errorMessage));
        }
    }

    /**
     * Responsible for cleaning up state as we transition out of this state
     */
    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        mTimer.stop();
    }
}
