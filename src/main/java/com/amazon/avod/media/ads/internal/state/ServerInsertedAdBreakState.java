package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.PlaybackContentEvent;
import com.amazon.avod.playback.event.playback.AdChapteringEvent;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.session.AmazonVideoPlayer;
import com.amazon.avod.playback.smoothstream.ServerInsertedManifestTimelineManager;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Set;

/**
 * This state handles Server Inserted Manifest(SIM) based Ad chaptering.
 */
public class ServerInsertedAdBreakState extends AdBreakState {
    /**
     * Position the primary player is sought to when a chaptered ad break exits.
     */
    public long mPrimaryResumePointInMillisAfterChapter;

    /**
     * Set to true if this ad break caused chaptering.
     */
    public boolean mIsChapteredBreak;

    /**
     * Constructor for {@code AdBreakState} for SIM ad chaptering.
     *
     * @param context                            State machine context
     * @param transport                          Event bus to send events out on
     * @param mediaEventReporters                Media event reporters to forward events to
     * @param timelineMonitor                    Timeline monitor to schedule timeline events.
     * @param serverInsertedManifestTimelineManager ServerInsertedTimelineManager for SIM Ads
     */
    public ServerInsertedAdBreakState(final AdPlaybackStateMachineContext context,
                               final PlaybackEventTransport transport,
                               final PlaybackMediaEventReporters mediaEventReporters,
                               final TimelineMonitor timelineMonitor,
                               final ServerInsertedManifestTimelineManager serverInsertedManifestTimelineManager) {
        super(context, transport, AdsConfig.getInstance(), mediaEventReporters, timelineMonitor,
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters());
    }

    /**
     * Expects an AdBreakTrigger. It resets buffer tracking, schedules clip events, reports the
     * break start, seeks to the break if chaptering is needed, and then starts the first clip.
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final AdBreakTrigger adBreakTrigger = CastUtils.castTo(trigger, AdBreakTrigger.class);

        final PlaybackEventReporter eventReporter = mContext.getPrimaryEventReporter();
        final VideoPlayer player = mContext.mPrimaryVideoPlayer;

        // Fails fast on any other trigger type. The player and reporter are read before this but
        // not used until after it.
        Preconditions.checkArgument(adBreakTrigger != null,
                "only AdBreakTrigger triggers are handled.");

        final AdBreakBufferContext bufferContext = mContext.mAdBreakBufferContext;
        // Buffer counts and timing are per break, so anything left from the previous break is
        // cleared before its clips are scheduled.
        bufferContext.mCurrentBreakBuffers = 0;
        bufferContext.mBufferStopwatch.reset();

        // After the loop this holds the content type of the last clip. It stays null when the
        // break has no clips.
        String contentType = null;
        // Prepare each clip for playback
        for (final AdClip clip : adBreakTrigger.mAdBreak.getClips()) {
            clip.scheduleTimelineEventsWithPrimaryPlayer(mTimelineMonitor, player,
                                                         eventReporter, mContext.getOfferType());
            contentType = clip.getContentType();

            // Only IVA clips get player listeners, and only when the player is an
            // AmazonVideoPlayer with a SIMID handler. Otherwise the clip plays without them.
            if (adBreakTrigger.mAdBreak.getIvaClips().contains(clip)) {
                final AmazonVideoPlayer ambrPlayer = CastUtils.castTo(player, AmazonVideoPlayer.class);
                final AdManagerBasedAdClip amazonDaiAdClip = CastUtils.castTo(clip, AdManagerBasedAdClip.class);

                if (ambrPlayer != null
                        && ambrPlayer.mAdClipSimidCreativeJSHandler != null
                        && amazonDaiAdClip != null) {
                    // These listeners are removed in exit for the same IVA clips.
                    ambrPlayer.addListener(amazonDaiAdClip.mPlaybackSessionBufferEventListener);
                    ambrPlayer.addListener(amazonDaiAdClip.mPlaybackTimeDataListener);
                }
            }
        }

        // The current period's content id takes precedence, and the break id is the fallback. The
        // descriptor type falls back the same way.
        final String contentIdToReport = getContentIdForCurrentPeriod() != null ? getContentIdForCurrentPeriod() : adBreakTrigger.mAdBreak.getId();
        final String cdtToReport = getContentDescriptionTypeForCurrentPeriod() != null ? getContentDescriptionTypeForCurrentPeriod() : contentType;
        mAloysiusContentReporter.handlePlaybackContentEvent(new PlaybackContentEvent(contentIdToReport, mContext, cdtToReport));
        // This must be set before exit runs, because exit finds the break only through
        // mCurrentBreak.
        mContext.setCurrentAdBreak(adBreakTrigger.mAdBreak);

        adBreakTrigger.mAdBreak.sendAdBreakStart();
        eventReporter.reportMetric("AdEvent",
                "AdBreakBegin",
                null,
                constructAdString(adBreakTrigger.mAdBreak),
                null);

        // If we have a seek plan for the adbreak, update the seek plan information
        if (adBreakTrigger.mSeekTarget != null) {

            final String adId = adBreakTrigger.mAdBreak.getId();
            final long seekStartPositionInMilliSeconds = adBreakTrigger.mSeekStartPosition.getTotalMilliseconds();

            // The requested seek target is saved here. Exit seeks back to it and clears the flag.
            mPrimaryResumePointInMillisAfterChapter = adBreakTrigger.mSeekTarget.getTotalMilliseconds();
            mIsChapteredBreak = true;

            // Seek the primary player to the start of the ad break
            DLog.logf("ServerInsertedPlaybackSession: SIABS.entry seeking to absolutePosition: %s", TimeSpan.fromMilliseconds(adBreakTrigger.mAdBreak.getStartTime().getTotalMilliseconds()));
            // The primary player jumps back to the break start so the ad plays before the
            // requested position. Example: target 600000 ms, break start 300000 ms, so playback
            // goes to 300000 ms first.
            player.seekTo(adBreakTrigger.mAdBreak.getStartTime().getTotalMilliseconds());

            String adChapterInformation = null;
            // With a null break id the description stays null, but the metric and the chaptering
            // event are still sent.
            if (adId != null) {
                // Locale.US keeps the numbers in ASCII digits whatever the device locale is.
                adChapterInformation = String.format(Locale.US, "AdBreakId: %s, AdBreakStartInMillseconds: %d, SeekTargetInMilliseconds: %d, SeekStartPositionInMilliseconds: %d",
                        adId,
                        adBreakTrigger.mAdBreak.getStartTime().getTotalMilliseconds(),
                        mPrimaryResumePointInMillisAfterChapter,
                        seekStartPositionInMilliSeconds);
                DLog.logf("ChapteringInformation: %s", adChapterInformation);
            }

            eventReporter.reportMetric("AdEvent", "AdChapteringOccurred", null, adChapterInformation, null);

            final AdChapteringEvent adChapteringEvent = new AdChapteringEvent(adChapterInformation);
            mPlaybackEventTransport.postEvent(adChapteringEvent);
        }

        // Start the first ad clip of the break right away.
        final SimpleTrigger<PlayerTriggerType> nextAdClipTrigger =
                new SimpleTrigger<>(AdEnabledPlayerTriggerType.NEXT_AD_CLIP_SERVER_INSERTED);
        // The move to the first clip is fired from inside enter, after all setup and reporting are
        // done.
        doTrigger(nextAdClipTrigger);
    }


    /**
     * Closes the current break, if any, and then returns from a chaptered break to the saved
     * resume point.
     */
    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        final AdBreak adBreak = mContext.mCurrentBreak;
        final VideoPlayer adOwningPlayer = mContext.mPrimaryVideoPlayer;

        // With no current break, reporting and cleanup are skipped, but the chaptering resume
        // below still runs.
        if (null != adBreak) {
            adBreak.sendAdBreakEnd();

            final Set<AdClip> ivaClips = adBreak.getIvaClips();
            for (final AdClip clip : adBreak.getClips()) {
                final AdManagerBasedAdClip amazonDaiAdClip = CastUtils.castTo(clip, AdManagerBasedAdClip.class);
                if (amazonDaiAdClip == null) {
                    continue;
                }

                // Mark every clip of the break as played
                amazonDaiAdClip.mIsPlayed = true;

                if (ivaClips.contains(clip)) {
                    adOwningPlayer.removeListener(amazonDaiAdClip.mPlaybackSessionBufferEventListener);
                    adOwningPlayer.removeListener(amazonDaiAdClip.mPlaybackTimeDataListener);
                }
            }

            mContext.getPrimaryEventReporter().reportMetric("AdEvent",
                    "AdBreakEnd",
                    null,
                    constructAdString(adBreak),
                    null);

            // clear the current ad break
            mContext.setCurrentAdBreak(null);

            // Scheduling happens only when none exists yet for this break, so exiting it again
            // adds no second seek-over.
            if (!adBreak.isAdBreakSeekOverScheduled()) {
                final TimeSpan offsetInManifestStartTime = adBreak.getStartTime();

                final AdPlaybackStateMachineContext context = mContext;
                final VideoPlayer player = context.mPrimaryVideoPlayer;
                final TimelineMonitor timelineMonitor = mTimelineMonitor;
                final PlaybackEventReporter eventReporter = context.getPrimaryEventReporter();
                final ReportableString titleIdentifier = PlaybackPmetMetricReporter.UNAVAILABLE_REPORTABLE_STRING;
                final PlaybackPmetMetricReporter pmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
                adBreak.scheduleAdBreakSeekOver(offsetInManifestStartTime, player, timelineMonitor,
                                                eventReporter, pmetMetricReporter);
            }
        }

        // After a chaptered break, seek the primary player back to the resume point.
        if (mIsChapteredBreak) {
            // The flag is reset before seeking so a later exit does not repeat the resume seek.
            mIsChapteredBreak = false;
            DLog.logf("ServerInsertedPlaybackSession: SIABS.exit seekTo: %s", TimeSpan.fromMilliseconds(mPrimaryResumePointInMillisAfterChapter));
            // Unlike the seekTo in enter, the resume uses the manifest position and tags the seek
            // as AD_CHAPTERING.
            mContext.mPrimaryVideoPlayer.seekToManifestPosition(mPrimaryResumePointInMillisAfterChapter, SeekAction.SeekCause.AD_CHAPTERING);
        }
    }
}
