/*
 * Builds an ad plan for a title from a cuepoint playlist whose manifest is a Base64-encoded VMAP
 * document. newAdPlan picks the playlist source: a prefetched playlist, prefetched playback
 * resources, or a fresh playback-resources request through getCuepointPlaylist. It then hands off
 * to prepareAdPlan, which decodes the manifest and parses it through processVmap. prepareAdPlan
 * builds a server-inserted or regular ad plan and adds each initialized break whose offset lies
 * within the allowed range. Decoding and parsing failures are posted as retriable playback errors
 * and rethrown as AdException. Timings are reported as timer metrics tagged with whether the
 * manifest was missing, empty or full.
 */
package com.amazon.avod.media.ads.internal;

import android.util.Base64;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.cuepoint.CuepointPlaylistMetadata;
import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.ads.api.AdManifest;
import com.amazon.avod.ads.api.AdParsingException;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.http.BoltHttpAdClient;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.ads.parser.parsers.VmapDocumentParser;
import com.amazon.avod.ads.parser.vmap.VmapDocument;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.config.AdQualityConfig;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.service.AdvertisingIdInformation;
import com.amazon.avod.media.service.GetPlaybackResourcesServiceClient;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.AdVastManifestDownloadedEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.prs.GetPlaybackResources;
import com.amazon.avod.prs.PlaybackResourcesResponseListener;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;

/**
 * A {@link AdPlanFactory} implementation based on the cuepoint playlist and its VMAP manifest.
 */
public class AdManagerBasedAdPlanFactory implements AdPlanFactory {
    /**
     * METRIC is always the first tag in every tag list built here; the three manifest status names
     * that follow serve as the second tag and as the metric name sent to the playback event
     * reporter.
     */
    static final String METRIC = "Metric";
    static final String EMPTY_ADS_MANIFEST = "EmptyManifest";
    static final String MISSING_ADS_MANIFEST = "MissingManifest";
    static final String FULL_ADS_MANIFEST = "FullManifest";
    /**
     * Group name passed to PlaybackEventReporter.reportMetric together with the manifest status at
     * the end of prepareAdPlan.
     */
    static final String AD_EVENT_GROUP = "AdEvent";
    /**
     * Timer name for acquiring the playlist; it is reported from processVmap using times measured
     * in newAdPlan, so it is only emitted when a manifest actually reaches parsing and parsing
     * succeeds.
     */
    static final String NETWORK_REQUEST = "GetAds-NetworkRequest";
    static final String METRIC_GET_ADS_PARSING = "GetAds-Parsing";
    static final String METRIC_GET_ADS_EXECUTION = "GetAds-Execution";
    /**
     * Drives every Stopwatch in this class, so all reported start and end times are milliseconds
     * elapsed on this ticker since that stopwatch started.
     */
    @Nonnull
    @VisibleForTesting
    public final Ticker mTicker;
    @Nonnull
    public final AdManagerBasedFactory mAdManagerBasedFactory;
    @Nonnull
    public final AdsConfig mAdsConfig;
    /**
     * Shared builder whose fields processVmap overwrites on every call before building
     * HttpParameters, so each parse uses the current AdsConfig values.
     */
    @Nonnull
    public final HttpParameters.Builder mHttpParamsBuilder;
    @Nonnull
    public final GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;
    /**
     * Only used when processVmap falls back to DefaultAdHttpClient; the Bolt client is built
     * without it.
     */
    @Nonnull
    public final PersistentAndroidCookieStore mCookieStore;
    @Nonnull
    public final QOSCommunicationService mQOSCommunicationService;

    /**
     * Creates new instance of a {@link AdManagerBasedAdPlanFactory}.
     * @param sharedContext The shared context for Media.
     * @param presentationFactory A presentation factory.
     * @param adUriProxy A uri proxy.
     * @param downloadService A download service.
     * @param playbackSupportEvaluator A playback support evaluator.
     * @param qosCommunicationService Communication service to transport events.
     * @param advertisingIdCollector Collector for the advertising id.
     * @param androidVideoPlayerV2Cache A video cache instance.
     * @param mediaEventQueue Queue for publishing media events.
     */
    public AdManagerBasedAdPlanFactory(@Nonnull final MediaSystemSharedContext sharedContext,
            @Nonnull final FirstMatchVideoPresentationFactory presentationFactory,
            @Nonnull final AdUriProxy adUriProxy,
            @Nonnull final DownloadService downloadService,
            @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
            @Nonnull final QOSCommunicationService qosCommunicationService,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final AndroidVideoPlayerV2Cache androidVideoPlayerV2Cache,
            @Nonnull final MediaEventQueue mediaEventQueue) {

        // Builds the AdManagerBasedFactory that later creates plans and breaks, wiring a media
        // file chooser that uses the process-wide AdQualityConfig, then stores the collaborators
        // that the request and parsing paths need.
        final ExecutorService executorService = sharedContext.getExecutorService();
        final AdsConfig factoryAdsConfig = AdsConfig.getInstance();
        final DeviceConfiguration deviceConfiguration = sharedContext.getDeviceConfiguration();
        final AdQualityConfig adQualityConfig;
        // Lazily create the shared ad quality config
        synchronized (AdQualityConfig.class) {
            // The null check and the assignment run under the class lock, so constructors racing
            // here create the instance at most once and all receive the same object.
            if (AdQualityConfig.INSTANCE == null) {
                AdQualityConfig.INSTANCE = new AdQualityConfig(deviceConfiguration);
            }
            adQualityConfig = AdQualityConfig.INSTANCE;
        }
        final AdManagerBasedFactory factory = new AdManagerBasedFactory(presentationFactory,
                executorService,
                adUriProxy,
                factoryAdsConfig,
                new AdClipMediaFileChooser(downloadService, adQualityConfig),
                qosCommunicationService,
                androidVideoPlayerV2Cache,
                mediaEventQueue);

        mAdManagerBasedFactory = Preconditions.checkNotNull(factory, "factory");
        mAdsConfig = Preconditions.checkNotNull(AdsConfig.getInstance(), "adsConfig");
        mHttpParamsBuilder = Preconditions.checkNotNull(new HttpParameters.Builder(), "httpParamsBuilder");
        mGetPlaybackResourcesServiceClient = Preconditions.checkNotNull(
                new GetPlaybackResourcesServiceClient(playbackSupportEvaluator, advertisingIdCollector, qosCommunicationService),
                "serviceClient");
        mCookieStore = Preconditions.checkNotNull(new PersistentAndroidCookieStore(), "cookieStore");
        mTicker = Preconditions.checkNotNull(Tickers.ANDROID_TICKER, "ticker");
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
    }

    /**
     * Requests only the CuepointPlaylist resource for streaming, immediate consumption, as trailer
     * or feature material. It returns the playlist optional when the response carries resources;
     * otherwise it converts the response error into a ContentException.
     */
    public final Optional<CuepointPlaylist> getCuepointPlaylist(final @Nonnull String titleId,
            final @Nonnull Map<String, String> sessionContext,
            final boolean isTrailer,
            final @Nonnull String cid,
            final @Nonnull RendererSchemeType rendererSchemeType,
            final @Nonnull String playbackToken) throws MediaException {

        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(sessionContext, "sessionContext");
        // Posts one AdVastManifestDownloadedEvent per HTTP outcome, carrying the request URL and
        // download statistics; the exception is null on success, which separates the two cases
        // downstream.
        PlaybackResourcesResponseListener<PlaybackResourcesWrapper> responseListener =
               new PlaybackResourcesResponseListener<PlaybackResourcesWrapper>(){
                @Override
                public void onHTTPFailure(Request<PlaybackResourcesWrapper> request, BoltException exception, DownloadStatistics downloadStatistics) {
                    mQOSCommunicationService.getEventTransport().postEvent(
                            new AdVastManifestDownloadedEvent(
                                    downloadStatistics, cid, String.valueOf(request.mUrl), exception)
                    );
                }

                @Override
                public void onHTTPSuccess(Request<PlaybackResourcesWrapper> request, Response<PlaybackResourcesWrapper> response, DownloadStatistics downloadStatistics) {
                    mQOSCommunicationService.getEventTransport().postEvent(
                            new AdVastManifestDownloadedEvent(
                                    downloadStatistics, cid, String.valueOf(request.mUrl), null)
                    );
                }
            };


        DLog.logf("AdManagerBasedAdPlanFactory: No cuepoint playlist record found in ContentCache for titleId: %s, So making a cuepoint playlist call", titleId);
        final GetPlaybackResourcesServiceClient serviceClient = mGetPlaybackResourcesServiceClient;
        final Resource cuepointPlaylistResource = Resource.CuepointPlaylist;
        final PlaybackResourcesWrapper playbackResourcesWrapper;
        try {
            // Frame-rate override is requested only when the service config enables it and the
            // renderer supports at least one of UHD, HDR or HD.
            final boolean isFrameRateOverrideSupported = serviceClient.mAVODServiceConfig.isVideoFrameRateOverrideEnabled()
                    && (serviceClient.mPlaybackSupportEvaluator.isUhdSupported(rendererSchemeType)
                    || serviceClient.mPlaybackSupportEvaluator.isHdrSupported(rendererSchemeType)
                    || serviceClient.mPlaybackSupportEvaluator.isHdSupported(rendererSchemeType));
            // Reuses the service client's advertising-id collector settings so this request
            // collects the id the same way the client's own calls do.
            final AdvertisingIdInformation advertisingIdInformation = new AdvertisingIdInformation(
                    serviceClient.mAdvertisingIdCollector,
                    serviceClient.mShouldAdvertisingIdCollectorUseStaleData,
                    serviceClient.mAdvertisingIdCollectorTimeoutInMillis,
                    true,
                    PlaybackResourceConfig.SingletonHolder.INSTANCE,
                    isFrameRateOverrideSupported,
                    playbackToken);
            final GetPlaybackResources getPlaybackResources = serviceClient.mGetPlaybackResources;
            final VideoMaterialType videoMaterialType = isTrailer ? VideoMaterialType.Trailer : VideoMaterialType.Feature;
            playbackResourcesWrapper = getPlaybackResources.get(titleId,
                    videoMaterialType,
                    ConsumptionType.Streaming,
                    ResourceUsage.ImmediateConsumption,
                    ImmutableSet.of(cuepointPlaylistResource),
                    advertisingIdInformation,
                    sessionContext,
                    responseListener);
        } catch (BoltException e) {
            // A remote service failure wrapped in the Bolt exception is mapped through the shared
            // streaming conversion; any other transport failure becomes a generic NETWORK_ERROR.
            final Throwable componentCause = e.getComponentCause();
            if (componentCause instanceof AVODRemoteException) {
                throw GetPlaybackResourcesServiceClient.toContentException((AVODRemoteException) componentCause,
                        com.amazon.avod.media.playback.support.ConsumptionType.Streaming);
            }
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, "Failed to get cuepoint playlist",
                    null, null);
        }
        // Three outcomes: resources present (return or throw the per-resource error), no resources
        // but a wrapper error (convert it), or neither (SERVICE_ERROR).
        final Optional<PlaybackResources> playbackResources = playbackResourcesWrapper.mPlaybackResources;
        if (playbackResources.isPresent()) {
            final Optional<CuepointPlaylist> cuepointPlaylist = playbackResources.get().mCuepointPlaylist;
            // When the playlist is missing and no error was recorded for the cuepoint resource,
            // the absent optional is returned, which prepareAdPlan treats as a missing manifest
            // rather than a failure.
            if (!cuepointPlaylist.isPresent()) {
                final Map<?, ?> errorsByResource = playbackResources.get().mErrorsByResource;
                if (errorsByResource.containsKey(cuepointPlaylistResource)) {
                    throw serviceClient.toContentException(com.amazon.avod.media.playback.support.ConsumptionType.Streaming,
                            (PRSException) errorsByResource.get(cuepointPlaylistResource));
                }
            }
            return cuepointPlaylist;
        }
        if (playbackResourcesWrapper.mError.isPresent()) {
            final PRSException prsException = playbackResourcesWrapper.mError.get();
            throw serviceClient.toContentException(com.amazon.avod.media.playback.support.ConsumptionType.Streaming,
                    prsException);
        }
        throw new ContentException(ContentException.ContentError.SERVICE_ERROR, "Failed to get CuepointPlaylist", null,
                null);
    }

    /**
     * Chooses where the cuepoint playlist and entitlement type come from, times that step, and
     * delegates to prepareAdPlan; the returned result pairs the plan with the playlist it was
     * built from.
     */
    @Override
    public AdPlanResult newAdPlan(
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final Map<String, String> sessionContext,
            final String prefetchedEntitlementType,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nonnull final String cid,
            @Nullable final PlaybackResources prefetchedResources,
            @Nullable final CuepointPlaylist prefetchedCuepointPlaylist,
            @Nonnull final RendererSchemeType rendererSchemeType) throws MediaException{
        Preconditions.checkNotNull(videoSpecification, "VideoSpecification");
        Preconditions.checkNotNull(sessionContext, "sessionContext");
        Preconditions.checkNotNull(playbackEventReporter, "eventReporter");
        Optional<CuepointPlaylist> optionalCuepointPlaylist;

        String entitlementType = prefetchedEntitlementType;
        // Times the whole plan creation; startTimeInMillis is read right after start and so is
        // close to zero, and prepareAdPlan stops this same stopwatch to obtain the total.
        Stopwatch stopwatch = Stopwatch.createStarted(mTicker);
        long startTimeInMillis = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        final String titleId = videoSpecification.mTitleId;
        final boolean isTrailer = videoSpecification.isTrailer();
        TimeSpan durationFromPlaybackResponse;
        // Prefers the first content URL's duration from prefetched resources, e.g. durationMillis
        // 5400000 gives a 90 minute span; this assumes the content URL list is non-empty when
        // audio/video URLs are present.
        if (prefetchedResources != null && prefetchedResources.mAudioVideoUrls.isPresent()) {
            durationFromPlaybackResponse = TimeSpan.fromMilliseconds(
                    prefetchedResources.mAudioVideoUrls.get().mContentUrls.get(0).durationMillis);
        } else {
            durationFromPlaybackResponse = videoSpecification.mDuration;
        }
        try {
            // Measures only playlist acquisition; when the playlist or resources were prefetched
            // no request is made and the span is near zero.
            Stopwatch networkRequestStopwatch = Stopwatch.createStarted(mTicker);
            long startTimeForNetworkRequstInMillis = networkRequestStopwatch.elapsed(TimeUnit.MILLISECONDS);

            // With server-side insertion only a prefetched playlist is used and no request is
            // made; if none was passed, the absent playlist leads to the missing-manifest path.
            if (mAdsConfig.isSSAIEnabled()) {
                if(prefetchedCuepointPlaylist != null) {
                    optionalCuepointPlaylist = Optional.of(prefetchedCuepointPlaylist);
                } else {
                    optionalCuepointPlaylist = Optional.absent();
                }
                entitlementType = prefetchedEntitlementType;
            } else {
                // Prefetched resources override the passed entitlement type, which becomes null
                // when the resources carry none; their playlist may itself be absent.
                if(prefetchedResources != null) {
                    EntitlementType fetchedEntitlementType = prefetchedResources.mEntitlementType.orNull();
                    entitlementType = fetchedEntitlementType != null ?  fetchedEntitlementType.strValue : null;
                    optionalCuepointPlaylist = prefetchedResources.mCuepointPlaylist;
                } else {
                    // A ContentException thrown by the request propagates unchanged, since only
                    // IllegalArgumentException is wrapped below.
                    optionalCuepointPlaylist = getCuepointPlaylist(
                            titleId, sessionContext, isTrailer, cid, rendererSchemeType, videoSpecification.mPlaybackToken);
                    entitlementType = prefetchedEntitlementType;
                }
            }
            networkRequestStopwatch.stop();
            long endTimeForNetworkRequestInMillis = networkRequestStopwatch.elapsed(TimeUnit.MILLISECONDS);

            return new AdPlanResult(prepareAdPlan(optionalCuepointPlaylist,
                    startTimeForNetworkRequstInMillis,
                    endTimeForNetworkRequestInMillis,
                    entitlementType,
                    durationFromPlaybackResponse,
                    playbackEventReporter,
                    startTimeInMillis,
                    stopwatch), optionalCuepointPlaylist);
        } catch (final IllegalArgumentException ex) {
            // An IllegalArgumentException is reported as a retriable playback error at time zero
            // and then rethrown wrapped as AdException, so the QoS event is posted before the
            // caller sees the failure.
            final AdException exception = new AdException(ex);
            mQOSCommunicationService.getEventTransport().postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, exception));
            throw exception;
        }
    }

    /**
     * Decodes and parses the manifest, builds the plan, then adds breaks in offset order. Plan
     * duration grows with each accepted break, so breaks are sorted first and initialized in that
     * order. Finally it reports the total time and the manifest status.
     */
    public final AdPlan prepareAdPlan(final Optional<CuepointPlaylist> optionalCuepointPlaylist,
            final long startTimeForNetworkRequestInMillis,
            final long endTimeForNetworkRequestInMillis,
            final @Nullable String entitlementType,
            final TimeSpan playbackResponseDuration,
            final @Nonnull PlaybackEventReporter playbackEventReporter,
            final long startTimeInMillis,
            final @Nonnull Stopwatch stopwatch) throws MediaException {
        final boolean shouldShowCountdownTimer;

        boolean isAdManifestMissing = false;
        final AdManifest adManifest;
        try {
            // A playlist whose encodedManifest is null or empty is handled the same way as an
            // absent playlist.
            if (optionalCuepointPlaylist.isPresent() && !Strings.isNullOrEmpty(optionalCuepointPlaylist.get().encodedManifest)) {
                // Android's Base64.decode throws IllegalArgumentException on malformed input,
                // which the catch below turns into an AdException; the decoded bytes are read as
                // UTF-8.
                byte[] vmapContentInByte = Base64.decode(optionalCuepointPlaylist.get().encodedManifest.getBytes(), Base64.DEFAULT);
                final String vmapContent = new String(vmapContentInByte,"UTF-8");
                Preconditions.checkNotNull(vmapContent, "vmapContent");
                // Dumps the whole decoded VMAP only when the config flag is set, since manifests
                // can be very large.
                if (mAdsConfig.mDumpVastManifestToLogs.getValue()) {
                    DLog.logHugeString("AdsManifest:", vmapContent);
                }
                adManifest = processVmap(vmapContent, startTimeForNetworkRequestInMillis, endTimeForNetworkRequestInMillis);
                final CuepointPlaylistMetadata additionalMetadata = optionalCuepointPlaylist.get().additionalMetadata;
                // The countdown timer is shown only when the playlist metadata exists and asks for
                // it.
                if (null != additionalMetadata) {
                    shouldShowCountdownTimer = additionalMetadata.showCountdownTimer;
                } else {
                    shouldShowCountdownTimer = false;
                }
            } else {
                // A missing manifest does not abort: an empty manifest is used and a
                // FAILED_TO_PARSE_MANIFEST error is posted as retriable, so the plan is built with
                // no breaks and reported as MissingManifest.
                isAdManifestMissing = true;
                shouldShowCountdownTimer = false;
                adManifest = new AdManifest(Collections.<AdBreakInfo>emptyList());
                mQOSCommunicationService.getEventTransport().postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, new ContentException(ContentException.ContentError.FAILED_TO_PARSE_MANIFEST, "Ad Manifest Missing", null, null)));
            }
        } catch (AdParsingException | UnsupportedEncodingException | IllegalArgumentException ex) {
            // Decoding, charset and parse failures are reported as a retriable playback error,
            // then rethrown as AdException so no plan is returned.
            final AdException exception = new AdException(ex);
            mQOSCommunicationService.getEventTransport().postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, exception));
            throw exception;
        }
        final AdManagerBasedAdPlan adPlan;
        // The plan type follows the SSAI flag of the factory's config; both kinds receive the same
        // executor, entitlement type, countdown flag and QoS service.
        if (mAdManagerBasedFactory.mAdsConfig.isSSAIEnabled()) {
            adPlan = new ServerInsertedAdManagerBasedAdPlan(mAdManagerBasedFactory, mAdManagerBasedFactory.mExecutor,
                    entitlementType, shouldShowCountdownTimer, mAdManagerBasedFactory.mQOSCommunicationService);
        } else {
            adPlan = new AdManagerBasedAdPlan(mAdManagerBasedFactory, mAdManagerBasedFactory.mExecutor,
                    entitlementType, shouldShowCountdownTimer, mAdManagerBasedFactory.mQOSCommunicationService);
        }
        final List<AdBreakInfo> adBreakInfos = adManifest.mAdBreaks;
        // Order the ad breaks by their offset within the video
        Collections.sort(adBreakInfos, new Comparator<AdBreakInfo>() {
            @Override
            public int compare(AdBreakInfo first, AdBreakInfo second) {
                final long videoDurationInMillis = adPlan.getAbsoluteVideoDuration(playbackResponseDuration,
                        adPlan.mAdPlanDuration).getTotalMilliseconds();
                return Long.compare(first.mOffset.getDuration(videoDurationInMillis).mMilliseconds,
                        second.mOffset.getDuration(videoDurationInMillis).mMilliseconds);
            }
        });
        // Each parsed break is initialized on its own; a MediaException from one break is logged
        // and reported, and the loop continues with the rest.
        for (AdBreakInfo adBreakInfo : adBreakInfos) {
            try {
                final AdManagerBasedFactory planFactory = adPlan.mAdManagerBasedFactory;
                final AdManagerBasedAdBreak adBreak = new AdManagerBasedAdBreak(planFactory,
                        planFactory.mExecutor,
                        planFactory.mMediaFileChooser,
                        planFactory.mQOSCommunicationService,
                        planFactory.mAloysiusErrorEventReporter);
                // Initialization gets the plan duration accumulated so far, which is why breaks
                // are processed in offset order.
                adBreak.initialize(adBreakInfo, playbackResponseDuration, adPlan.mAdPlanDuration);
                // One break with interactive clips is enough to mark the whole plan as containing
                // them.
                if (!adBreak.getIvaClips().isEmpty()) {
                    adPlan.mIsAdPlanContainsIva = true;
                }
                // Recomputed for each break because mAdPlanDuration grows as earlier breaks are
                // accepted.
                final TimeSpan absoluteVideoDuration = adPlan.getAbsoluteVideoDuration(playbackResponseDuration, adPlan.mAdPlanDuration);
                final TimeSpan adBreakOffset = TimeSpan.fromMilliseconds(
                        adBreakInfo.mOffset.getDuration(absoluteVideoDuration.getTotalMilliseconds()).mMilliseconds);
                // Breaks may start at most OFFSET_MARGIN after the end of the primary content
                final TimeSpan latestAllowedOffset = new TimeSpan(
                        absoluteVideoDuration.mTimeNanoSeconds + AdManagerBasedAdPlan.OFFSET_MARGIN.mTimeNanoSeconds);
                // The offset is accepted up to and including the content end plus OFFSET_MARGIN;
                // e.g. with 3,600,000 ms of content, a break at exactly 3,600,000 ms plus the
                // margin is kept, while anything later is reported and dropped.
                if (adBreakOffset.compareTo(latestAllowedOffset) <= 0) {
                    adPlan.mBreaks.add(adBreak);
                    // Only accepted breaks add their duration to the plan; dropped or failed
                    // breaks leave it unchanged.
                    adPlan.mAdPlanDuration = TimeSpan.add(adPlan.mAdPlanDuration, adBreak.mDuration);
                } else {
                    adPlan.reportAdBreakBeyondPrimaryContent(adBreakInfo, absoluteVideoDuration);
                }
            } catch (MediaException e) {
                // The failing break is skipped, and its id is included in both the log and the
                // reported error detail.
                DLog.warnf("An ad break (%s) failed to initialize. Exception: %s", adBreakInfo.mInnerAdBreak.mBreakId, e);
                final String adBreakIdDetail = String.format(Locale.US, "Ad Break Id: %s", adBreakInfo.mInnerAdBreak.mBreakId);
                playbackEventReporter.reportError("AdBreakInitializationError", e.getMessage(), adBreakIdDetail);
            }
        }
        // Re-sorts the accepted breaks with the plan's time-based comparator, so the final order
        // is set by that comparator rather than by the manifest.
        Collections.sort(adPlan.mBreaks, AdBreakTimeBasedComparator.INSTANCE);
        String adManifestStatusMetric;
        // Missing takes precedence over empty. A manifest whose breaks all failed or were dropped
        // counts as empty because the plan then has no playable ads.
        if (isAdManifestMissing) {
            adManifestStatusMetric = MISSING_ADS_MANIFEST;
        } else if (!adPlan.hasPlayableAds()) {
            adManifestStatusMetric = EMPTY_ADS_MANIFEST;
        } else {
            adManifestStatusMetric = FULL_ADS_MANIFEST;
        }
        final ImmutableList<String> commonMetricTags = ImmutableList.of(
                METRIC,
                adManifestStatusMetric);
        // The end time is the total milliseconds since newAdPlan started its stopwatch, covering
        // acquisition, parsing and break setup.
        stopwatch.stop();
        long endTimeInMillis = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        Profiler.reportTimerMetric(new SimpleTimerMetric(METRIC_GET_ADS_EXECUTION, commonMetricTags, startTimeInMillis, endTimeInMillis));
        // The manifest status doubles as the metric name, with the total elapsed time as its
        // value.
        playbackEventReporter.reportMetric(AD_EVENT_GROUP, adManifestStatusMetric, TimeSpan.fromMilliseconds(endTimeInMillis), null, null);
        return adPlan;
    }

    /**
     * Configures the ad HTTP client from AdsConfig, then parses the VMAP text into an AdManifest.
     * The parse is skipped when the optimization flag is set and no closing Ad tag appears. Both
     * timer metrics are reported before returning, and any failure is wrapped as
     * AdParsingException.
     */
    @Nonnull
    @VisibleForTesting
    public AdManifest processVmap(@Nonnull final String vmapContent,
            final long startTimeForNetworkRequestInMillis,
            final long endTimeForNetworkRequestInMillis) throws AdParsingException {
        // The device's http.agent property replaces the configured user agent only when the flag
        // is on and the property is non-empty; either choice is sanitized before use.
        String userAgent = mAdsConfig.getUserAgent();
        if (mAdsConfig.mUseDeviceUserAgent.getValue()) {
            final String deviceUserAgent = System.getProperty("http.agent");
            if (!Strings.isNullOrEmpty(deviceUserAgent)) {
                userAgent = deviceUserAgent;
            }
        }
        userAgent = HttpRequestBuilder.sanitizeUserAgent(userAgent);
        // Redirects are always followed, and timeouts are converted to whole milliseconds and
        // narrowed to int for the builder.
        mHttpParamsBuilder.mFollowRedirects = true;
        mHttpParamsBuilder.withBeaconRetryCount(mAdsConfig.getBeaconRetries());
        mHttpParamsBuilder.withBeaconTimeout((int) mAdsConfig.mBeaconTimeout.getValue().getTotalMilliseconds());
        mHttpParamsBuilder.withRequestRetryCount(mAdsConfig.getRequestRetries());
        mHttpParamsBuilder.withRequestTimeout((int) mAdsConfig.getRequestTimeout().getTotalMilliseconds());
        mHttpParamsBuilder.mUserAgent = userAgent;
        final HttpParameters httpParams = new HttpParameters(mHttpParamsBuilder);
        // The chosen client is passed to AdManifest.createAdManifest along with the parsed breaks;
        // the Bolt variant does not use the persistent cookie store.
        final AdHttpClient httpClient = mAdsConfig.isBoltHttpClientEnabledForAds()
                ? new BoltHttpAdClient(httpParams)
                : new DefaultAdHttpClient(httpParams, mCookieStore);

        try {
            final AdManifest manifest;
            String metricTagValue;
            Stopwatch stopwatch = Stopwatch.createStarted(mTicker);
            long startTimeInMillis = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            // This is a plain substring test for a closing Ad tag; when none is found, the
            // manifest is treated as empty without invoking the XML parser, and is still tagged
            // EmptyManifest in the metrics.
            if (mAdsConfig.mShouldEnableEmptyAdsManifestParsingOptimization.getValue() && !vmapContent.contains("/Ad>")) {
                // The VMAP contains no Ad element, so parsing is skipped
                manifest = new AdManifest(Collections.<AdBreakInfo>emptyList());
                metricTagValue = EMPTY_ADS_MANIFEST;
            } else {
                Preconditions.checkNotNull(vmapContent, "documentText");
                // Encodes as UTF-8, matching the charset used when the Base64 payload was decoded.
                final InputStream documentStream = new ByteArrayInputStream(vmapContent.getBytes(Charsets.UTF_8));
                // Buffer the input stream for the pull parser
                final InputStream vmapPullParserInputStream = new BufferedInputStream(documentStream);
                XmlPullParser vmapParser = VastVmapParser.createParser(vmapPullParserInputStream);
                VmapDocument document;
                try {
                    document = VmapDocumentParser.parse(vmapParser);
                } finally {
                    // Closed in finally so the stream is released even when parsing throws.
                    vmapPullParserInputStream.close();
                }
                manifest = AdManifest.createAdManifest(document.mAdBreaks, httpClient);
                metricTagValue = FULL_ADS_MANIFEST;
            }
            stopwatch.stop();
            long endTimeInMillis = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            // Both metrics carry the parse outcome as their tag; the network span comes from the
            // caller's measurement, not from this method.
            reportPmetMetric(NETWORK_REQUEST, metricTagValue, startTimeForNetworkRequestInMillis, endTimeForNetworkRequestInMillis);
            reportPmetMetric(METRIC_GET_ADS_PARSING, metricTagValue, startTimeInMillis, endTimeInMillis);
            return manifest;
        } catch (Exception e) {
            // Every exception, including IO errors from closing the stream, surfaces as
            // AdParsingException, which prepareAdPlan reports and rethrows as AdException.
            throw new AdParsingException(e);
        }
    }

    /**
     * Reports a timer under the given operation name tagged with METRIC followed by the supplied
     * status value, using the caller's start and end milliseconds.
     */
    public final void reportPmetMetric(final String operationName, final String metricTagValue,
            final long startTime, final long endTime) {
        final ImmutableList<String> commonMetricTags = ImmutableList.of(
                METRIC,
                metricTagValue);
        Profiler.reportTimerMetric(new SimpleTimerMetric(operationName, commonMetricTags, startTime, endTime));
    }
}
