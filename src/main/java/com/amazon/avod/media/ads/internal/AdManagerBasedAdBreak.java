/*
 * Builds and drives one ad break. initialize resolves the break's ad document and takes the first
 * ad info that yields clips without error. From it, initializeClips turns each displayable ad's
 * first linear creative into a validated AdManagerBasedAdClip, which may carry a SIMID interactive
 * player. The absolute and relative start, the position type and the total duration are set there
 * and read later by the getters, so initialize must run before preload, seek-over scheduling or
 * the VMAP beacons. preload gives each clip its offset from the preload time, and
 * scheduleAdBreakSeekOver chains two timeline tasks, AdPlaybackStarted then AdPlaybackEnd, that
 * report exit and rejoin events around the break.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.IVAErrorCode;
import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdParsingException;
import com.amazon.avod.ads.api.AdResolutionException;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.AdTypeException;
import com.amazon.avod.ads.api.Creative;
import com.amazon.avod.ads.api.CreativeLinear;
import com.amazon.avod.ads.api.CreativeType;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.api.Extension;
import com.amazon.avod.ads.api.MediaFile;
import com.amazon.avod.ads.api.internal.AdInfoNode;
import com.amazon.avod.ads.parser.parsers.IVAVastExtensionsParser;
import com.amazon.avod.ads.parser.vast.IVAVastException;
import com.amazon.avod.ads.parser.vast.IVAVastExtension;
import com.amazon.avod.ads.parser.vmap.VmapTracking;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusErrorEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.config.IVAServerConfig;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidCreativeJSHandler;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidPlayer;
import com.amazon.avod.playback.session.iva.simid.IVAAloysiusMetric;
import com.amazon.avod.playback.session.iva.simid.IVAEventReporter;
import com.amazon.avod.playback.session.iva.simid.message.CreativeInitParams;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * This class is responsible to initiate and maintain a SINGLE logical ad break from the client.
 * 1. Opening a wire to the ad servers to fetch ad xml for this break.
 * 2. Parse the said ad into multiple AdClip(s)
 * 3. Await instructions from the calling Playback session on when to initiate buffering and on
 * when to trigger playback of the http content that points to individual ads
 */
public class AdManagerBasedAdBreak implements AdBreak {
    /**
     * Supplies the dependencies handed to every clip built in initializeClips: presentation
     * factory, executor, URI proxy, config, media file chooser, QOS service and player cache.
     */
    public final AdManagerBasedFactory mAdManagerBasedFactory;
    /**
     * Clips in playback order. initializeClips fills it, each failed ad info in initialize clears
     * it, and the clips left at the end are summed into mDuration. Callers only see an
     * unmodifiable view.
     */
    public final List<AdClip> mClips = new LinkedList<>();
    /**
     * Runs the VMAP breakStart and breakEnd beacons off the calling thread; the per-break
     * AdErrorReporter is built on the same executor.
     */
    public final ExecutorService mExecutor;
    public final AdErrorReporter mAdErrorReporter;
    public final AdsConfig mConfig;
    /**
     * Decides in validateAdClip whether a media file is playable; a clip with no playable file is
     * rejected.
     */
    public final AdClipMediaFileChooser mMediaFileChooser;
    /**
     * Milliseconds taken off the break start when scheduling the seek-over start task; zero for
     * the SDK player.
     */
    public final long mSeekOverAdBreakStartOffsetInMs;
    /**
     * Milliseconds added to the break end before the end-of-break checks; zero for the SDK player.
     */
    public final long mSeekOverAdBreakEndOffsetInMs;

    /**
     * Sum of clip durations, added at the end of initialize; it stays zero when no ad info yields
     * clips.
     */
    public TimeSpan mDuration = TimeSpan.ZERO;
    /**
     * Break start on the content timeline, taken from the document offset; null until initialize
     * runs.
     */
    public TimeSpan mAbsolutePosition;
    /**
     * Break start measured from the session start when SSAI is enabled, otherwise equal to
     * mAbsolutePosition; it alone decides mAdPositionType.
     */
    public TimeSpan mRelativePosition;
    public AdPositionType mAdPositionType;
    /**
     * Set by adBreakScheduled and never reset in this class.
     */
    public boolean mAdBreakScheduled;
    /**
     * Source document and HTTP client for this break. It is null until initialize, so getId
     * returns null before then and both VMAP beacon methods need it set.
     */
    public AdBreakInfo mAdBreakInfo;
    public QOSCommunicationService mQOSCommunicationService;
    /**
     * Set as the first step of scheduleAdBreakSeekOver; nothing here clears it.
     */
    public boolean mAdBreakSeekOverScheduled;
    /**
     * Read once at construction, so IVA parsing, SIMID player creation and creative preloading
     * stay on or off for the whole life of the break.
     */
    public final boolean mIvaEnabled;
    /**
     * Subset of mClips whose linear creative produced SIMID init params; a failed ad info clears
     * it together with mClips.
     */
    public final Set<AdClip> mIvaClips = new HashSet<>();

    public final AloysiusErrorEventReporter mAloysiusErrorEventReporter;
    public final IVAEventReporter mIvaEventReporter;

    /**
     * Used by preload to preload interactive creatives. It stays null until
     * setIvaCreativeJSHandler is called, and until then preload skips interactive creatives.
     */
    public AdClipSimidCreativeJSHandler mAdClipSimidCreativeJSHandler;

    public AdManagerBasedAdBreak(final AdManagerBasedFactory adManagerBasedFactory,
                                 final ExecutorService executor,
                                 final AdClipMediaFileChooser mediaFileChooser,
                                 final QOSCommunicationService QOSCommunicationService,
                                 final AloysiusErrorEventReporter aloysiusErrorEventReporter) {
        // The ads config, shared media dependencies, IVA config and IVA reporter are all
        // singletons read here, so the values they hold at construction are the ones this break
        // keeps using.
        final AdsConfig adsConfig = AdsConfig.getInstance();
        // Each break gets its own error reporter, which sends on the same executor as the VMAP
        // beacons.
        final AdErrorReporter adErrorReporter = new AdErrorReporter(executor);
        // Don't add offsets for Seek-Over for SDK Player
        final long seekOverAdBreakStartOffsetInMs = MediaSystemSharedDependencies.SingletonHolder.sInstance.isSDKPlayer()
                ? 0 : AdsConfig.getInstance().mSeekOverAdBreakStartOffsetInMs.getValue().longValue();
        // Same SDK-player rule as the start offset: both offsets are zero there, which makes
        // seek-over bounds equal the raw break bounds.
        final long seekOverAdBreakEndOffsetInMs = MediaSystemSharedDependencies.SingletonHolder.sInstance.isSDKPlayer()
                ? 0 : AdsConfig.getInstance().mSeekOverAdBreakEndOffsetInMs.getValue().longValue();
        final IVAServerConfig ivaServerConfig = IVAServerConfig.SingletonHolder.INSTANCE;
        final IVAEventReporter ivaEventReporter = IVAEventReporter.SingletonHolder.INSTANCE;

        // A null factory, executor, chooser, QOS service or error event reporter fails the
        // constructor at once, before any ad work starts.
        mAdManagerBasedFactory = Objects.requireNonNull(adManagerBasedFactory);
        mExecutor = Objects.requireNonNull(executor);
        mAdErrorReporter = adErrorReporter;
        mConfig = Objects.requireNonNull(adsConfig);
        mMediaFileChooser = Objects.requireNonNull(mediaFileChooser);
        mQOSCommunicationService = Preconditions.checkNotNull(QOSCommunicationService, "QOSCommunicationService");
        mSeekOverAdBreakStartOffsetInMs = seekOverAdBreakStartOffsetInMs;
        mSeekOverAdBreakEndOffsetInMs = seekOverAdBreakEndOffsetInMs;
        mAloysiusErrorEventReporter = Preconditions.checkNotNull(aloysiusErrorEventReporter, "aloysiusErrorEventReporter");
        mIvaEnabled = Preconditions.checkNotNull(ivaServerConfig, "ivaServerConfig").getEnableIVA();
        mIvaEventReporter = Preconditions.checkNotNull(ivaEventReporter, "ivaEventReporter");
    }

    @Override
    public void adBreakScheduled() {
        mAdBreakScheduled = true;
    }

    @Override
    public AdClip findNextUnplayedClip() {
        // Scans in playback order and returns the first clip not yet played; null when every clip
        // has played or the break has none.
        for (final AdClip clip : mClips) {
            if (!clip.isPlayed()) {
                return clip;
            }
        }
        return null;
    }

    @Override
    public TimeSpan getAbsoluteStartTime() {
        return mAbsolutePosition;
    }

    @Override
    public AdPositionType getAdPositionType() {
        return mAdPositionType;
    }

    @Override
    public String getAdSystem() {
        // The ad system comes from the first clip only; an empty break reports null.
        return mClips.isEmpty() ? null : mClips.get(0).getAdSystem();
    }

    @Override
    public List<AdClip> getClips() {
        // Read-only view over the live list, so clips added or cleared by a later initialize show
        // through to holders of the view.
        return Collections.unmodifiableList(mClips);
    }

    @Override
    public TimeSpan getRelativeStartTime() {
        return mRelativePosition;
    }

    @Override
    public TimeSpan getStartTime() {
        // Same value as getAbsoluteStartTime: the content-timeline start, not the session-relative
        // one.
        return mAbsolutePosition;
    }

    @Override
    public TimeSpan getDuration() {
        return mDuration;
    }

    @Override
    public String getId() {
        // Null before initialize; afterwards it is the break id carried by the VMAP ad break.
        return (mAdBreakInfo != null) ? mAdBreakInfo.mInnerAdBreak.mBreakId : null;
    }

    @Override
    public Set<AdClip> getIvaClips() {
        return Collections.unmodifiableSet(mIvaClips);
    }

    @Override
    public boolean isAdBreakScheduled() {
        return mAdBreakScheduled;
    }

    @Override
    public boolean isAdBreakSeekOverScheduled() {
        return mAdBreakSeekOverScheduled;
    }

    @Override
    public boolean isPlayed() {
        // True for a break with no clips, so an empty break counts as already played.
        for (final AdClip adClip : mClips) {
            if (!adClip.isPlayed()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void preload(final TimeSpan preloadAtAbsoluteTime, final boolean isFirstPreload, final String firstAdMediaFileUrl) {
        // Offsets are measured from preloadAtAbsoluteTime, and a break at or before that time
        // starts at zero. Example: break at 120 s, preload at 100 s, clips of 15 s and 30 s, so
        // the first clip gets 20 s and the second 35 s.
        TimeSpan absoluteAdClipStart = TimeSpan.ZERO;
        if (mAbsolutePosition.compareTo(preloadAtAbsoluteTime) > 0) {
            absoluteAdClipStart = TimeSpan.difference(mAbsolutePosition, preloadAtAbsoluteTime);
        }
        for (final AdClip clip : getClips()) {
            clip.preload(absoluteAdClipStart, isFirstPreload, firstAdMediaFileUrl);
            // Advances after the preload call so each clip receives the sum of the durations
            // before it, added to the initial gap.
            absoluteAdClipStart = TimeSpan.add(absoluteAdClipStart, clip.getDuration());

            DLog.logf("IVA is ready to preload creatives, IvaEnable: %s, IvaAdClips: %s", mIvaEnabled, mIvaClips);
            // An interactive creative is preloaded only when three things hold: IVA is enabled,
            // the clip produced SIMID params, and setIvaCreativeJSHandler has already run.
            if (mIvaEnabled && mIvaClips.contains(clip) && (mAdClipSimidCreativeJSHandler != null)) {
                clip.preloadCreative(mAdClipSimidCreativeJSHandler);
            }
        }
    }

    @Override
    public void scheduleAdBreakSeekOver(final TimeSpan absoluteAdBreakStartTs, final VideoPlayer videoPlayer,
                                        final TimelineMonitor timelineMonitor, final PlaybackEventReporter playbackEventReporter,
                                        final PlaybackPmetMetricReporter playbackPmetMetricReporter) {
        mAdBreakSeekOverScheduled = true;
        // End equals the start plus the total break duration, added in nanoseconds. Because
        // mDuration comes from initialize, that call must come first. Example: start 60 s and
        // duration 30 s give an end of 90 s.
        final TimeSpan absoluteAdBreakEndTs = new TimeSpan(absoluteAdBreakStartTs.mTimeNanoSeconds + mDuration.mTimeNanoSeconds);

        DLog.logf("ServerInsertedPlaybackSession: Scheduling AdBreak seekover. "
                        + "absoluteAdBreakStart: %s, absoluteAdBreakEnd: %s",
                absoluteAdBreakStartTs, absoluteAdBreakEndTs);

        // Passes both raw and offset bounds. Example with a 2000 ms start offset and a 3000 ms end
        // offset: a start of 60000 ms becomes 58000 and an end of 90000 ms becomes 93000. The
        // offset start is clamped at zero, so a break at 1000 ms gets 0.
        final Runnable adPlaybackStarted = new AdPlaybackStarted(videoPlayer,
                                                                 absoluteAdBreakEndTs,
                                                                 absoluteAdBreakStartTs,
                                                                 TimeSpan.fromMilliseconds(absoluteAdBreakEndTs.getTotalMilliseconds() + mSeekOverAdBreakEndOffsetInMs),
                                                                 TimeSpan.fromMilliseconds(Math.max(0, absoluteAdBreakStartTs.getTotalMilliseconds() - mSeekOverAdBreakStartOffsetInMs)),
                                                                 playbackEventReporter,
                                                                 playbackPmetMetricReporter, timelineMonitor);
        // The start task fires at the same clamped offset start passed to AdPlaybackStarted; the
        // end task is only created once this one runs.
        final TimelineMonitoringTask adPlayBackStartTask =
                new TimelineMonitoringTask(adPlaybackStarted,
                                           TimeSpan.fromMilliseconds(Math.max(0, absoluteAdBreakStartTs.getTotalMilliseconds() - mSeekOverAdBreakStartOffsetInMs)),
                                           true, false);
        // Hands the start task to the monitor for this player; a null monitor throws here.
        Preconditions.checkNotNull(timelineMonitor, "timelineMonitor").scheduleTask(videoPlayer, adPlayBackStartTask);
    }

    @Override
    public void sendAdBreakEnd() {
        // Sends every breakEnd tracking URI of the break. mAdBreakInfo is read on the calling
        // thread for the log line, so initialize must have run first.
        final VmapTrackingEventType eventType = VmapTrackingEventType.breakEnd;
        DLog.logf("Sending VMAP event(%s) for AdBreakId(%s)", eventType, mAdBreakInfo.mInnerAdBreak.mBreakId);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The try wraps the whole loop, so a network failure on one beacon skips the
                    // remaining beacons of that type and is only logged.
                    final AdBreakInfo adBreakInfo = mAdBreakInfo;
                    for (final VmapTracking tracking : adBreakInfo.mInnerAdBreak.mTrackingEvents) {
                        if (tracking.mEventType == eventType) {
                            adBreakInfo.mHttpClient.sendVmapBeacon(tracking.mUri, null, null);
                        }
                    }
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, "Failure to send VMAP event of type: %s", eventType);
                }
            }
        });
    }

    @Override
    public void sendAdBreakStart() {
        // Mirror of sendAdBreakEnd for the breakStart event type, with the same need for
        // initialize to have run.
        final VmapTrackingEventType eventType = VmapTrackingEventType.breakStart;
        DLog.logf("Sending VMAP event(%s) for AdBreakId(%s)", eventType, mAdBreakInfo.mInnerAdBreak.mBreakId);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // As in sendAdBreakEnd, one failing beacon ends the loop and the failure is
                    // only logged.
                    final AdBreakInfo adBreakInfo = mAdBreakInfo;
                    for (final VmapTracking tracking : adBreakInfo.mInnerAdBreak.mTrackingEvents) {
                        if (tracking.mEventType == eventType) {
                            adBreakInfo.mHttpClient.sendVmapBeacon(tracking.mUri, null, null);
                        }
                    }
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, "Failure to send VMAP event of type: %s", eventType);
                }
            }
        });
    }

    @Override
    public void setAdTriggeredTimeStamp(final TimeSpan adTriggeredAt) {
        Preconditions.checkNotNull(adTriggeredAt, "adTriggeredAt");
    }

    @Override
    public void setIvaCreativeJSHandler(final AdClipSimidCreativeJSHandler adClipSimidCreativeJSHandler) {
        // Must be called before preload for interactive creatives to be preloaded; null is
        // rejected.
        mAdClipSimidCreativeJSHandler = Preconditions.checkNotNull(adClipSimidCreativeJSHandler, "adClipSimidCreativeJSHandler");
    }

    @Override
    public String toString() {
        // Log summary of id, start, duration and position type; the id prints null before
        // initialize.
        final StringBuilder sb = new StringBuilder("AdBreak { ");
        sb.append("Id: ").append(getId())
                .append(", StartTime: ").append(mAbsolutePosition)
                .append(", Duration: ").append(mDuration)
                .append(", PositionType: ").append(mAdPositionType);
        return sb.toString();
    }

    public void initialize(final AdBreakInfo adBreakInfo, final TimeSpan contentDuration, final TimeSpan sessionStartTs)
            throws MediaException {
        // Steps run in order: compute the position, fetch the document, try each candidate ad
        // info, then sum the duration.
        mAdBreakInfo = Objects.requireNonNull(adBreakInfo);

        // The break offset is resolved to milliseconds, with the content duration in milliseconds
        // as input.
        final Duration duration = adBreakInfo.mOffset.getDuration(contentDuration.getTotalMilliseconds());
        if (mConfig.isSSAIEnabled()) {
            mAbsolutePosition = TimeSpan.fromMilliseconds(duration.mMilliseconds);
            // With SSAI the relative start is absolute minus session start. Example: absolute
            // 600000 ms and session start 100000 ms give 500000 ms.
            mRelativePosition = TimeSpan.difference(mAbsolutePosition, sessionStartTs);
        } else {
            mAbsolutePosition = TimeSpan.fromMilliseconds(duration.mMilliseconds);
            mRelativePosition = mAbsolutePosition;
        }

        // Zero gives PRE_ROLL, and a value strictly between zero and the content duration gives
        // MID_ROLL. Anything else is POST_ROLL, including a negative relative start or one at or
        // past the end. Example with a 3600000 ms content: 0 is pre, 500000 is mid, 3600000 is
        // post.
        mAdPositionType = (mRelativePosition.isZero()) ? AdPositionType.PRE_ROLL
                            : (mRelativePosition.greaterThan(TimeSpan.ZERO)
                                    && mRelativePosition.compareTo(contentDuration) < 0) ? AdPositionType.MID_ROLL
                                    : AdPositionType.POST_ROLL;

        try {
            // A failed fetch sends a VMAP error on the reporter's executor, posts a retriable
            // playback error, and rethrows the failure wrapped in the internal AdException, so no
            // clips are built.
            mAdBreakInfo.retrieveAdInfo();
        } catch (final AdNetworkException netException) {
            mAdErrorReporter.mExecutor.execute(new AdErrorReporter.VmapErrorSendTask(mAdErrorReporter,
                    AdBreakErrorCode.DOCUMENT_RETRIVAL_ERROR, mAdBreakInfo));
            final com.amazon.avod.media.ads.internal.AdException adException =
                    new com.amazon.avod.media.ads.internal.AdException(netException);
            final RetriablePlaybackErrorEvent event =
                    new RetriablePlaybackErrorEvent(TimeSpan.ZERO, adException);
            mQOSCommunicationService.getEventTransport().postEvent(event);

            throw adException;
        } catch (final AdParsingException parseException) {
            mAdErrorReporter.mExecutor.execute(new AdErrorReporter.VmapErrorSendTask(mAdErrorReporter,
                    AdBreakErrorCode.DOCUMENT_EXTRACTION_ERROR, mAdBreakInfo));
            final com.amazon.avod.media.ads.internal.AdException adException =
                    new com.amazon.avod.media.ads.internal.AdException(parseException);
            final RetriablePlaybackErrorEvent event =
                    new RetriablePlaybackErrorEvent(TimeSpan.ZERO, adException);
            mQOSCommunicationService.getEventTransport().postEvent(event);

            throw adException;
        }

        // The document must be resolved after retrieveAdInfo, otherwise this throws
        // IllegalStateException.
        Preconditions.checkState(mAdBreakInfo.mDocument != null, "Document has not been resolved.");
        // Candidates are copied into a new list in order: every buffet entry first, then the ad
        // pod if present, so the pod is tried last and the document itself is not changed.
        final List<AdInfo> allAdInfos = Lists.newArrayList(mAdBreakInfo.mDocument.mAdBuffet);
        Preconditions.checkState(mAdBreakInfo.mDocument != null, "Document has not been resolved.");
        final AdInfoNode adPod = mAdBreakInfo.mDocument.mAdPod;
        if (adPod != null) {
            allAdInfos.add(adPod);
        }

        // The first ad info that initializes without error provides the clips of this break
        for (final AdInfo adInfo : allAdInfos) {
            try {
                // External entities are resolved only when the ad info reports some are
                // unresolved, and that resolution can throw any of the exceptions caught below.
                if (adInfo.hasUnresolvedEntities()) {
                    adInfo.resolveExternalEntities();
                }

                initializeClips(adInfo);
                // The loop stops at the first ad info that initializes without throwing, even if
                // it produced zero clips, because initializeClips only logs that case.
                break;
            } catch (final AdResolutionException adResolutionException) {
                // Each failure sends an error for this ad info and posts a retriable playback
                // error, but nothing is rethrown. Partial clips are cleared and the next candidate
                // is tried, so when all candidates fail the break ends with no clips and zero
                // duration.
                mAdErrorReporter.sendError(adInfo, AdInfoErrorCode.NO_ADS_AFTER_FOLLOWING_WRAPPER);
                final com.amazon.avod.media.ads.internal.AdException adException =
                        new com.amazon.avod.media.ads.internal.AdException(adResolutionException);
                final RetriablePlaybackErrorEvent event =
                        new RetriablePlaybackErrorEvent(TimeSpan.ZERO, adException);
                mQOSCommunicationService.getEventTransport().postEvent(event);
                DLog.exceptionf(adResolutionException);
                // Clear out whatever clips have been added earlier.
                mClips.clear();
                mIvaClips.clear();
            } catch (final AdNetworkException adNetworkException) {
                mAdErrorReporter.sendError(adInfo, AdInfoErrorCode.WRAPPER_HTTP_TIMEOUT);

                final com.amazon.avod.media.ads.internal.AdException adException =
                        new com.amazon.avod.media.ads.internal.AdException(adNetworkException);
                final RetriablePlaybackErrorEvent event =
                        new RetriablePlaybackErrorEvent(TimeSpan.ZERO, adException);
                mQOSCommunicationService.getEventTransport().postEvent(event);
                DLog.exceptionf(adNetworkException);
                // Clear out whatever clips have been added earlier.
                mClips.clear();
                mIvaClips.clear();
            } catch (final AdTypeException adTypeException) {
                mAdErrorReporter.sendError(adInfo, AdInfoErrorCode.AD_TYPE_UNSUPPORTED);

                final com.amazon.avod.media.ads.internal.AdException adException =
                        new com.amazon.avod.media.ads.internal.AdException(adTypeException);
                final RetriablePlaybackErrorEvent event =
                        new RetriablePlaybackErrorEvent(TimeSpan.ZERO, adException);
                mQOSCommunicationService.getEventTransport().postEvent(event);
                DLog.exceptionf(adTypeException);
                // Clear out whatever clips have been added earlier.
                mClips.clear();
                mIvaClips.clear();
            } catch (final AdParsingException adParsingException) {
                mAdErrorReporter.sendError(adInfo, AdInfoErrorCode.GENERAL_WRAPPER_ERROR);

                final com.amazon.avod.media.ads.internal.AdException adException =
                        new com.amazon.avod.media.ads.internal.AdException(adParsingException);
                final RetriablePlaybackErrorEvent event =
                        new RetriablePlaybackErrorEvent(TimeSpan.ZERO, adException);
                mQOSCommunicationService.getEventTransport().postEvent(event);
                DLog.exceptionf(adParsingException);
                // Clear out whatever clips have been added earlier.
                mClips.clear();
                mIvaClips.clear();
            } catch (final com.amazon.avod.ads.api.AdException adException) {
                mAdErrorReporter.sendError(adInfo, AdInfoErrorCode.UNDEFINED_ERROR);

                final com.amazon.avod.media.ads.internal.AdException mediaAdException =
                        new com.amazon.avod.media.ads.internal.AdException(adException);
                final RetriablePlaybackErrorEvent event =
                        new RetriablePlaybackErrorEvent(TimeSpan.ZERO, mediaAdException);
                mQOSCommunicationService.getEventTransport().postEvent(event);
                DLog.exceptionf(adException);
                // Clear out whatever clips have been added earlier.
                mClips.clear();
                mIvaClips.clear();
            }
        }

        // Only the clips of the winning ad info remain, and their durations are added to the
        // current mDuration.
        for (final AdClip clip : mClips) {
            mDuration = TimeSpan.add(mDuration, clip.getDuration());
        }
    }

    public final void initializeClips(final AdInfo adInfo) throws AdTypeException {
        // Clears mClips but not mIvaClips; the catch blocks in initialize clear both after a
        // failure.
        mClips.clear();
        // The first clip starts at the break's absolute position, and each later one starts right
        // after the previous clip.
        TimeSpan adClipStartTime = mAbsolutePosition;

        final List<AdInfo> displayableAds = adInfo.getDisplayableAds();
        for (final AdInfo displayableAd : displayableAds) {
            // The parent's skip info is copied onto every clip built from this ad.
            final AdSkipInfo parentSkipInfo = displayableAd.getParentSkipInfo();

            boolean isCreativeLinearAvailable = false;
            for (final Creative creative : displayableAd.getDisplayableCreatives()) {
                // Only linear creatives produce clips; every other type is handled by the branches
                // further down.
                if (CreativeType.linear.equals(creative.getCreativeType())) {
                    if (!isCreativeLinearAvailable) {
                        final AdManagerBasedAdClip clip = new AdManagerBasedAdClip(
                                mAdManagerBasedFactory.mVideoPresentationFactory,
                                mAdManagerBasedFactory.mExecutor,
                                mAdManagerBasedFactory.mUriProxy,
                                mAdManagerBasedFactory.mAdsConfig,
                                mAdManagerBasedFactory.mMediaFileChooser,
                                mAdManagerBasedFactory.mQOSCommunicationService,
                                mAdManagerBasedFactory.mAndroidVideoPlayerV2Cache);
                        final CreativeLinear creativeLinear = CastUtils.castTo(creative, CreativeLinear.class);
                        // Only the first linear creative of an ad is considered, even when it is unusable
                        isCreativeLinearAvailable = true;
                        // A null cast result skips this creative, and because the flag is already
                        // set, any later linear creative of the same ad is skipped too.
                        if (creativeLinear == null) {
                            continue;
                        }

                        CreativeInitParams creativeInitParams = null;

                        // Extension parsing failures are reported but never stop the clip. It is
                        // still built, possibly without SIMID params.
                        if (mIvaEnabled) {
                            final List<Extension> extensions = creativeLinear.mExtensions;

                            IVAVastExtension ivaVastExtension = null;
                            // Default metric for any failure that the switch below does not map,
                            // and the one reported for non-VAST exceptions.
                            IVAAloysiusMetric.IVACounterMetric ivaErrorMetric = IVAAloysiusMetric.IVACounterMetric.VAST_UNKNOWN_EXCEPTION;
                            final StandardErrorCode ERROR_CODE = StandardErrorCode.AD_ERROR;
                            try {
                                ivaVastExtension = IVAVastExtensionsParser.parse(extensions);
                            } catch (final IVAVastException ivaVastException) {
                                final String reason = String.format("IVAVastException: %s with errorMessage: %s and errorCode: %s",
                                                                     ivaVastException.mGenericErrorMessage,
                                                                     ivaVastException.mErrorMessage,
                                                                     ivaVastException.mIvaVastErrorCode);
                                DLog.logf("IVA exception when getting creativeInitParams: %s", reason);
                                mAloysiusErrorEventReporter.reportError(ivaVastException.mGenericErrorMessage,
                                                                        ivaVastException.mErrorMessage, false,
                                                                        new GenericMediaException(new ContentException(reason), ERROR_CODE));

                                // An IVA error beacon is sent only when the exception carries an
                                // error URI.
                                if (ivaVastException.mErrorUri != null) {
                                    mAdErrorReporter.sendIVAError(adInfo, ivaVastException.mIvaVastErrorCode.mErrorCode,
                                                                   ivaVastException.mErrorUri, "-1");
                                }

                                // Report Iva Metrics for different types of VAST Exceptions
                                final IVAErrorCode ivaErrorCode = Preconditions.checkNotNull(ivaVastException.mIvaVastErrorCode, "ivaErrorCode");
                                // The metric is chosen by the ordinal of the error code, so
                                // reordering the IVAErrorCode constants changes this mapping.
                                // Ordinals above six keep the unknown-exception metric.
                                switch (ivaErrorCode.ordinal()) {
                                    case 0:
                                        ivaErrorMetric = IVAAloysiusMetric.IVACounterMetric.VAST_NO_ACTIONABLE_AD;
                                        break;
                                    case 1:
                                        ivaErrorMetric = IVAAloysiusMetric.IVACounterMetric.VAST_INVALID_ACTIONABLE_AD;
                                        break;
                                    case 2:
                                        ivaErrorMetric = IVAAloysiusMetric.IVACounterMetric.VAST_NO_INTERACTIVE_CREATIVE_FILE;
                                        break;
                                    case 3:
                                        ivaErrorMetric = IVAAloysiusMetric.IVACounterMetric.VAST_INVALID_INTERACTIVE_CREATIVE_FILE;
                                        break;
                                    case 4:
                                        ivaErrorMetric = IVAAloysiusMetric.IVACounterMetric.VAST_NO_AD_PARAMETERS;
                                        break;
                                    case 5:
                                        ivaErrorMetric = IVAAloysiusMetric.IVACounterMetric.VAST_INVALID_AD_PARAMETERS;
                                        break;
                                    case 6:
                                        ivaErrorMetric = IVAAloysiusMetric.IVACounterMetric.VAST_TOO_MANY_IVA_V2_EXTENSIONS;
                                        break;
                                    default:
                                        break;
                                }
                                mIvaEventReporter.reportVastEvent(ivaErrorMetric);
                            } catch (final Exception e) {
                                final String unknownExceptionReason = String.format("IVAVastException: %s with errorMessage: %s and errorCode: %s",
                                                                                     e.getMessage(), IVAErrorCode.UNKNOWN_IVA_VAST_EXCEPTION.mErrorMessage,
                                                                                     IVAErrorCode.UNKNOWN_IVA_VAST_EXCEPTION);
                                DLog.logf("IVA exception when getting creativeInitParams: %s", unknownExceptionReason);
                                mAloysiusErrorEventReporter.reportError(String.valueOf(e.getMessage()),
                                                                        String.valueOf(e.getLocalizedMessage()),
                                                                        false, new GenericMediaException(new ContentException(unknownExceptionReason), ERROR_CODE));
                                mIvaEventReporter.reportVastEvent(ivaErrorMetric);
                            }

                            // Reached after success or either failure, so ivaVastExtension can be
                            // null here.
                            creativeInitParams = CreativeInitParams.fromIVAVastExtension(ivaVastExtension, IVAEventReporter.SingletonHolder.INSTANCE);
                        }

                        clip.mCreativeLinear = creativeLinear;
                        // The clip's ad info is the creative's grandparent; a null grandparent
                        // throws NullPointerException.
                        clip.mAdInfo = Objects.requireNonNull(creativeLinear.mParent.mParent);
                        clip.mCacheBitrateKbps = clip.mAdsConfig.getCacheBitrateKbps();
                        clip.mParentSkipInfo = parentSkipInfo;
                        // Absolute position of this clip on the content timeline, fed below into
                        // the SIMID player in seconds.
                        clip.mAdClipStartTime = Preconditions.checkNotNull(adClipStartTime, "adClipStartTime");
                        clip.mLastTimeUpdateInMs = 0L;
                        final List<MediaFile> mediaFiles = clip.mCreativeLinear.getMediaFiles();
                        if (mediaFiles != null) {
                            DLog.logf("Available Ad MediaFiles:");
                            for (final MediaFile mediaFile : mediaFiles) {
                                DLog.logf(mediaFile.toString());
                            }
                        }
                        clip.mExtensions = clip.mCreativeLinear.mExtensions;
                        if (creativeInitParams != null) {
                            // The SIMID player is created only when init params exist, and it gets
                            // the clip start and duration converted to seconds.
                            clip.mAdClipSimidPlayer = new AdClipSimidPlayer(creativeInitParams, clip.mAdInfo,
                                    clip.mAdErrorSender,
                                    clip.convertMsToSec(clip.mAdClipStartTime.getTotalMilliseconds()),
                                    clip.convertMsToSec(clip.getDuration().getTotalMilliseconds()));
                        }
                        // The next start is advanced before validation, so a clip rejected below
                        // still shifts the clips after it. Example: a break at 60 s with a
                        // rejected 15 s clip followed by a 30 s clip gives the second clip a start
                        // of 75 s.
                        adClipStartTime = new TimeSpan(adClipStartTime.mTimeNanoSeconds + clip.getDuration().mTimeNanoSeconds);

                        if (!validateAdClip(clip, creativeLinear)) {
                            continue;
                        }

                        // Only validated clips are added. A clip also joins mIvaClips only if it
                        // is SIMID-capable, and only then is the parser-success metric reported.
                        mClips.add(clip);
                        if (mIvaEnabled && (creativeInitParams != null)) {
                            mIvaClips.add(clip);
                            mIvaEventReporter.reportVastEvent(IVAAloysiusMetric.IVACounterMetric.VAST_PARSER_SUCCESS);
                        }
                    } else {
                        // Extra linear creatives in the same ad are logged and ignored.
                        DLog.warnf("Received more than one creative linear %s", displayableAd.getDisplayableCreatives());
                    }
                } else if (!mConfig.mIgnoreUnsupportedCreativeTypes.getValue().booleanValue()) {
                    // A non-linear creative aborts this whole ad info, and initialize then moves
                    // on to the next candidate; when the config ignores unsupported types, the
                    // creative is only logged.
                    throw new AdTypeException(String.format(Locale.US,
                            "Received a creative that is not a linear: type: %s, adId: %s",
                            creative.getCreativeType(), creative.mParent.mParent.mAdId));
                } else {
                    DLog.warnf("Received an unsupported creative type %s", creative.getCreativeType());
                }
            }
        }

        if (mClips.isEmpty()) {
            // Zero clips is logged, not thrown, so initialize still treats this ad info as the one
            // that succeeded.
            DLog.logf("This ad break has no valid ads. AdId: %s", adInfo.getAdId());
        }
    }

    /**
     * Runnable that is scheduled on a Timeline in order to receive a callback when actual Ad playback is starting.
     * At that point, create a monitoring task and send seek over notification to customer.
     */
    private static final class AdPlaybackStarted implements Runnable {
        /**
         * Carries the raw and offset break bounds only so it can forward them to AdPlaybackEnd.
         */
        private final VideoPlayer mVideoPlayer;
        private final TimeSpan mAdBreakEndTime;
        private final TimeSpan mAdBreakStartTime;
        private final TimeSpan mAdBreakEndTimeWithOffsetTime;
        private final TimeSpan mAdBreakStartTimeWithOffsetTime;
        private final PlaybackEventReporter mPlaybackEventReporter;
        private final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
        private final TimelineMonitor mTimelineMonitor;

        public AdPlaybackStarted(final VideoPlayer videoPlayer, final TimeSpan adBreakEndTime,
                                 final TimeSpan adBreakStartTime, final TimeSpan adBreakEndTimeWithOffsetTime,
                                 final TimeSpan adBreakStartTimeWithOffsetTime, final PlaybackEventReporter playbackEventReporter,
                                 final PlaybackPmetMetricReporter playbackPmetMetricReporter, final TimelineMonitor timelineMonitor) {
            // The monitor is stored without a null check; scheduleAdBreakSeekOver has already
            // checked it before this runs.
            mTimelineMonitor = timelineMonitor;
            mVideoPlayer = Objects.requireNonNull(videoPlayer);
            mAdBreakEndTime = Objects.requireNonNull(adBreakEndTime);
            mAdBreakStartTime = Objects.requireNonNull(adBreakStartTime);
            mAdBreakEndTimeWithOffsetTime = Objects.requireNonNull(adBreakEndTimeWithOffsetTime);
            mAdBreakStartTimeWithOffsetTime = Objects.requireNonNull(adBreakStartTimeWithOffsetTime);
            mPlaybackEventReporter = Objects.requireNonNull(playbackEventReporter);
            mPlaybackPmetMetricReporter = Objects.requireNonNull(playbackPmetMetricReporter);
        }

        @Override
        public void run() {
            // Built only when the start task fires, so the end task never exists without the start
            // having been reached.
            final AdPlaybackEnd playbackEndRunnable = new AdPlaybackEnd(mVideoPlayer, mAdBreakEndTime, mAdBreakStartTime,
                                                                        mAdBreakEndTimeWithOffsetTime, mAdBreakStartTimeWithOffsetTime,
                                                                        mPlaybackEventReporter, mPlaybackPmetMetricReporter);
            // The end task time is the player duration or the offset end plus 1000 ms, whichever
            // is smaller. Example: an offset end of 93000 with a 120000 ms player gives 94000,
            // while a 92000 ms player gives 92000.
            final TimelineMonitoringTask playbackEndTask =
                    new TimelineMonitoringTask(playbackEndRunnable,
                            TimeSpan.fromMilliseconds(Math.min(mVideoPlayer.getDuration(),
                                                               (mAdBreakEndTimeWithOffsetTime.getTotalMilliseconds() + 1000))),
                            false, false);
            mTimelineMonitor.scheduleTask(mVideoPlayer, playbackEndTask);
        }
    }

    /**
     * Runnable that is scheduled on Timeline in order to receive callback when Ad playback ends.
     * Once it is notified of that, seek over (if necessary) notification to the customer is sent.
     */
    private static final class AdPlaybackEnd implements Runnable {
        private final VideoPlayer mVideoPlayer;
        private final TimeSpan mAdBreakEndTime;
        private final TimeSpan mAdBreakStartTime;
        private final TimeSpan mAdBreakEndTimeWithOffsetTime;
        private final TimeSpan mAdBreakStartTimeWithOffsetTime;
        private final PlaybackEventReporter mPlaybackEventReporter;
        private final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;

        public AdPlaybackEnd(final VideoPlayer videoPlayer, final TimeSpan adBreakEndTime,
                             final TimeSpan adBreakStartTime, final TimeSpan adBreakEndTimeWithOffsetTime,
                             final TimeSpan adBreakStartTimeWithOffsetTime, final PlaybackEventReporter playbackEventReporter,
                             final PlaybackPmetMetricReporter playbackPmetMetricReporter) {
            mVideoPlayer = Objects.requireNonNull(videoPlayer);
            mAdBreakEndTime = Objects.requireNonNull(adBreakEndTime);
            mAdBreakEndTimeWithOffsetTime = Objects.requireNonNull(adBreakEndTimeWithOffsetTime);
            mAdBreakStartTime = Objects.requireNonNull(adBreakStartTime);
            mAdBreakStartTimeWithOffsetTime = Objects.requireNonNull(adBreakStartTimeWithOffsetTime);
            mPlaybackEventReporter = Objects.requireNonNull(playbackEventReporter);
            mPlaybackPmetMetricReporter = Objects.requireNonNull(playbackPmetMetricReporter);
        }

        @Override
        public void run() {
            // Player position in milliseconds when the callback fires; it serves both as the exit
            // position and for the comparison below.
            final TimeSpan timeAtAdEnd = TimeSpan.fromMilliseconds(mVideoPlayer.getCurrentPosition());
            // One wall-clock reading is used for both timestamp arguments of each event.
            final long currentAbsoluteTimeInMillis = System.currentTimeMillis();

            // The exit event is always sent; the rejoin event and metric below depend on where the
            // break ends relative to the content.
            mPlaybackEventReporter.sendAdBreakExitEvent(timeAtAdEnd, mAdBreakStartTime,
                                                        timeAtAdEnd,
                                                        currentAbsoluteTimeInMillis,
                                                        currentAbsoluteTimeInMillis);

            // Rejoin is reported only when the offset end lies past the player's duration, that is
            // when the end task was clamped to the content end.
            if (mAdBreakEndTimeWithOffsetTime.compareTo(TimeSpan.fromMilliseconds(mVideoPlayer.getDuration())) > 0) {
                mPlaybackEventReporter.sendAdBreakRejoinEvent(mAdBreakStartTimeWithOffsetTime,
                                                              timeAtAdEnd, currentAbsoluteTimeInMillis,
                                                              currentAbsoluteTimeInMillis);

                if (timeAtAdEnd.compareTo(mAdBreakEndTime) < 0) {
                    //we see video ended before ad ended
                    mPlaybackPmetMetricReporter.adSeekOverTimeline(mAdBreakStartTime, mAdBreakEndTime);
                }
            }
        }
    }

    private boolean validateAdClip(final AdManagerBasedAdClip adClip, final CreativeLinear creativeLinear) {
        // Runs two checks in order, and the first failure sends its error through the clip and
        // returns false, so at most one error is sent per clip.
        final AdClipMediaFileChooser mediaFileChooser = mMediaFileChooser;
        final List<MediaFile> availableMediaFiles = creativeLinear.getMediaFiles();
        boolean atLeastOnePlayableMediaFileAvailable = false;
        // Stops at the first playable file; an empty list counts as having no playable file.
        for (MediaFile mediaFile : availableMediaFiles) {
            if (mediaFileChooser.isPlayable(mediaFile)) {
                atLeastOnePlayableMediaFileAvailable = true;
                break;
            }
        }

        if (!atLeastOnePlayableMediaFileAvailable) {
            // Ad creative doesn't have a playable media file format.
            adClip.sendError(AdInfoErrorCode.MEDIA_FILE_NOT_SUPPORTED);
            return false;
        }

        // if we have a clickthrough, see if it's a url we need to filter out
        if (!isClickThroughSafeUrl(adClip.mCreativeLinear.mClickThrough, adClip.mAdsConfig)) {
            adClip.sendError(AdInfoErrorCode.GENERAL_LINEAR_ERROR);
            return false;
        }

        return true;
    }

    // A non-empty whitelist decides on its own; otherwise any host that is not blacklisted is accepted
    private boolean isClickThroughSafeUrl(final URI clickThrough, final AdsConfig adsConfig) {
        String clickThroughUrl = null;
        if (clickThrough != null) {
            clickThroughUrl = clickThrough.toString();
        }
        // if no clickthrough defined, that's ok
        if (clickThroughUrl != null) {
            final Set<String> blacklistUrls = adsConfig.mBlacklistUrls.getValue();
            final Set<String> whitelistUrls = adsConfig.mWhitelistUrls.getValue();
            try {
                // Example with an allow list of example.com: ads.example.com and example.com pass,
                // any other host fails, and the block list is not consulted.
                if (!whitelistUrls.isEmpty()) {
                    return isWhitelisted(clickThroughUrl, whitelistUrls);
                }
                // An empty block list accepts every click-through that parses as a URL.
                return !isBlackListed(clickThroughUrl, blacklistUrls);
            } catch (final MalformedURLException e) {
                // A malformed click-through URL rejects the ad
                DLog.exceptionf(e, "Error while checking if an ad's click through URL (%s) was safe", clickThroughUrl);
                return false;
            }
        }
        return true;
    }

    // returns true if domain of url is whitelisted, false otherwise.
    // whitelisted here means the url's domain is one of domains in our whitelist,
    // or there is a domain in the whitelist that is a parent of the url's domain.
    private boolean isWhitelisted(final String url, final Set<String> whitelist) throws MalformedURLException {
        // An empty list returns false before any parsing, so no MalformedURLException can come
        // from that case.
        if (whitelist.isEmpty()) {
            return false;
        }
        // java.net.URL throws MalformedURLException for a string with no protocol or an unknown
        // one; the caller turns that into a rejection.
        final URL clickThroughUrl = new URL(url);
        final String host = clickThroughUrl.getHost();
        // The leading dot stops a host such as badexample.com from matching example.com; the match
        // uses String comparisons and is case-sensitive.
        for (String domain : whitelist) {
            // example domain list [amazon.com], url: www.dudu.amazon.com, domain: amazon.com
            if (host.endsWith("." + domain) || host.equals(domain)) {
                return true;
            }
        }
        return false;
    }
    // returns true if domain of url is blacklisted, false otherwise.
    // blacklisted here means the url's domain is one of domains in our blacklist,
    // or there is a domain in the blacklist that is a parent of the url's domain.
    private boolean isBlackListed(final String url, final Set<String> blackList) throws MalformedURLException {
        // A null block list throws NullPointerException rather than being treated as empty.
        Objects.requireNonNull(blackList);
        final URL clickThroughUrl = new URL(url);
        final String host = clickThroughUrl.getHost();
        // Same host rule as isWhitelisted: an exact match or any subdomain of a listed domain
        // counts as blocked.
        for (String domain : blackList) {
            // example domain list [amazon.com], url: www.dudu.amazon.com, domain: amazon.com
            if (host.endsWith("." + domain) || host.equals(domain)) {
                return true;
            }
        }
        return false;
    }

}
