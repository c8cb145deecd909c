/*
 * Serves V1 playback resources through a Guava loading cache keyed by PlayerResourcesCacheRequest.
 * On a miss, PlaybackResourcesCacheLoader picks a loader by the request's material type and stores
 * the Optional that loader returns. Feature, Trailer and LiveStreaming requests go to
 * LoadPlayerResources, which builds the PRS parameters, chooses a resource usage, calls the
 * network, records metrics and keeps only entitled responses; External and ValueAdded requests
 * always load absent. getResources unwraps the cached wrapper, and getValidatedResources validates
 * it and drops the entry on failure so the next call fetches again.
 */
package com.amazon.avod.media.service.cache;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.events.AloysiusReportingExtensions.REXType;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourcesValidator;
import com.amazon.avod.media.service.PlayerResourcesAndParams;
import com.amazon.avod.media.service.cache.PRSV2ResourceRequestKey.PrsVersion;
import com.amazon.avod.media.service.cache.PRSV2ResourceRequestKey.RequestType;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.amazon.avod.pmet.PmetLifecycleProfilerReporter;
import com.amazon.avod.provider.module.impl.cache.CacheFactory;
import com.amazon.avod.prs.GetPlaybackResources;
import com.amazon.avod.prs.GetPlaybackResourcesFromNetwork;
import com.amazon.avod.prs.GetPlaybackResourcesPlayerRequest;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * In-memory cache that handles fetching playback resources information from cache. If it does not exist in cache, then
 * it will attempt to fetch information from a network call. If a network call is made, then it will store the fetched
 * information into cache.
 */
public class PlayerResourcesCache extends PlayerResourcesCacheBase<PlayerResourcesCacheRequest, PlaybackResources, PlaybackResourcesWrapper> {

    /**
     * The JVM builds INSTANCE once, on first access to this nested class, from the shared
     * configuration singletons.
     */
    public static class SingletonHolder {
        public static final PlayerResourcesCache INSTANCE;

        static {
            final PlaybackResourceConfig playbackResourceConfig = PlaybackResourceConfig.SingletonHolder.INSTANCE;
            // The time to live is configured in minutes and converted to milliseconds; for
            // example, 30 minutes becomes 1,800,000 ms.
            final PlayerResourcesCacheConfig cacheConfig = new PlayerResourcesCacheConfig(
                    playbackResourceConfig.getPlayerResourcesCacheSize(),
                    TimeUnit.MINUTES.toMillis(playbackResourceConfig.mPlayerResourcesCacheToLiveTimeMinutes.getValue().longValue()));

            // Feature, Trailer and LiveStreaming share one network loader; External and ValueAdded share one no-op loader
            final LoadPlayerResources loadPlayerResources = new LoadPlayerResources(
                    new GetPlaybackResourcesFromNetwork(new GetPlaybackResourcesPlayerRequest()),
                    AloysiusReportingExtensions.SingletonHolder.INSTANCE);
            // Returns absent for every request without any network call, so External and
            // ValueAdded lookups always yield an empty result.
            final NoopLocalPlayerResources<PlayerResourcesCacheRequest, PlaybackResourcesWrapper> noopLocalPlayerResources =
                    new NoopLocalPlayerResources<>();

            // The loader map registers exactly five material types, and each has one entry.
            INSTANCE = new PlayerResourcesCache(
                    CacheFactory.generateMemoryCache(
                            cacheConfig,
                            new PlaybackResourcesCacheLoader(
                                    new ImmutableMap.Builder<VideoMaterialType, PlayerResourcesLoader<PlayerResourcesCacheRequest, PlaybackResourcesWrapper>>()
                                    .put(VideoMaterialType.Feature, loadPlayerResources)
                                    .put(VideoMaterialType.Trailer, loadPlayerResources)
                                    .put(VideoMaterialType.LiveStreaming, loadPlayerResources)
                                    .put(VideoMaterialType.External, noopLocalPlayerResources)
                                    .put(VideoMaterialType.ValueAdded, noopLocalPlayerResources)
                                    .build())),
                    new PlaybackResourcesValidator()
            );
        }
    }

    /**
     * Cache loader that dispatches each request to the loader registered for its {@link VideoMaterialType}.
     */
    public static class PlaybackResourcesCacheLoader
            extends CacheLoader<PlayerResourcesCacheRequest, Optional<PlaybackResourcesWrapper>> {

        // mLoadRequestMap has one playback resource load request per @VideoMaterialType
        public final ImmutableMap<VideoMaterialType, PlayerResourcesLoader<PlayerResourcesCacheRequest, PlaybackResourcesWrapper>> mLoadRequestMap;

        public PlaybackResourcesCacheLoader(
                @Nonnull final ImmutableMap<VideoMaterialType, PlayerResourcesLoader<PlayerResourcesCacheRequest, PlaybackResourcesWrapper>> loadRequestMap) {
            mLoadRequestMap = checkNotNull(loadRequestMap, "loadRequestMap");
        }

        @Override
        public Optional<PlaybackResourcesWrapper> load(@Nonnull final PlayerResourcesCacheRequest request) throws Exception {
            // The request's material type must have a loader in the map. Otherwise get returns
            // null and the call to apply throws NullPointerException, which Guava's getUnchecked
            // passes on wrapped.
            return mLoadRequestMap.get(checkNotNull(request, "request").mVideoMaterialType).apply(request);
        }
    }

    /**
     * Lambda function that executes the playback resources request for a {@code PlayerResourcesCacheRequest} input.
     */
    public static class LoadPlayerResources implements PlayerResourcesLoader<PlayerResourcesCacheRequest, PlaybackResourcesWrapper> {

        /**
         * These seven resources are requested for every load; getDesiredResources may add one more
         * for live content.
         */
        public static final ImmutableSet<Resource> BASE_DESIRED_RESOURCES = ImmutableSet.of(
                Resource.TrickplayUrls,
                Resource.SubtitlePresets,
                Resource.SubtitleUrls,
                Resource.ForcedNarratives,
                Resource.CuepointPlaylist,
                Resource.PlaybackUrls,
                Resource.PlaybackSettings);

        public final GetPlaybackResources mGetPlaybackResources;
        public final SyeConfig mSyeConfig;
        public final AloysiusReportingExtensions mRex;

        public LoadPlayerResources(@Nonnull final GetPlaybackResources getPlaybackResources,
                @Nonnull final AloysiusReportingExtensions rex) {
            mGetPlaybackResources = getPlaybackResources;
            // Taken from its singleton rather than passed in, so getDesiredResources reads that
            // shared config each time it runs.
            mSyeConfig = SyeConfig.SingletonHolder.INSTANCE;
            mRex = checkNotNull(rex, "rex");
        }

        @Override
        public Optional<PlaybackResourcesWrapper> apply(@Nonnull final PlayerResourcesCacheRequest request) {
            checkNotNull(request, "request");
            // The trace and the lifecycle profiler start before the try block, so the finally
            // block can end and report them on every way out of this method.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:getPlaybackResourcesFromNetwork",
                    LoadPlayerResources.class.getSimpleName());
            final LifecycleProfiler lifecycleProfiler = LifecycleProfilerFactory.createLifecycleProfiler();
            lifecycleProfiler.start(LifecycleProfilerMetrics.FETCH_PLAYBACK_RESOURCES);

            Optional<PlaybackResourcesWrapper> playbackResourceResponse;
            try {

                final ConsumptionType consumptionType = request.mConsumptionType;
                final String titleId = request.mTitleId;
                final VideoMaterialType videoMaterialType = request.mVideoMaterialType;
                final String playbackToken = request.mPlaybackToken;
                final EPrivacyConsentData ePrivacyConsentData = request.mEPrivacyConsent;

                // The player content type is derived once and used both in the request parameters
                // and in the REX reporting check below.
                ContentType contentType = VideoMaterialTypeUtils.toPlayersContentType(videoMaterialType);
                final PlayerResourcesAndParams playbackResourceRequest = new PlayerResourcesAndParams(
                        titleId, contentType, request.mAudioTrackId,
                        playbackToken,
                        getDesiredResources(videoMaterialType),
                        request.mShowAds,
                        ePrivacyConsentData,
                        request.mRendererSchemeType);

                // Downloads always keep ImmediateConsumption; only non-download requests can
                // switch to CacheResources.
                ResourceUsage resourceUsage = ResourceUsage.ImmediateConsumption;
                if (consumptionType != ConsumptionType.Download) {
                    /**
                     * If the content type is in the supported cache types:
                     * We could send over CacheResources as a ResourceUsage iff the content will actually be cached.
                     * The cacheability of the content can't be definitively determined until after PRS is called.
                     * Additionally, if the playback has never been started yet, it is a strong signal that we haven't performed PRS
                     * yet, so we are fetching for validation purposes and will defer choosing a ResourceUsage.
                     */
                    final boolean isContentSessionTypeInSupportedCacheTypes =
                            (request.mContentSessionType == ContentSessionType.CONTENT_CACHE
                                    || request.mContentSessionType == ContentSessionType.LIVE_CACHE);
                    final boolean isTrailer = VideoMaterialType.Trailer.equals(videoMaterialType);

                    // Trace of the branches: a CONTENT_CACHE or LIVE_CACHE session gets
                    // CacheResources. Any other non-STREAMING session keeps ImmediateConsumption.
                    // A STREAMING trailer also takes this first branch and, since STREAMING is not
                    // a cache type, keeps ImmediateConsumption.
                    if (request.mContentSessionType != ContentSessionType.STREAMING || isTrailer) {
                        if (isContentSessionTypeInSupportedCacheTypes) {
                            // definitely cacheable
                            resourceUsage = ResourceUsage.CacheResources;
                        }
                    } else {
                        // A STREAMING non-trailer request gets CacheResources only while playback
                        // has never been invoked, which is taken as a fetch for validation; after
                        // playback starts it keeps ImmediateConsumption.
                        if (!request.mHasPlaybackBeenInvoked) {
                            // maybe cacheable
                            resourceUsage = ResourceUsage.CacheResources;
                        }
                    }
                }

                // The desired resources passed here are the same set that was placed in
                // playbackResourceRequest, so both arguments agree.
                final PlaybackResourcesWrapper playbackResourceWrapper = mGetPlaybackResources.get(titleId, videoMaterialType, consumptionType,
                        resourceUsage, playbackResourceRequest.mDesiredResources, playbackResourceRequest, request.mSessionContext, null);

                // emit a REX signal
                if (PlaybackResourcesV2Config.SingletonHolder.INSTANCE.shouldReportPrsRequestType(contentType)) {
                    // The formatted text is the version and request type names joined by a space,
                    // so it reads "PRSv1 PLAYER".
                    mRex.report(REXType.PrsRequest, String.format("%s %s", PrsVersion.PRSv1, RequestType.PLAYER));
                }

                // Do not cache undesirable responses (e.g. not entitled).
                final boolean playbackResourcesIsEntitled = playbackResourceWrapper.mPlaybackResources.isPresent()
                        && playbackResourceWrapper.mPlaybackResources.get().mIsEntitled;
                // Absent when the wrapper has no resources or when they are not entitled;
                // otherwise the whole wrapper is kept.
                playbackResourceResponse = playbackResourcesIsEntitled ? Optional.of(playbackResourceWrapper) : Optional.<PlaybackResourcesWrapper>absent();

            } catch (final BoltException e) {
                DLog.exceptionf(e, "Exception making getPlaybackResource call to cache for %s", request.mTitleId);
                playbackResourceResponse = Optional.absent();
            } finally {
                // This runs on success and on failure, so every fetch ends its trace and reports
                // its lifecycle metric exactly once.
                Profiler.endTrace(traceKey);
                lifecycleProfiler.end(LifecycleProfilerMetrics.FETCH_PLAYBACK_RESOURCES);
                lifecycleProfiler.reportMetric(Collections.singletonList(new PmetLifecycleProfilerReporter()));
            }

            return playbackResourceResponse;
        }

        public final ImmutableSet<Resource> getDesiredResources(@Nonnull final VideoMaterialType materialType) {
            // Live material with the Sye player enabled gets the base seven resources plus
            // SyeUrlsV2, eight in all. Every other case returns the shared base set unchanged.
            if (VideoMaterialTypeUtils.isLive(materialType) && mSyeConfig.isPlayerEnabled()) {
                return new ImmutableSet.Builder<Resource>()
                        .addAll(BASE_DESIRED_RESOURCES)
                        .add(Resource.SyeUrlsV2)
                        .build();
            }

            return BASE_DESIRED_RESOURCES;
        }
    }

    public PlayerResourcesCache(@Nonnull final LoadingCache<PlayerResourcesCacheRequest, Optional<PlaybackResourcesWrapper>> cache,
            @Nonnull final PlaybackResourcesValidator playbackResourcesValidator) {
        super(cache, playbackResourcesValidator);
    }

    /**
     * Get a Player-compatible {@link PlaybackResources}. This doesn't return a {@link PlaybackResourcesWrapper} because
     * that's only needed by playback.
     */
    public Optional<PlaybackResources> getResources(@Nonnull final PlayerResourcesCacheRequest request) {
        Preconditions.checkNotNull(request, "request");
        // getResponse loads on a miss, so this call may block on a network fetch.
        final Optional<PlaybackResourcesWrapper> responseWrapper = getResponse(request);
        // There are two layers of Optional. A missing wrapper gives absent, and a present wrapper
        // gives its own Optional resources, which may itself be absent.
        return !responseWrapper.isPresent() ? Optional.<PlaybackResources>absent() : responseWrapper.get().mPlaybackResources;
    }

    /**
     * Get a Player-compatible {@link PlaybackResources}, performing per-request validation to ensure the origin of the
     * response isn't PlayReady stream restricted.
     * This doesn't return a {@link PlaybackResourcesWrapper} because that's only needed by playback.
     */
    public PlaybackResources getValidatedResources(@Nonnull final PlayerResourcesCacheRequest request) throws ContentException {
        Preconditions.checkNotNull(request, "request");
        try {
            // The validator receives the cached Optional as it is, so it decides how to handle an
            // absent response.
            return mValidator.validatePlayerResources(request.mTitleId, getResponse(request));
        } catch (final ContentException e) {
            // A response that fails validation is removed before the exception is rethrown, so the
            // next call for this request reloads from the network instead of returning the same
            // cached response.
            mCache.invalidate(request);
            throw e;
        }
    }
}
