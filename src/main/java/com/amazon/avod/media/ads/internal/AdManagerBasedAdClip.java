/*
 * Represents one linear ad creative and drives it through caching, playback and tracking. preload
 * picks a media file, estimates its size and starts caching it, either in the player's own cache
 * or through the ad URI proxies. createPresentation then checks whether that caching worked,
 * chooses a media file again when it did not, and builds a VideoPresentation for the ad.
 * scheduleTimelineEventsWithPrimaryPlayer registers impression, start, complete and quartile
 * beacons on the primary player's timeline, and the send methods run network calls and timing
 * metrics on the shared executor. The listener fields pass player state, time and buffering
 * changes on to QOS events and to the optional SIMID player.
 */
package com.amazon.avod.media.ads.internal;

import android.content.Context;
import android.net.Uri;

import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.CreativeLinear;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.api.Extension;
import com.amazon.avod.ads.api.MediaFile;
import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.MimeTypes;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.uriproxy.EnhancedURI;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.UserWatchSessionIdManager;
import com.amazon.avod.media.playback.VideoAttributes;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.android.AndroidVideoPlayerV2Config;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticsReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackStateTracker;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.reporting.aloysius.util.AloysiusUtil;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.playback.BufferingAnalysis;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;
import com.amazon.avod.playback.event.playback.AdPlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPausedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPlayingEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidCreativeJSHandler;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidPlayer;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AdManagerBasedAdClip implements AdClip {
    /**
     * Order matters: findValidMediaFiles drops any MIME type not in this list and sorts by index
     * here, so mp4 files come before jpeg files, and jpeg before png.
     */
    public static final List<String> SUPPORTED_MIME_TYPES = Lists.newArrayList("video/mp4", "image/jpeg", "image/png");

    public final VideoPresentationFactory mPresentationFactory;
    public final ExecutorService mExecutor;
    public final AdUriProxy mUriProxy;
    public final AdErrorReporter mAdErrorSender;
    public final AdsConfig mAdsConfig;
    /**
     * When non-null, getAdSkipInfo returns this ahead of both the config override and the
     * creative's own skip info.
     */
    public AdSkipInfo mParentSkipInfo;
    public final AdClipMediaFileChooser mMediaFileChooser;
    public boolean mIsPlayed;
    public boolean mIsPrepared;
    /**
     * Starts as UNCACHED and is overwritten when a cached file or fully cached preloaded URI is
     * found; CacheStatusMetricRunnable reads it at the moment it runs.
     */
    public CacheStatus mAdClipCacheStatus;
    /**
     * Position of the last time update posted to SIMID, used to post at most one update per 250 ms
     * of movement.
     */
    public long mLastTimeUpdateInMs;
    /**
     * Optional; every listener and send method checks it for null before forwarding.
     */
    public AdClipSimidPlayer mAdClipSimidPlayer;

    public AdInfo mAdInfo;
    public VideoPresentation mPresentation;
    /**
     * Set by preload to the file it caches and replaced when createPresentation has to choose
     * again; createPresentation reads its size, bitrate and MIME type, so on cache-hit paths it
     * must still hold preload's choice.
     */
    public MediaFile mSelectedMediaFile;
    /**
     * Position on the primary player's timeline where this clip begins; every tracking task is
     * scheduled at an offset from it.
     */
    public TimeSpan mAdClipStartTime;
    /**
     * Sent with every beacon and impression; in this file it is assigned only when
     * createPresentation chooses a media file itself, not on cache-hit paths.
     */
    public URI mMediaUri;
    public CreativeLinear mCreativeLinear;
    public List<Extension> mExtensions;
    /**
     * URI plus optional cache identifier handed to the cache by preload; while non-null, preload
     * returns early, and createPresentation clears it after a proxy cache miss.
     */
    public EnhancedURI mPreloadedUri;
    public boolean mIsPersistent;
    /**
     * Byte estimate from preload, reused by createPresentation to restart a persistent download
     * after a miss.
     */
    public int mEstimatedSize;
    /**
     * Bitrate threshold, in kbps, that preload uses to choose which file to cache.
     */
    public int mCacheBitrateKbps;

    /**
     * Every VAST event type handed off for sending, in queue order, including those added by
     * BeaconDispatchRunnable; entries are added on the calling thread before the network send
     * happens.
     */
    public final List<VastTrackingEventType> mBeaconList;
    public final QOSCommunicationService mQOSCommunicationService;
    public final AndroidVideoPlayerV2Cache mAndroidVideoPlayerV2Cache;
    public final boolean mIsAndroidVideoPlayerV2CacheEnabled;
    public final AloysiusPlaybackStateTracker mAloysiusPlaybackStateTracker;
    public final UserWatchSessionIdManager mUserWatchSessionIdManager;
    /**
     * Passed to every TimelineMonitoringTask this clip schedules.
     */
    public final long mStrictModeTrustIntervalForBeaconReportingInMillis;

    /**
     * Holds the latest consumption id from the primary player's session; sendEvent reads it when
     * its runnable runs, so the creative-view task and beacon runnables store it before events go
     * out.
     */
    public ConsumptionIdProvider mConsumptionIdProvider;
    /**
     * Optional QOS reporter; the failure and metric runnables skip reporting when it is null.
     */
    public PlaybackEventReporter mReporter;

    @Nullable
    public AloysiusPlaybackReporter mAloysiusPlaybackReporter;

    /**
     * createPresentation registers this on the new ad player and releasePresentation clears it;
     * each callback posts a QOS event and, when set, also informs the Aloysius reporter and SIMID
     * player.
     */
    public final PlaybackAdStateChangeListener mAdStateChangeListener = new PlaybackAdStateChangeListener() {
        @Override
        public void onAdPlaybackLoaded() {
            // SIMID is told media is playing as soon as the ad loads, not only on the playing
            // callback.
            if (mAdClipSimidPlayer != null) {
                mAdClipSimidPlayer.postMediaPlaying();
            }

            final AdPlaybackLoadedEvent event = new AdPlaybackLoadedEvent();
            mQOSCommunicationService.getEventTransport().postEvent(event);

            if (mAloysiusPlaybackReporter != null) {
                mAloysiusPlaybackReporter.handlePlaybackLoadedEvent(event);
            }
        }

        @Override
        public void onAdPlaybackPlaying() {
            final AloysiusPlaybackStateTracker.PlaybackState playerCurrentState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();

            if (mAdClipSimidPlayer != null) {
                mAdClipSimidPlayer.postMediaPlaying();
            }

            // With suppression on, the playing event is posted only when the start-event flag is
            // on and the tracker is in AdPaused; every other case returns early, first firing
            // AdResume when the tracker was AdPaused and the transition flag is on.
            if (mAdsConfig.shouldSuppressAdClipStartStopReporting()) {
                if (!mAdsConfig.mShouldReportPlaybackStartEventDuringAds.getValue().booleanValue() || playerCurrentState != AloysiusPlaybackStateTracker.PlaybackState.AdPaused) {
                    if (mAdsConfig.mIsAdsAloysiusStateTransitionEnabled.getValue().booleanValue() && playerCurrentState == AloysiusPlaybackStateTracker.PlaybackState.AdPaused) {
                        mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.AdResume);
                    }
                    return;
                }
            }

            final AdPlaybackPlayingEvent event = new AdPlaybackPlayingEvent();
            mQOSCommunicationService.getEventTransport().postEvent(event);

            if (mAloysiusPlaybackReporter != null) {
                mAloysiusPlaybackReporter.handlePlaybackPlayingEvent(event);
            }
        }

        @Override
        public void onAdPlaybackPaused() {
            final AdPlaybackPausedEvent event = new AdPlaybackPausedEvent();
            mQOSCommunicationService.getEventTransport().postEvent(event);

            if (mAloysiusPlaybackReporter != null) {
                mAloysiusPlaybackReporter.handlePlaybackPausedEvent(event);
            }
        }

        @Override
        public void onAdPlaybackCompleted() {
            // Completion is reported only when start/stop reporting is not suppressed; there is no
            // state-tracker transition on this path.
            if (!mAdsConfig.shouldSuppressAdClipStartStopReporting()) {
                final AdPlaybackCompletedEvent event = new AdPlaybackCompletedEvent();
                mQOSCommunicationService.getEventTransport().postEvent(event);

                if (mAloysiusPlaybackReporter != null) {
                    mAloysiusPlaybackReporter.handlePlaybackCompletedEvent(event);
                }
            }
        }
    };

    public final PlaybackTimeDataEventListener mPlaybackTimeDataListener = new PlaybackTimeDataEventListener() {
        @Override
        public void onTimeDataChange(final long aCurrentPositionInMs) {
            // Absolute difference, so a backward jump of 250 ms or more also triggers an update.
            long timeUpdateDiffInMs = Math.abs(aCurrentPositionInMs - mLastTimeUpdateInMs);
            // SIMID's relative time is refreshed on every tick, before the throttle below.
            if (mAdClipSimidPlayer != null) {
                mAdClipSimidPlayer.setAdRelativeCurrentTime(convertMsToSec(aCurrentPositionInMs));
            }

            // For example, with the last post at 1000 ms, a tick at 1200 ms is skipped, and one at
            // 1300 ms posts 1.3 s and moves the mark to 1300.
            if (timeUpdateDiffInMs < 250L) {
                return;
            }

            final double currentPositionInSec = convertMsToSec(aCurrentPositionInMs);
            if (mAdClipSimidPlayer != null) {
                mAdClipSimidPlayer.postMediaTimeUpdate(currentPositionInSec);
            }
            mLastTimeUpdateInMs = aCurrentPositionInMs;
        }
    };

    /**
     * Only buffer start matters here: it tells SIMID the media stalled, while progress and end are
     * ignored.
     */
    public final PlaybackSessionBufferEventListener mPlaybackSessionBufferEventListener = new PlaybackSessionBufferEventListener() {
        @Override
        public void onBufferStart(
                                  @Nonnull final PlaybackBufferEventType type,
                                  @Nonnull final PlaybackEventContext context,
                                  @Nonnull final BufferingAnalysis bufferingAnalysis) {
            if (mAdClipSimidPlayer != null) {
                mAdClipSimidPlayer.postMediaStalled();
            }
        }

        @Override
        public void onBufferProgress(final float percentComplete) {
            /* no op */
        }

        @Override
        public void onBufferEnd(
                                @Nonnull final PlaybackBufferEventType type,
                                @Nonnull final PlaybackEventContext context) {
            /* no op */
        }
    };

    /** Contains a media file along with it's cacheStatus. Used to sort media file by cachedStatus. */
    public static class CachedMediaFile {
        public final MediaFile mMediaFile;
        public final CacheStatus mCacheStatus;

        public CachedMediaFile(@Nonnull final MediaFile mediaFile,
                               @Nonnull final CacheStatus cacheStatus) {
            // Both fields must be non-null; findBestMediaFile builds these only for files with
            // some percentage cached.
            mMediaFile = Preconditions.checkNotNull(mediaFile, "mediaFile");
            mCacheStatus = Preconditions.checkNotNull(cacheStatus, "cacheStatus");
        }
    }

    /**
     * Everything not passed in comes from process-wide singletons; the V2 cache flag and the
     * beacon trust interval are read once here, so later config changes do not affect this clip.
     */
    public AdManagerBasedAdClip(@Nonnull final VideoPresentationFactory presentationFactory, @Nonnull final ExecutorService executor,
                                @Nonnull final AdUriProxy uriProxy, @Nonnull final AdsConfig adsConfig,
                                @Nonnull final AdClipMediaFileChooser mediaFileChooser,
                                @Nonnull final QOSCommunicationService qosCommunicationService,
                                @Nonnull final AndroidVideoPlayerV2Cache cache) {
        // Each clip gets its own error reporter, running on the same executor as the beacons.
        final AdErrorReporter adErrorReporter = new AdErrorReporter(executor);
        final AndroidVideoPlayerV2Config androidVideoPlayerV2Config = AndroidVideoPlayerV2Config.INSTANCE;
        final AloysiusPlaybackStateTracker aloysiusPlaybackStateTracker = AloysiusPlaybackStateTracker.getInstance();
        final UserWatchSessionIdManager userWatchSessionIdManager = UserWatchSessionIdManager.SingletonHolder.sInstance;
        final long strictModeTrustIntervalForBeaconReportingInMillis =
                AdsConfig.getInstance().mStrictModeTrustIntervalForBeaconReportingInMillis.getValue().longValue();

        mIsPlayed = false;
        mIsPrepared = false;
        mIsPersistent = false;
        mAdClipCacheStatus = CacheStatus.UNCACHED;
        mBeaconList = new ArrayList<>();
        mPresentationFactory = presentationFactory;
        mExecutor = executor;
        mUriProxy = uriProxy;
        mAdErrorSender = adErrorReporter;
        mAdsConfig = adsConfig;
        mMediaFileChooser = mediaFileChooser;
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
        mAndroidVideoPlayerV2Cache = Preconditions.checkNotNull(cache, "exoPlayerCache");
        mIsAndroidVideoPlayerV2CacheEnabled = Preconditions.checkNotNull(androidVideoPlayerV2Config, "androidVideoPlayerV2Config")
                .isAndroidVideoPlayerV2CacheEnabled();

        mAloysiusPlaybackStateTracker = Preconditions.checkNotNull(aloysiusPlaybackStateTracker, "aloysiusPlaybackStateTracker");
        mUserWatchSessionIdManager = Preconditions.checkNotNull(userWatchSessionIdManager, "userWatchSessionIdManager");
        mConsumptionIdProvider = new ConsumptionIdProvider();
        mStrictModeTrustIntervalForBeaconReportingInMillis = strictModeTrustIntervalForBeaconReportingInMillis;
    }

    @Override
    public boolean isPlayed() {
        return mIsPlayed;
    }

    @Override
    public boolean isPrepared() {
        return mIsPrepared;
    }

    /**
     * Returns false only when a persistent preload missed and config says to skip such ads; throws
     * AdException when no playable file is found or the factory returns null. The Aloysius
     * reporter is stored first so this presentation's listener events reach it.
     */
    public boolean createPresentation(@Nonnull final String titleId,
                                      @Nonnull final String offerType,
                                      @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters) throws AdException {

        String finalPrepareUri;

        Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        mAloysiusPlaybackReporter = playbackMediaEventReporters.getPlaybackReporter();

        AdUriProxy adUriProxy = mUriProxy;
        // The session proxy is tried first, then the persistent proxy only when prime pre-roll
        // caching is on and the clip was preloaded as persistent; with nothing preloaded the
        // lookup is skipped and the result counts as a miss.
        EnhancedURI enhancedURI = mPreloadedUri;
        boolean isPersistent = mIsPersistent;
        Objects.requireNonNull(adUriProxy);
        URI lookedUpUri = null;
        if (enhancedURI != null) {
            lookedUpUri = adUriProxy.mSessionUriProxy.lookup(enhancedURI);
            if (lookedUpUri == null && adUriProxy.mConfig.getPrimePreRollCacheEnabled() && isPersistent) {
                lookedUpUri = adUriProxy.mPersistentUriProxy.lookup(enhancedURI);
            }
        }

        // On the V2 cache path the proxy lookup result is ignored: a fully cached preloaded URI is
        // played as is, and anything less fully cached makes findBestMediaFile choose again, which
        // may prefer a partly cached file.
        if (mIsAndroidVideoPlayerV2CacheEnabled) {
            final String loggableUri;
            final CacheStatus status = mAndroidVideoPlayerV2Cache.getCacheStatus(mPreloadedUri);
            if (status == CacheStatus.FULLY_CACHED) {
                finalPrepareUri = mPreloadedUri.mURI.toString();
                mAdClipCacheStatus = status;
                loggableUri = finalPrepareUri;
            } else {
                mSelectedMediaFile = findBestMediaFile(mCreativeLinear.getMediaFiles());
                if (mSelectedMediaFile == null) {
                    throw new AdException("No playable media file found.");
                }
                finalPrepareUri = mSelectedMediaFile.mInnerMediaFile.mUri.toString();
                mMediaUri = mSelectedMediaFile.mInnerMediaFile.mUri;
                loggableUri = mMediaUri.toString();
            }
            DLog.logf("Ad cache status %s uri %s", status, loggableUri);
        } else {
            // Proxy miss: both in-flight loads for the preloaded URI are cancelled, and for a
            // persistent preload with a known size the persistent download restarts at background
            // priority with Long.MAX_VALUE as its time, while this session streams the media file
            // directly.
            if (lookedUpUri == null) {

                AdUriProxy adUriProxy2 = mUriProxy;
                EnhancedURI enhancedURI2 = mPreloadedUri;
                if (adUriProxy2.mConfig.getPrimePreRollCacheEnabled()) {
                    adUriProxy2.mPersistentUriProxy.cancel(enhancedURI2);
                }
                adUriProxy2.mSessionUriProxy.cancel(enhancedURI2);

                AdUriProxy adUriProxy3 = mUriProxy;
                EnhancedURI enhancedURI3 = mPreloadedUri;
                int estimatedSize = mEstimatedSize;
                boolean isPersistentPreload = mIsPersistent;
                if (adUriProxy3.mConfig.getPrimePreRollCacheEnabled() && isPersistentPreload) {
                    if (enhancedURI3 != null && estimatedSize > 0) {
                        adUriProxy3.mPersistentUriProxy.load(enhancedURI3, Long.MAX_VALUE, estimatedSize, isPersistentPreload, PriorityTier.BACKGROUND, adUriProxy3.new AdUriProxyDownloadListener(offerType));
                    }
                }

                // Clearing it makes the spec's ad identifier null below and lets preload run again
                // for this clip.
                mPreloadedUri = null;
                // A missed persistent preload is skipped instead of streamed when the config asks
                // for it.
                if (mIsPersistent && mAdsConfig.mSkipMissedPrimePreRollAds.getValue().booleanValue()) {
                    return false;
                }
                mSelectedMediaFile = findBestMediaFile(mCreativeLinear.getMediaFiles());
                if (mSelectedMediaFile == null) {
                    throw new AdException("No playable media file found.");
                }
                finalPrepareUri = mSelectedMediaFile.mInnerMediaFile.mUri.toString();
                mMediaUri = mSelectedMediaFile.mInnerMediaFile.mUri;
                DLog.logf("Ad cache miss %s", finalPrepareUri);
            } else {
                // Proxy hit: the local URI is played and mSelectedMediaFile keeps preload's
                // choice, which the spec below depends on.
                finalPrepareUri = lookedUpUri.toString();
                mAdClipCacheStatus = CacheStatus.FULLY_CACHED;
                DLog.logf("Ad cache hit %s", finalPrepareUri);
            }
        }

        VideoResolution videoResolution = new VideoResolution(
                mSelectedMediaFile.getWidth(),
                mSelectedMediaFile.getHeight(),
                -1.0);

        VideoAttributes.Builder videoAttributesBuilder = VideoAttributes.newBuilder();
        Preconditions.checkNotNull(videoResolution, "resolution");
        videoAttributesBuilder.mResolution = videoResolution;

        // Bitrate is set only when the file declares one; an image with no bitrate leaves it
        // unset.
        Integer maybeKiloBits = mSelectedMediaFile.mInnerMediaFile.mBitrate;
        if (maybeKiloBits != null) {
            DataRate bitrate = new DataRate(maybeKiloBits, DataUnit.KILOBITS);
            Preconditions.checkNotNull(bitrate, "bitrate");
            videoAttributesBuilder.mBitrate = bitrate;
        }

        VideoAttributes videoAttributes = videoAttributesBuilder.build();
        VideoSpecification.Builder videoSpecificationBuilder = VideoSpecification.newBuilder();
        videoSpecificationBuilder.mAttributes = videoAttributes;

        videoSpecificationBuilder.mAudioFormat = AudioFormat.STEREO;

        videoSpecificationBuilder.mMediaQuality = MediaQuality.HIGHEST;

        videoSpecificationBuilder.mMimeType = mSelectedMediaFile.mInnerMediaFile.mMimeType;


        videoSpecificationBuilder.mStartTime = TimeSpan.ZERO; //ad clips are played from the ~beginning, so 0 is fine

        videoSpecificationBuilder.mDuration = getDuration();

        videoSpecificationBuilder.mUrl = finalPrepareUri;
        // The tag is "AD:" followed by the ad id; the identifier is the preload cache identifier,
        // null when nothing was preloaded or after a miss.
        videoSpecificationBuilder.mReportingTag = "AD:" + mAdInfo.getAdId();
        videoSpecificationBuilder.mAdIdentifier = mPreloadedUri != null ? mPreloadedUri.mIdentifier : null;
        VideoSpecification fullyFormedVideoSpec = videoSpecificationBuilder.build();
        // Registered under the playback URL; releasePresentation removes the entry by reading the
        // same URL back from the spec.
        mUserWatchSessionIdManager.set(finalPrepareUri, titleId);

        VideoPresentationFactory factory = mPresentationFactory;

        VideoOptions videoPresentationOptions = VideoOptions.newBuilder()
                .setSessionContext(ImmutableMap.<String, String>of()).build();

        // An empty session context is passed; a null presentation becomes an AdException.
        VideoPresentation createdPresentation = factory.newVideoPresentation(
                fullyFormedVideoSpec, null, videoPresentationOptions);
        if (createdPresentation == null) {
            throw new AdException("Failed creating video presentation.");
        }
        mPresentation = createdPresentation;
        // The state listener is attached only when the presentation has a player.
        if (mPresentation.getPlayer() != null) {
            mPresentation.getPlayer().addListener(mAdStateChangeListener);
        }
        return true;
    }

    /**
     * Runs in order: an empty list reports errors and throws IllegalStateException; no supported
     * MIME type reports errors and throws AdException; a cached file is preferred; otherwise
     * bandwidth decides. Returns null when nothing is playable, which createPresentation turns
     * into an AdException.
     */
    public final MediaFile findBestMediaFile(@Nonnull final List<MediaFile> mediaFiles) throws AdException {
        AdInfoErrorCode adInfoErrorCode;
        if (mediaFiles.isEmpty()) {
            AdErrorReporter sender = mAdErrorSender;
            TimeSpan startTime = TimeSpan.ZERO;
            AdInfo adInfo = mAdInfo;
            adInfoErrorCode = AdInfoErrorCode.GENERAL_LINEAR_ERROR;
            sender.sendError(adInfo, adInfoErrorCode);
            QOSCommunicationService qOSCommunicationService = mQOSCommunicationService;
            RetriablePlaybackErrorEvent retriablePlaybackErrorEvent = new RetriablePlaybackErrorEvent(
                    startTime,
                    new ContentException(ContentException.ContentError.FILE_MISSING, "No media files found", null, null));
            qOSCommunicationService.getEventTransport().postEvent(retriablePlaybackErrorEvent);
            // The list is known to be empty here, so this check throws IllegalStateException once
            // the error and QOS event have been sent.
            Preconditions.checkState(!mediaFiles.isEmpty(), "No media files found");
        }

        final List<MediaFile> validMediaFiles = findValidMediaFiles(mediaFiles);
        if (validMediaFiles.isEmpty()) {
            AdErrorReporter sender = mAdErrorSender;
            TimeSpan startTime = TimeSpan.ZERO;
            AdInfo adInfo = mAdInfo;
            adInfoErrorCode = AdInfoErrorCode.MEDIA_FILE_NOT_SUPPORTED;
            sender.sendError(adInfo, adInfoErrorCode);
            QOSCommunicationService qOSCommunicationService = mQOSCommunicationService;
            RetriablePlaybackErrorEvent retriablePlaybackErrorEvent = new RetriablePlaybackErrorEvent(
                    startTime,
                    new ContentException(ContentException.ContentError.FILE_MISSING, "No appropriate media files present.", null, null));
            qOSCommunicationService.getEventTransport().postEvent(retriablePlaybackErrorEvent);
            throw new AdException("No appropriate media files present.");
        }

        // V2 cache: among supported files with more than 0 percent cached, the highest percentage
        // wins and its status becomes the clip's cache status; sorting ascending and taking the
        // last entry picks that maximum.
        if (mIsAndroidVideoPlayerV2CacheEnabled) {
            final List<CachedMediaFile> cachedMediaFiles = new ArrayList<>();
            for (final MediaFile file : validMediaFiles) {
                final EnhancedURI enhancedUri = getEnhancedUri(file, this.getUniqueIdForAd(),
                        this.getAdServer(), mAdsConfig.isAdIdBasedCachingEnabled());
                final CacheStatus cacheStatus = mAndroidVideoPlayerV2Cache.getCacheStatus(enhancedUri);
                if (cacheStatus.getPercentCached() > 0) {
                    cachedMediaFiles.add(new CachedMediaFile(file, cacheStatus));
                }
            }

            if (cachedMediaFiles.size() > 0) {
                Collections.sort(cachedMediaFiles, Comparator.comparingDouble(cachedMediaFile -> cachedMediaFile.mCacheStatus.getPercentCached()));

                final CachedMediaFile mediaFile = cachedMediaFiles.get(cachedMediaFiles.size() - 1);
                this.mAdClipCacheStatus = mediaFile.mCacheStatus;
                return mediaFile.mMediaFile;
            }
        } else {
            // Proxy mode: the first file in MIME priority order whose URI the proxy holds is
            // returned, without changing mAdClipCacheStatus.
            for (final MediaFile file : validMediaFiles) {
                final EnhancedURI enhancedUri = getEnhancedUri(file, getUniqueIdForAd(),
                        getAdServer(), mAdsConfig.isAdIdBasedCachingEnabled());
                if (mUriProxy.contains(enhancedUri)) {
                    return file;
                }
            }
        }

        // Example: playable mp4s at 800, 400 and 1500 kbps, average bandwidth 2,000,000 and
        // padding 0.2 give a limit of 1,600,000; 800 becomes lowest (it equals itself), 400
        // replaces it, and 1500 fails the lowest test, fits, and is at least the initial 800, so
        // 1500 is returned.
        final AdClipMediaFileChooser chooser = mMediaFileChooser;
        Preconditions.checkState(!validMediaFiles.isEmpty(), "List of media files to choose from is empty.");
        // Lowest bitrate playable file (or image without bitrate), used when nothing fits the bandwidth
        MediaFile lowestBitrateFile = validMediaFiles.get(0);
        // Highest bitrate playable file that fits the average bandwidth minus padding
        MediaFile bestFittingFile = validMediaFiles.get(0);
        boolean foundFittingFile = false;
        boolean foundLowestFile = false;
        for (final MediaFile file : validMediaFiles) {
            final VastMediaFile innerMediaFile = file.mInnerMediaFile;
            // An image with no bitrate always counts as a lowest candidate; a file taken as lowest
            // is never considered for the fitting choice.
            if ((innerMediaFile.mBitrate == null && MimeTypes.isImageType(innerMediaFile.mMimeType))
                    || (chooser.isPlayable(file)
                    && file.mInnerMediaFile.mBitrate.intValue() <= lowestBitrateFile.mInnerMediaFile.mBitrate.intValue())) {
                foundLowestFile = true;
                lowestBitrateFile = file;
                continue;
            }
            if (chooser.isPlayable(file)) {
                final long bitrateInBits = DataUnit.KILOBITS.toBits(file.mInnerMediaFile.mBitrate.intValue());
                final float averageBandwidth = chooser.mDownloadService.getBandwidthStatistics().getAverage();
                // The file must fit under the average bandwidth less the padding share and must
                // not be below the current best bitrate.
                if (bitrateInBits <= averageBandwidth - chooser.mAdQualityConfig.getBitratePaddingPercentage() * averageBandwidth
                        && file.mInnerMediaFile.mBitrate.intValue() >= bestFittingFile.mInnerMediaFile.mBitrate.intValue()) {
                    foundFittingFile = true;
                    bestFittingFile = file;
                }
            }
        }
        if (foundFittingFile) {
            return bestFittingFile;
        }
        if (foundLowestFile) {
            return lowestBitrateFile;
        }
        // Reached only when no file was playable and no bitrate-less image was present.
        return null;
    }

    /**
     * Returns a new list, leaving the input unchanged: unsupported MIME types are removed and the
     * rest sorted by their index in SUPPORTED_MIME_TYPES; Collections.sort is stable, so files of
     * one type keep their original order.
     */
    public final List<MediaFile> findValidMediaFiles(final List<MediaFile> mediaFiles) {
        final List<MediaFile> validMediaFiles = Lists.newArrayList(mediaFiles);

        final Iterator<MediaFile> iter = validMediaFiles.iterator();
        while (iter.hasNext()) {
            final MediaFile mediaFile = iter.next();
            if (!SUPPORTED_MIME_TYPES.contains(mediaFile.mInnerMediaFile.mMimeType)) {
                iter.remove();
            }
        }

        Collections.sort(validMediaFiles, new Comparator<MediaFile>() {
            @Override
            public int compare(final MediaFile mediaFile1, final MediaFile mediaFile2) {
                final int mediaFile1Priority = SUPPORTED_MIME_TYPES.indexOf(mediaFile1.mInnerMediaFile.mMimeType);
                final int mediaFile2Priority = SUPPORTED_MIME_TYPES.indexOf(mediaFile2.mInnerMediaFile.mMimeType);
                return Integer.compare(mediaFile1Priority, mediaFile2Priority);
            }
        });

        return validMediaFiles;
    }

    /**
     * The identifier is "adServer-uniqueId", for example "srv-c1", only when both parts are
     * non-empty and enable is true; otherwise it is null and only the URI identifies the cache
     * entry.
     */
    public static EnhancedURI getEnhancedUri(@Nonnull final MediaFile mediaFile,
                                             @Nullable final String uniqueIdForAd,
                                             @Nullable final String adServer,
                                             final boolean enable) {
        String enhancedURIIdentifier = null;
        if (!Strings.isNullOrEmpty(uniqueIdForAd) && !Strings.isNullOrEmpty(adServer) && enable) {
            enhancedURIIdentifier = new StringBuilder(adServer).append("-").append(uniqueIdForAd).toString();
        }
        return new EnhancedURI(mediaFile.mInnerMediaFile.mUri, enhancedURIIdentifier);
    }

    /**
     * Must follow a successful createPresentation, since it dereferences mPresentation; terminates
     * playback, detaches listeners and drops the session-id entry keyed by the spec URL.
     */
    public void releasePresentation() {
        mPresentation.terminate(false);
        mPresentation.getPlayer().clearAllListeners();
        final String titleId = mPresentation.getSpecification().mUrl;
        Preconditions.checkNotNull(titleId, "titleId");
        // The manager's own mutex guards its map, so removal uses the same lock.
        synchronized (mUserWatchSessionIdManager.mMutex) {
            mUserWatchSessionIdManager.mTitleIdToUserWatchSessionIdMap.remove(titleId);
        }
        mPresentation = null;
    }

    @Override
    public void preload(@Nonnull final TimeSpan timeSpan,
                        final boolean isPersistent,
                        @Nonnull final String offerType) {
        // Runs at most once until createPresentation clears mPreloadedUri after a miss.
        if (mPreloadedUri != null) {
            return;
        }

        final List<MediaFile> mediaFiles = findValidMediaFiles(mCreativeLinear.getMediaFiles());
        if (mediaFiles.isEmpty()) {
            DLog.warnf("Ad pre-loading failed. Could not find any valid MediaFiles for: %s", mAdInfo.getAdId());
            return;
        }

        Preconditions.checkState(!mediaFiles.isEmpty(), "List of media files to choose from is empty.");
        Collections.sort(mediaFiles, MediaFile.COMPARE_BY_BITRATE);
        // First playable file reaching the cache bitrate, otherwise the last playable one
        MediaFile fileForCaching = null;
        // The first playable file whose bitrate reaches mCacheBitrateKbps wins, otherwise the last
        // playable one; with files ordered 400, 800, 1500 and a threshold of 700, 800 is cached,
        // and with a threshold of 2000, 1500 is.
        for (final MediaFile mediaFile : mediaFiles) {
            if (mMediaFileChooser.isPlayable(mediaFile)) {
                fileForCaching = mediaFile;
                if (mediaFile.mInnerMediaFile.mBitrate.intValue() >= mCacheBitrateKbps) {
                    break;
                }
            }
        }
        mSelectedMediaFile = fileForCaching;
        if (mSelectedMediaFile == null) {
            DLog.warnf("Ad pre-loading failed. Could not find a suitable MediaFile for: %s", mAdInfo.getAdId());
            return;
        }

        final Duration duration = mCreativeLinear.mDuration;
        final String mimeType = mSelectedMediaFile.mInnerMediaFile.mMimeType;
        int estimatedSize = 0;
        // Images: height times width times 4, divided by 20, so 1920 by 1080 gives 414,720. Video:
        // kbps times whole seconds of duration, converted from kilobits to bytes, so 1500 kbps for
        // 30,500 ms uses 30 s and 45,000 kilobits.
        if (MimeTypes.isImageType(mimeType)) {
            estimatedSize = mSelectedMediaFile.getHeight() * mSelectedMediaFile.getWidth() * 4 / 20;
        } else if (MimeTypes.isVideoType(mimeType)) {
            estimatedSize = (int) DataUnit.KILOBITS.toBytes(mSelectedMediaFile.mInnerMediaFile.mBitrate * (int) TimeUnit.MILLISECONDS.toSeconds(duration.mMilliseconds));
        }

        // Set before caching starts, so even when the cache is not initialized, later preload
        // calls return early.
        mPreloadedUri = getEnhancedUri(mSelectedMediaFile, getUniqueIdForAd(),
                getAdServer(), mAdsConfig.isAdIdBasedCachingEnabled());
        DLog.logf("Ad cache pre-loading URI %s identifier %s, persistence %s", mPreloadedUri.mURI, mPreloadedUri.mIdentifier, Boolean.toString(isPersistent));
        mEstimatedSize = estimatedSize;
        mIsPersistent = isPersistent;

        if (mIsAndroidVideoPlayerV2CacheEnabled) {
            final AndroidVideoPlayerV2Cache cache = mAndroidVideoPlayerV2Cache;
            final EnhancedURI preloadedUri = mPreloadedUri;
            // The cache object is the lock; it is held only while the background job is queued,
            // not while data downloads.
            synchronized (cache) {
                Preconditions.checkNotNull(preloadedUri, "enhancedURI");
                // Returning here leaves mPreloadedUri, mEstimatedSize and mIsPersistent already
                // set.
                if (!cache.mIsInitialized) {
                    DLog.warnf("AndroidVideoPlayerV2Cache cannot call cache() before initialize, returning early");
                    return;
                }
                DLog.logf("AndroidVideoPlayerV2Cache caching uri: %s", preloadedUri);
                // The cache key is the enhanced identifier when the cache is configured for it,
                // otherwise the URI string, and must match how the player looks entries up.
                final DataSpec dataSpec = new DataSpec(Uri.parse(preloadedUri.mURI.toString()), 0L, 0L, -1L,
                        cache.mUseEnhancedUriAsCacheKey ? preloadedUri.mIdentifier : preloadedUri.mURI.toString(), 0);
                final Context context = cache.mContext;
                final String userAgent = Util.getUserAgent(context, "AmazonVideo");
                final HttpDataSource.BaseFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null);
                final DefaultDataSource dataSource = new DefaultDataSource(context.getApplicationContext(),
                        httpDataSourceFactory.createDataSource());
                final AndroidVideoPlayerV2Cache.CachingCounters counters = new AndroidVideoPlayerV2Cache.CachingCounters();
                cache.mExecutor.execute(() -> cache.cacheInBackground(dataSpec, dataSource, counters, preloadedUri, offerType));
            }
        } else {
            final AdUriProxy adUriProxy = mUriProxy;
            final EnhancedURI enhancedURI = mPreloadedUri;
            Objects.requireNonNull(adUriProxy);
            // A zero time span gets PRIMARY priority, any other AUXILIARY_REQUIRED.
            final PriorityTier priorityTier = timeSpan.isZero() ? PriorityTier.PRIMARY : PriorityTier.AUXILIARY_REQUIRED;
            // The persistent proxy is used only when prime pre-roll caching is enabled and the
            // preload is persistent; all other preloads go to the session proxy.
            if (adUriProxy.mConfig.getPrimePreRollCacheEnabled() && isPersistent) {
                adUriProxy.mPersistentUriProxy.load(enhancedURI, timeSpan.mTimeNanoSeconds, estimatedSize, isPersistent, priorityTier, adUriProxy.new AdUriProxyDownloadListener(offerType));
            } else {
                adUriProxy.mSessionUriProxy.load(enhancedURI, timeSpan.mTimeNanoSeconds, estimatedSize, isPersistent, priorityTier, adUriProxy.new AdUriProxyDownloadListener(offerType));
            }
        }
    }

    @Override
    public void preloadCreative(@Nonnull final AdClipSimidCreativeJSHandler creativeJSHandler) {
        if (mAdClipSimidPlayer != null) {
            mAdClipSimidPlayer.preloadCreative(creativeJSHandler);
        }
    }

    /**
     * All tasks are timed on the primary player, not the ad player: impression, creativeView and
     * start at the clip start, complete at start plus duration, and each creative beacon at start
     * plus its offset.
     */
    @Override
    public void scheduleTimelineEventsWithPrimaryPlayer(@Nonnull final TimelineMonitor timelineMonitor,
                                                        @Nonnull final VideoPlayer primaryPlayer,
                                                        @Nonnull final PlaybackEventReporter playbackEventReporter,
                                                        @Nonnull final String offerType) {
        Preconditions.checkNotNull(timelineMonitor, "TimelineMonitor");
        Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        Preconditions.checkNotNull(primaryPlayer, "primaryPlayer");
        Preconditions.checkNotNull(offerType, "offerType");

        List<Beacon> beaconList = Lists.newArrayList(mCreativeLinear.getBeacons());

        // For example, a clip starting at 60,000 ms with a 30,000 ms duration completes at 90,000
        // ms.
        final long adClipPlayHeadPointInMillis = mAdClipStartTime.getTotalMilliseconds();
        final long adClipCompletionPointInMillis = adClipPlayHeadPointInMillis + mCreativeLinear.mDuration.mMilliseconds;

        final Runnable creativeViewRunnable = new Runnable() {

            private final long estimatedPrimaryPlayHeadPointInMillis = adClipPlayHeadPointInMillis;

            @Override
            public void run() {
                String consumptionId = null;
                ContentSession contentSession = primaryPlayer.getContentSession();
                if (contentSession != null) {
                    consumptionId = contentSession.getConsumptionId();
                }
                // Stored before sending so the sendEvent calls below and later send the same
                // consumption id.
                mConsumptionIdProvider._consumptionId = consumptionId;
                // The impression carries the scheduled clip start time, not the live playhead.
                AdManagerBasedAdClip.this.sendImpression(offerType, new Duration(this.estimatedPrimaryPlayHeadPointInMillis), consumptionId);
                AdManagerBasedAdClip.this.sendEvent(VastTrackingEventType.creativeView, offerType);
                AdManagerBasedAdClip.this.sendEvent(VastTrackingEventType.start, offerType);
            }
        };

        timelineMonitor.scheduleTask(
                primaryPlayer,
                new TimelineMonitoringTask(creativeViewRunnable, TimeSpan.fromMilliseconds(adClipPlayHeadPointInMillis), true, true,
                        mStrictModeTrustIntervalForBeaconReportingInMillis));

        final Runnable videoCompleteEventRunnable = new Runnable() {
            @Override
            public void run() {
                AdManagerBasedAdClip.this.sendCompleteEvent(offerType);
            }
        };

        timelineMonitor.scheduleTask(
                primaryPlayer,
                new TimelineMonitoringTask(videoCompleteEventRunnable, TimeSpan.fromMilliseconds(adClipCompletionPointInMillis), true, true,
                        mStrictModeTrustIntervalForBeaconReportingInMillis));

        for (final Beacon beacon : beaconList) {
            // The beacon's offset is resolved against the creative duration; an offset resolving
            // to 15,000 ms in the example above fires at 75,000 ms.
            final long beaconOffsetInMillis = beacon.getOffset().getDuration(mCreativeLinear.mDuration.mMilliseconds).mMilliseconds;
            final Runnable beaconRunnable = new Runnable() {
                @Override
                public void run() {
                    // sendBeacon records the event and queues a PrimaryPlayerBeaconRunnable, so
                    // the send runs on the executor.
                    sendBeacon(beacon, primaryPlayer, playbackEventReporter);
                }
            };

            long estimatedPrimaryPlayHeadPointInMillis = adClipPlayHeadPointInMillis + beaconOffsetInMillis;
            timelineMonitor.scheduleTask(
                    primaryPlayer,
                    new TimelineMonitoringTask(beaconRunnable, TimeSpan.fromMilliseconds(estimatedPrimaryPlayHeadPointInMillis),
                            true, true, mStrictModeTrustIntervalForBeaconReportingInMillis));
        }
    }

    @Override
    public String getAdId() {
        return mAdInfo != null ? mAdInfo.getAdId() : null;
    }

    @Override
    public CacheStatus getCacheStatus() {
        // V2 mode asks the player cache about the preloaded URI; proxy mode reports only
        // FULLY_CACHED or UNCACHED.
        if (mIsAndroidVideoPlayerV2CacheEnabled) {
            return mAndroidVideoPlayerV2Cache.getCacheStatus(mPreloadedUri);
        } else {
            return mUriProxy.contains(mPreloadedUri) ? CacheStatus.FULLY_CACHED : CacheStatus.UNCACHED;
        }
    }

    @Override
    public String getContentType() {
        return mCreativeLinear.mContentType;
    }

    @Override
    @Nonnull
    public TimeSpan getDuration() {
        return TimeSpan.fromMilliseconds(mCreativeLinear.mDuration.mMilliseconds);
    }

    @Override
    public List<Extension> getExtensions() {
        return mExtensions;
    }

    /**
     * Precedence: parent skip info, then the config override, then the creative's own; the
     * creative must already be set.
     */
    @Override
    public AdSkipInfo getAdSkipInfo() {
        Preconditions.checkNotNull(mCreativeLinear, "getAdSkipInfo should be called after clip is initialized");
        if (mParentSkipInfo != null) {
            return mParentSkipInfo;
        }
        // With clip skip enabled in config, a new AdSkipInfo(false, 0, 0) replaces the creative's
        // own.
        if (mAdsConfig.mEnableAdClipSkip.getValue().booleanValue()) {
            return new AdSkipInfo(false, 0, 0);
        }
        return mCreativeLinear.mAdSkipInfo;
    }

    @Override
    public String getAdSystem() {
        return mAdInfo == null ? null : mAdInfo.getAdServer();
    }

    public String getAdServer() {
        return mAdInfo != null ? mAdInfo.getAdServer() : null;
    }

    @Override
    public String getInfoUrl() {
        final URI clickThrough = mCreativeLinear.mClickThrough;
        return clickThrough != null ? clickThrough.toString() : null;
    }

    @Override
    public VideoPlayer getPlayer() {
        return mPresentation != null ? mPresentation.getPlayer() : null;
    }

    public void sendCompleteEvent(@Nonnull final String offerType) {
        // SIMID hears that media ended before the VAST complete event is queued.
        if (mAdClipSimidPlayer != null) {
            mAdClipSimidPlayer.postMediaEnded();
        }
        sendEvent(VastTrackingEventType.complete, offerType);
    }

    /**
     * Reports the code to the ad error sender, posts a retriable QOS error with the mapped content
     * error, and tells SIMID of a fatal error.
     */
    public void sendError(@Nonnull final AdInfoErrorCode adInfoErrorCode) {
        mAdErrorSender.sendError(mAdInfo, adInfoErrorCode);
        QOSCommunicationService qOSCommunicationService = mQOSCommunicationService;
        RetriablePlaybackErrorEvent retriablePlaybackErrorEvent = new
                RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                new ContentException(convertAdInfoErrorToContentError(adInfoErrorCode),
                        String.format(Locale.US, "AdInfoErrorCode: %s", adInfoErrorCode), null, null));
        qOSCommunicationService.getEventTransport().postEvent(retriablePlaybackErrorEvent);

        if (mAdClipSimidPlayer != null) {
            mAdClipSimidPlayer.fatalError(adInfoErrorCode);
        }
    }

    public void sendSkipClipEvent(@Nonnull final String offerType) {
        sendEvent(VastTrackingEventType.skip, offerType);

        // For example "AdPlayHead: 12000, AdClipDuration: 30000"; the playhead is 0 when there is
        // no presentation.
        final String adSkipNote = String.format(Locale.US, "AdPlayHead: %d, AdClipDuration: %d",
                this.getPlayHead().mMilliseconds, this.getDuration().getTotalMilliseconds());
        DLog.logf("Sending Ad QOS event(%s) for subEvent(%s) : %s", "AdEvent", "AdClipSkipped", adSkipNote);
        mExecutor.execute(new SkipClipMetricRunnable(this, adSkipNote));
    }

    @Override
    public String toString() {
        return "AdClip { Id: " + getAdId() + ", StartTime: " + mAdClipStartTime + ", Duration: " + getDuration();
    }

    /**
     * The event type is recorded and logged on the calling thread; the network send and its timing
     * metric run on the executor, where a failure marks the status "Failure" and sends a
     * beacon-error QOS metric instead of throwing.
     */
    public final void sendEvent(@Nonnull final VastTrackingEventType eventType, @Nonnull final String offerType) {
        DLog.logf("Sending VAST event(%s) for ad(%s)", eventType, mAdInfo.getAdId());

        mBeaconList.add(eventType);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Stopwatch stopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
                final long beaconTimerStartMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
                String status;
                try {
                    // The playhead and consumption id are read when the runnable runs, not when
                    // the event was queued.
                    mCreativeLinear.sendEvent(eventType, getPlayHead(), mMediaUri, mConsumptionIdProvider._consumptionId);
                    status = "Success";
                } catch (AdNetworkException e) {
                    DLog.exceptionf(e, "Failure to send VAST beacon of type(%s) for ad(%s)", eventType, mAdInfo.getAdId());
                    sendImpressionFailureQos("AdEvent", "AdBeaconError", e.getMessage(), mReporter);
                    status = "Failure";
                }
                stopwatch.stop();
                final long beaconTimerEndMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
                generateBeaconMetric(offerType, eventType, beaconTimerStartMs, beaconTimerEndMs, status);
            }
        });
    }

    /**
     * Works like sendEvent but sends the ad's impression with the given playhead and consumption
     * id, and reports the impression timing metric.
     */
    public final void sendImpression(@Nonnull final String offerType,
                                     @Nonnull final Duration playHeadTime,
                                     @Nullable final String cid) {
        Preconditions.checkNotNull(offerType, "offerType");
        Preconditions.checkNotNull(playHeadTime, "duration");

        DLog.logf("Sending VAST event(impression) for ad(%s)", mAdInfo.getAdId());

        mBeaconList.add(VastTrackingEventType.impression);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Stopwatch stopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
                final long impressionTimerStartMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
                String status;
                try {
                    mAdInfo.sendImpression(playHeadTime, mMediaUri, cid);
                    status = "Success";
                } catch (AdNetworkException e) {
                    DLog.exceptionf(e, "Failure to send impression for %s", mAdInfo.getAdId());
                    sendImpressionFailureQos("AdEvent", "AdBeaconError", e.getMessage(), mReporter);
                    status = "Failure";
                }
                stopwatch.stop();
                final long impressionTimerEndMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
                generateImpressionMetric(offerType, impressionTimerStartMs, impressionTimerEndMs, status);
            }
        });
    }

    /**
     * Queued on the executor; nothing is reported when the reporter is null.
     */
    public final void sendImpressionFailureQos(@Nonnull final String eventType, @Nonnull final String subEventType,
                                               @Nullable final String note, @Nullable final PlaybackEventReporter reporter) {
        DLog.logf("Sending Ad QOS event (%s) for subEvent (%s)", eventType, subEventType);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (reporter != null)
                    reporter.reportMetric(eventType, subEventType, null, note, null);
            }
        });
    }

    /**
     * Unlike sendEvent, the send time comes from the primary player via
     * PrimaryPlayerBeaconRunnable.
     */
    private void sendBeacon(final Beacon beacon, final VideoPlayer primaryPlayer, final PlaybackEventReporter playbackEventReporter ) {
        Preconditions.checkNotNull(beacon, "beacon");
        Preconditions.checkNotNull(primaryPlayer, "primaryPlayer");
        Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");

        DLog.logf("Sending VAST event(%s) for ad(%s)", beacon.mVastEvent.mEventType, mAdInfo.getAdId());

        mBeaconList.add(beacon.mVastEvent.mEventType);

        mExecutor.execute(new PrimaryPlayerBeaconRunnable(this, primaryPlayer, beacon, playbackEventReporter));
    }

    /**
     * Maps by declaration position: ordinals 0 to 2 give MALFORMED_MANIFEST, 8 and 13
     * NETWORK_ERROR, 12 FILE_MISSING, and all others UNKNOWN_ERROR; reordering AdInfoErrorCode
     * changes this mapping.
     */
    @Nonnull
    public static ContentException.ContentError convertAdInfoErrorToContentError(final AdInfoErrorCode adInfoErrorCode) {
        switch (adInfoErrorCode.ordinal()) {
            case 0:
            case 1:
            case 2:
                return ContentException.ContentError.MALFORMED_MANIFEST;
            case 8:
            case 13:
                return ContentException.ContentError.NETWORK_ERROR;
            case 12:
                return ContentException.ContentError.FILE_MISSING;
            default:
                return ContentException.ContentError.UNKNOWN_ERROR;
        }
    }

    public final double convertMsToSec(final long timeInMs) {
        // For example 1500 ms gives 1.5 s.
        return ((double) timeInMs) / 1000.0;
    }

    private void generateBeaconMetric(@Nonnull final String offerType,
                                      @Nonnull final VastTrackingEventType eventType,
                                      final long beaconTimerStartMs,
                                      final long beaconTimerEndMs,
                                      @Nonnull final String status) {
        // With event type start and status Success this yields "offerType-start-Success" and
        // "offerType-Success" as the metric's detailed and basic names.
        final String reportEvent = String.format(Locale.US, "%s-%s-%s",
                offerType, eventType.toString(), status);
        final String reportBasicEvent = String.format(Locale.US, "%s-%s",
                offerType, status);
        final ImmutableList<String> trackingEventMetricInfo =
                ImmutableList.of(("Metric"), offerType, eventType.toString(), status, reportEvent, reportBasicEvent);
        Profiler.reportTimerMetric(new SimpleTimerMetric("TrackingAdEvent", trackingEventMetricInfo,
                beaconTimerStartMs, beaconTimerEndMs));
    }

    private void generateImpressionMetric(@Nonnull final String offerType, final long impressionTimerStartMs,
                                          final long impressionTimerEndMs, @Nonnull final String status) {
        // Same as the beacon metric but without the event type, since impressions have only one
        // kind.
        final String reportBasicEvent = String.format(Locale.US, "%s-%s",
                offerType, status);
        final ImmutableList<String> trackingImpressionMetricInfo =
                ImmutableList.of(("Metric"), offerType, status, reportBasicEvent);
        Profiler.reportTimerMetric(new SimpleTimerMetric("TrackingAdImpression", trackingImpressionMetricInfo,
                impressionTimerStartMs, impressionTimerEndMs));
    }

    public final Duration getPlayHead() {
        VideoPlayer videoPlayer = getPlayer();
        // Returns 0 when there is no presentation or player yet.
        return videoPlayer != null ? new Duration(videoPlayer.getCurrentPosition()) : new Duration(0);
    }

    public final void reportQuartilesInfoToQos(@Nonnull final Beacon beacon,
                                               @Nullable final PlaybackEventReporter reporter,
                                               @Nullable final VideoPlayer videoPlayer) {
        final AloysiusDiagnosticsReporter aloysiusReporter = AloysiusUtil.getAloysiusDiagnosticsReporter(videoPlayer);
        // Both times are -1 when no player is given.
        long relativeTime = videoPlayer == null ? -1 : videoPlayer.getCurrentPosition();
        long absoluteTime = videoPlayer == null ? -1 : videoPlayer.getCurrentAbsolutePosition();

        // The note lists the beacon URI, ad id and relative and absolute times as label/value
        // pairs; the QOS metric and the Aloysius diagnostic are each sent only when their reporter
        // exists.
        final String note = String.format(Locale.US, "%s %s %s %s %s %s %s %s",
                "Beacon URI:", beacon.mVastEvent.mUri, "AdClip:", mAdInfo.getAdId(), "RelativeTime:", relativeTime, "AbsoluteTime:", absoluteTime);
        if (reporter != null) {
            final MetricsBuilder metricsBuilder = new MetricsBuilder();
            metricsBuilder.eventType = "AdEvent";
            metricsBuilder.eventSubtype = beacon.mVastEvent.mEventType.toString();
            metricsBuilder.note = note;
            reporter.reportMetric(metricsBuilder);
        }

        if (aloysiusReporter != null) {
            aloysiusReporter.handleDiagnosticsEvent(new AloysiusDiagnosticEvent("AdTrackingBeaconSent", note,
                    AloysiusDiagnosticsState.Discrete));
        }
    }

    /**
     * The creative id is preferred and the ad id used when it is empty; this feeds the cache
     * identifier in getEnhancedUri.
     */
    public final String getUniqueIdForAd() {
        String uniqueIdForAd;
        if (!Strings.isNullOrEmpty(mCreativeLinear.mCreativeId)) {
            uniqueIdForAd = mCreativeLinear.mCreativeId;
        } else {
            uniqueIdForAd = getAdId();
        }
        return uniqueIdForAd;
    }
}
