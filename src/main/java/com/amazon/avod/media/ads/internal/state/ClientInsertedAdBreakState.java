/*
 * Starts a client inserted ad break when entered with an AdBreakTrigger: it resets the per-break
 * buffering counters, moves the primary player into background behaviour, and then either pauses
 * the content and hands off to ad playback or, for a break with no clips, signals at once that no
 * ads remain. Playback started events are posted after the PLAY_AD trigger is issued.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.event.playback.AdPlaybackPlayingEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackStartedEvent;
import com.amazon.avod.util.CastUtils;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Ad break state for client inserted (CSAI) ad playback.
 */
public class ClientInsertedAdBreakState extends AdBreakState {
    /**
     * Constructor for the class, uses {@link AdBreakState} to handle common functionality.
     */
    public ClientInsertedAdBreakState(@Nonnull final AdPlaybackStateMachineContext context,
            @Nonnull final PlaybackEventTransport playbackEventTransport,
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters,
            @Nonnull final TimelineMonitor timelineMonitor) {
        // The ads config and the unify setting are read from singletons here, so they stay fixed
        // for the lifetime of this state.
        super(context, playbackEventTransport, AdsConfig.getInstance(),
                playbackMediaEventReporters, timelineMonitor, 
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters());
    }
    
    @Override
    public void enter(@Nonnull final Trigger<PlayerTriggerType> trigger) {

        final AdBreakTrigger adBreakTrigger = CastUtils.castTo(trigger, AdBreakTrigger.class);
        // Any other trigger type fails with IllegalArgumentException, since the break to play
        // travels inside the trigger.
        Preconditions.checkArgument(adBreakTrigger != null, "only AdBreakTrigger triggers are handled.");
        
        /*
         * Reset the save buffer count context: each new AdBreak starts with 0 buffering
         */
        final AdBreakBufferContext adBreakBufferContext = mContext.mAdBreakBufferContext;
        adBreakBufferContext.mCurrentBreakBuffers = 0;
        adBreakBufferContext.mBufferStopwatch.reset();
        
        /*
         * The primary video player behaves as if it was in the background during the ad break.
         */
        mContext.mPrimaryVideoPlayer.getPlaybackExperienceController()
                .setVideoPlayerInBackground(true);
        
        // Cyclic reporting on the state machine is resumed only when media event reporters are not
        // unified.
        if (!mShouldUnifyMediaEventReporters) {
            mContext.mStateMachine.setCyclicReportingPaused(false);
        }
        
        final AdBreak adBreak = adBreakTrigger.mAdBreak;
        // An empty break still leaves the primary player in background mode, but skips pausing,
        // the break start event and the metric, and goes straight to NO_MORE_ADS.
        if (!adBreak.getClips().isEmpty()) {
            mContext.mPrimaryVideoPlayer.pause();
            mContext.setCurrentAdBreak(adBreak);
            adBreak.sendAdBreakStart();

            mContext.getPrimaryEventReporter().reportMetric("AdEvent", "AdBreakBegin",
                    null, constructAdString(adBreak), null);
            // Trigger the PLAY_AD
            doTrigger(AdEnabledPlayerTriggers.PLAY_AD);
            
            final AdPlaybackStartedEvent playbackStartedEvent = new AdPlaybackStartedEvent();
            mPlaybackEventTransport.postEvent(playbackStartedEvent);
            mAloysiusPlaybackReporter.handleAdPlaybackStartedEvent(playbackStartedEvent);
            
            // With per-clip start and stop reporting suppressed, a playing event is posted once
            // here at break start, alongside the started event.
            if (mAdsConfig.shouldSuppressAdClipStartStopReporting()) {
                final AdPlaybackPlayingEvent playbackPlayingEvent = new AdPlaybackPlayingEvent();
                mPlaybackEventTransport.postEvent(playbackPlayingEvent);
                mAloysiusPlaybackReporter.handlePlaybackPlayingEvent(playbackPlayingEvent);
            }
        } else {
            doTrigger(AdEnabledPlayerTriggers.NO_MORE_ADS);
        }
    }
}
