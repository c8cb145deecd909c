/*
 * Base state for ad break playback, holding the event transport, config, timeline monitor and
 * reporters that subclasses use while clips play. Its exit does the break-level teardown: it sends
 * the break end, marks every clip of the break as played, reports an AdBreakEnd metric built by
 * constructAdString, and clears the current break from the context. It then posts an ad playback
 * stopped event and returns the primary player to the foreground. Entry behaviour is left to
 * subclasses.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusContentReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.event.playback.AdPlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackStoppedEvent;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Locale;

/**
 * The playback state in which an Ad Break may play one or more clips.
 */
public abstract class AdBreakState extends AdEnabledPlaybackState {

    public final PlaybackEventTransport mPlaybackEventTransport;
    public final AdsConfig mAdsConfig;
    public final TimelineMonitor mTimelineMonitor;
    public final AloysiusPlaybackReporter mAloysiusPlaybackReporter;
    public final AloysiusContentReporter mAloysiusContentReporter;
    
    /**
     * Maps a clip to its ad id for the joined id list; a null clip raises IllegalStateException
     * instead of adding a null entry. Lists.transform gives a lazy view, so this runs only when
     * Joiner walks the list.
     */
    public static final Function<AdClip, String> mToAdIdIterable = new Function<AdClip, String>() {     
        
        @Override
        public String apply(final AdClip adClipId) {
            if (adClipId == null) {
                throw new IllegalStateException("adClipId is NULL");
            }
            return adClipId.getAdId();
        }
    };

    /**
     * When false, exit pauses the state machine's cyclic reporting.
     */
    public final boolean mShouldUnifyMediaEventReporters;

    public AdBreakState(final AdPlaybackStateMachineContext context,
                        final PlaybackEventTransport playbackEventTransport,
                        final AdsConfig adsConfig,
                        final PlaybackMediaEventReporters playbackMediaEventReporters,
                        final TimelineMonitor timelineMonitor,
                        final boolean shouldUnifyMediaEventReporters) {
        super(AdEnabledPlayerStateType.AD_BREAK, context);
        
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        mAloysiusPlaybackReporter = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters").getPlaybackReporter();
        mAloysiusContentReporter = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters").getContentReporter();
        mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        mShouldUnifyMediaEventReporters = shouldUnifyMediaEventReporters;
    }
    
    /**
     * Builds a one-line summary of a break, or returns null when the break or its id is null. For
     * example, a break with id b1, a duration of 30000 ms and clips with ad ids a and b gives
     * AdBreakId: b1, AdBreakDurationInMS: 30000, AdClipIds: a|b.
     */
    public String constructAdString(final AdBreak adBreak) {
        String adBreakInfoString = null;
        if (adBreak != null && adBreak.getId() != null) {
            adBreakInfoString = String.format(Locale.US, 
                    "AdBreakId: %s, AdBreakDurationInMS: %d, AdClipIds: %s",
                    adBreak.getId(), 
                    adBreak.getDuration().getTotalMilliseconds(),
                    Joiner.on("|").join(Lists.transform(
                            adBreak.getClips(), mToAdIdIterable)));
    
            DLog.logf("AdBreakInformation: %s", adBreakInfoString);
        }
        return adBreakInfoString;
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {

        final AdBreak currentAdBreak = mContext.mCurrentBreak;
        if (currentAdBreak != null) {
            currentAdBreak.sendAdBreakEnd();

            // Every clip of the break is flagged played, including any that did not play, for
            // example when the break ends through an error.
            for (final AdClip adClip : currentAdBreak.getClips()) {
                final AdManagerBasedAdClip implAdClip = CastUtils.castTo(adClip, AdManagerBasedAdClip.class);
                implAdClip.mIsPlayed = true;
            }

            // Must run before setCurrentAdBreak(null), because constructAdString reads the break
            // back from the context; with a null break the metric's detail string would be null.
            mContext.getPrimaryEventReporter().reportMetric("AdEvent", "AdBreakEnd", null, constructAdString(mContext.mCurrentBreak), null);

            mContext.setCurrentAdBreak(null);
        }

        // Posted whether or not a break was current.
        final AdPlaybackStoppedEvent adPlaybackStoppedEvent = new AdPlaybackStoppedEvent();
        mPlaybackEventTransport.postEvent(adPlaybackStoppedEvent);

        //If we are suppressing AdClipStartStopEvents, we still want to send an end event at the end of the ad break
        if (mAdsConfig.shouldSuppressAdClipStartStopReporting()) {
            // The same event object goes to both the transport and the playback reporter.
            AdPlaybackCompletedEvent adPlaybackCompletedEvent = new AdPlaybackCompletedEvent();
            mPlaybackEventTransport.postEvent(adPlaybackCompletedEvent);
            mAloysiusPlaybackReporter.handlePlaybackCompletedEvent(adPlaybackCompletedEvent);
        }

        // Returns the primary video player to the foreground when the break ends.
        mContext.mPrimaryVideoPlayer.getPlaybackExperienceController().setVideoPlayerInBackground(false);

        if (!mShouldUnifyMediaEventReporters) {
            mContext.mStateMachine.setCyclicReportingPaused(true);
        }
    }
}
