/*
 * Caches online playback-resource (PRS v2) responses per request key in an in-memory LoadingCache.
 * SingletonHolder builds the cache with PlaybackResourcesCacheLoader, which picks a
 * PlayerResourcesLoader from the key's material type. LoadPlayerResources turns a PLAYER key into
 * a PRSV2ResourceRequest, fetches combined resources, reports resource errors and the request
 * type, and wraps the result in an Optional that is absent when a caught exception occurs.
 * getValidatedResources reads through the cache, validates the result, and discards the entry when
 * a ContentException is thrown.
 */
package com.amazon.avod.media.service.cache;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.content.config.RapidRecapConfig;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.service.PlaybackResourcesValidator;
import com.amazon.avod.media.service.PlayerResourcesExternalParamHolder;
import com.amazon.avod.media.service.prsv2.GlobalParamsCreator;
import com.amazon.avod.media.service.prsv2.LivePlaybackUrlsParamsCreator;
import com.amazon.avod.media.service.prsv2.PlaybackDataParamsCreator;
import com.amazon.avod.media.service.prsv2.PlaybackResourceV2ParamsCreator;
import com.amazon.avod.media.service.prsv2.RapidRecapPlaybackUrlsParamsCreator;
import com.amazon.avod.media.service.prsv2.SyeUrlsParamsCreator;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.avod.playbackresourcev2.Prsv2Error;
import com.amazon.avod.playbackresourcev2.ResourceV2;
import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.amazon.avod.pmet.PmetLifecycleProfilerReporter;
import com.amazon.avod.provider.module.impl.cache.CacheFactory;
import com.amazon.avod.prs.ClientResourcesAndParams;
import com.amazon.avod.prs.GetCombinedPlaybackResources;
import com.amazon.avod.prs.GetPlaybackResourcesPlayerRequest;
import com.amazon.avod.prs.GetPlaybackResourcesV2PlayerRequest;
import com.amazon.avod.prs.PRSV2ResourceRequest;
import com.amazon.avod.tos.PlaybackOverrideGroup;
import com.amazon.avod.util.BetaConfigProvider;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.NoOpBetaConfig;
import com.amazon.bolthttp.BoltException;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The PlayerResourcesCacheV2 class is responsible for caching the playerResources calls.
 */
public class PlayerResourcesCacheV2 extends PlayerResourcesCacheBase<PRSV2ResourceRequestKey,
        PlaybackResourcesV2, PlaybackResourcesV2Wrapper> {
    /**
     * PlayerResourcesCacheV2 is a singleton class that should be retrieved via
     * PlayerResourcesCacheV2.SingletonHolder.INSTANCE.
     */
    public PlayerResourcesCacheV2(final LoadingCache<PRSV2ResourceRequestKey,
            Optional<PlaybackResourcesV2Wrapper>> cache,
                                    final PlaybackResourcesValidator validator) {
        // The base class keeps these as mCache and mValidator, which getValidatedResources uses.
        super(cache, validator);
    }

    /**
     * Helper method to get the validated resources; invalidates the cache entry on failure.
     */
    public PlaybackResourcesV2 getValidatedResources(final PRSV2ResourceRequestKey key)
            throws ContentException {
        Preconditions.checkNotNull(key, "key");
        try {
            // The wrapper can be absent when LoadPlayerResources caught a failure, and the
            // validator receives it as is.
            final Optional<PlaybackResourcesV2Wrapper> resourcesWrapper = getResponse(key);
            return mValidator.validatePlayerResourcesV2(key.mTitleId,
                    resourcesWrapper);
        } catch (final ContentException e) {
            // Discarding the entry stops a failed or invalid response from being served again
            // until it expires; the same exception is then rethrown to the caller.
            mCache.invalidate(key);
            throw e;
        }
    }

    /**
     * Singleton holder for PlayerResourcesCache. The PlayerResourcesCache will be lazy loaded on
     * first request.
     */
    public static class SingletonHolder  {
        /**
         * Assigned exactly once in the static block below. The JVM runs that block on the first
         * use of SingletonHolder, so the cache is built lazily, once, under class-initialisation
         * locking.
         */
        public static final PlayerResourcesCacheV2 INSTANCE;

        static {
            final PlaybackResourceConfig config = PlaybackResourceConfig.SingletonHolder.INSTANCE;
            // The time-to-live is configured in minutes and converted to milliseconds; for
            // example, 30 minutes becomes 1,800,000 ms.
            final PlayerResourcesCacheConfig cacheConfig = new PlayerResourcesCacheConfig(
                    config.getPlayerResourcesCacheSize(),
                    TimeUnit.MINUTES.toMillis(config.mPlayerResourcesCacheToLiveTimeMinutes
                            .getValue()));

            final PlayerResourcesLoader onlinePlayerResources =
                    new LoadPlayerResources(
                            new GetCombinedPlaybackResources(new GetPlaybackResourcesPlayerRequest(),
                                    new GetPlaybackResourcesV2PlayerRequest()),
                            MediaSystemSharedDependencies.SingletonHolder.sInstance);

            final NoopLocalPlayerResources offlinePlayerResources =
                    new NoopLocalPlayerResources();

            // Only LiveStreaming keys reach the online loader; Feature, Trailer, External and
            // ValueAdded go to the single shared NoopLocalPlayerResources instance.
            final LoadingCache<PRSV2ResourceRequestKey, Optional<PlaybackResourcesV2Wrapper>>
                    prsV2ResponseCache =
                    CacheFactory.generateMemoryCache(cacheConfig,
                            new PlaybackResourcesCacheLoader(ImmutableMap.<VideoMaterialType,
                                    PlayerResourcesLoader>builder()
                            .put(VideoMaterialType.Feature, offlinePlayerResources)
                            .put(VideoMaterialType.Trailer, offlinePlayerResources)
                            .put(VideoMaterialType.LiveStreaming, onlinePlayerResources)
                            .put(VideoMaterialType.External, offlinePlayerResources)
                            .put(VideoMaterialType.ValueAdded, offlinePlayerResources).build()));

            INSTANCE =
                    new PlayerResourcesCacheV2(prsV2ResponseCache, new PlaybackResourcesValidator());
        }
    }

    /**
     * Cache loader for playback resources.
     */
    public static class PlaybackResourcesCacheLoader extends
            CacheLoader<PRSV2ResourceRequestKey, Optional<PlaybackResourcesV2Wrapper>> {

        /**
         * Immutable, so one map serves every cache load without copying or locking.
         */
        public final ImmutableMap<VideoMaterialType, PlayerResourcesLoader> mLoadRequestMap;

        /**
         * @param loadRequestMap Mapping between a content type and its corresponding
         * PlayerResourcesLoader.
         */
        public PlaybackResourcesCacheLoader(
                final ImmutableMap<VideoMaterialType, PlayerResourcesLoader> loadRequestMap) {
            Preconditions.checkNotNull(loadRequestMap, "loadRequestMap");
            mLoadRequestMap = loadRequestMap;
        }

        @Override
        public Optional<PlaybackResourcesV2Wrapper> load(final PRSV2ResourceRequestKey key) throws Exception {
            Preconditions.checkNotNull(key, "key");
            // get returns null for a material type that is not in the map, and the apply call
            // below then throws NullPointerException.
            final PlayerResourcesLoader loader =
                    mLoadRequestMap.get(key.mVideoMaterialType);
            // Whatever the loader returns, including Optional.absent(), becomes the cached value
            // for this key.
            return (Optional<PlaybackResourcesV2Wrapper>) loader.apply(key);
        }
    }

    /**
     * Concrete implementation of PlayerResourceCache loader that specifies the behavior of
     * PlayerResourceCache for online playback, by directly querying PRS.
     */
    public static class LoadPlayerResources
            implements PlayerResourcesLoader<PRSV2ResourceRequestKey, PlaybackResourcesV2Wrapper> {
        public final GetCombinedPlaybackResources mGetCombinedPlaybackResources;
        public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
        /**
         * This flag and the two after it are resolved once in the constructor. Later config or
         * weblab changes do not affect an instance that already exists.
         */
        public final boolean mIsRapidRecapEnabled;
        public final boolean mShouldRequestLivePlaybackUrlsInClientPRSCall;
        public final boolean mIsAuditPingEnabled;
        public final AloysiusReportingExtensions mRex;

        /**
         *
         *  Construct an LoadPlayerResources
         */
        public LoadPlayerResources(
                final GetCombinedPlaybackResources getCombinedPlaybackResources,
                final MediaSystemSharedDependencies mediaSystemSharedDependencies) {

            // Rapid Recap can be enabled via config, weblab or TOS override group.
            final RapidRecapConfig rapidRecapConfig = RapidRecapConfig.SingletonHolder.INSTANCE;
            // True if the config flag is set or either weblab is enabled and in T1. The ||
            // short-circuits, so once an earlier check is true the later weblabs are not queried.
            boolean isRapidRecapEnabled = rapidRecapConfig.mIsRapidRecapEnabled.getValue()
                    || isWeblabInTreatmentT1(rapidRecapConfig.mShouldEnableRapidRecapFTVWeblab.getValue(),
                            "AIVPLAYERS_444716")
                    || isWeblabInTreatmentT1(rapidRecapConfig.mShouldEnableRapidRecapMobileWeblab.getValue(),
                            "ATVANDROID_RAPID_RECAP_LAUNCH_439464");
            if (!isRapidRecapEnabled) {
                if (rapidRecapConfig.mIsRapidRecapEnabledInBeta.getValue()) {
                    // The beta config is a no-op, so the beta flag alone never enables Rapid Recap.
                    Objects.requireNonNull(BetaConfigProvider.SingletonHolder.INSTANCE);
                    Objects.requireNonNull(NoOpBetaConfig.SingletonHolder.INSTANCE);
                }
                // Fallback when nothing above enabled it. For example, if the config and both
                // weblabs are off, the TOS override is on and the customer is in TNF_BETA, the
                // result is true. If the override is off, the result is false whatever the group.
                isRapidRecapEnabled = rapidRecapConfig.mIsRapidRecapTosOverrideEnabled.getValue()
                        && rapidRecapConfig.isCustomerInTestGroup(PlaybackOverrideGroup.TNF_BETA);
            }

            // Live playback URLs can be requested via config or weblab.
            final PlaybackResourcesV2Config playbackResourcesV2Config =
                    PlaybackResourcesV2Config.SingletonHolder.INSTANCE;
            // The config flag wins; the weblab below is checked only when the config flag is
            // false.
            boolean shouldRequestLivePlaybackUrlsInClientPRSCall =
                    playbackResourcesV2Config.mShouldRequestLivePlaybackUrlsInClientPRSCall.getValue();
            if (!shouldRequestLivePlaybackUrlsInClientPRSCall) {
                if (playbackResourcesV2Config.mShouldRequestLivePlaybackUrlsInClientPRSCallInBeta.getValue()) {
                    // The beta config is a no-op, so the beta flag alone never enables the request.
                    Objects.requireNonNull(BetaConfigProvider.SingletonHolder.INSTANCE);
                    Objects.requireNonNull(NoOpBetaConfig.SingletonHolder.INSTANCE);
                }
                shouldRequestLivePlaybackUrlsInClientPRSCall = isWeblabInTreatmentT1(
                        playbackResourcesV2Config.mShouldRequestLivePlaybackUrlsInClientPRSCallWeblab.getValue(),
                        "AIVPLAYERS_SHOULD_REQUEST_LIVE_URLS_IN_CLIENT_PRS_CALL_492544");
            }

            // Read once here, like the flags above.
            final boolean isAuditPingEnabled =
                    playbackResourcesV2Config.mShouldRequestAuditPingResourcesFromPRS.getValue();

            final AloysiusReportingExtensions rex = AloysiusReportingExtensions.SingletonHolder.INSTANCE;

            this.mGetCombinedPlaybackResources = Preconditions.checkNotNull(
                    getCombinedPlaybackResources, "getCombinedPlaybackResources");
            this.mMediaSystemSharedDependencies = Preconditions.checkNotNull(
                    mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
            this.mIsRapidRecapEnabled = isRapidRecapEnabled;
            this.mShouldRequestLivePlaybackUrlsInClientPRSCall =
                    shouldRequestLivePlaybackUrlsInClientPRSCall;
            this.mIsAuditPingEnabled = isAuditPingEnabled;
            this.mRex = Preconditions.checkNotNull(rex, "rex");
        }

        /**
         * Returns whether the weblab is enabled by config and its current treatment is T1.
         */
        private static boolean isWeblabInTreatmentT1(final boolean isWeblabEnabled, final String weblabName) {
            // Returns false without a map lookup when the config gate is off.
            if (!isWeblabEnabled) {
                return false;
            }
            final MobileWeblab weblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get(weblabName);
            // A weblab name that is not in PLAYBACK_WEBLABS_MAP yields false instead of throwing.
            // For example, an enabled gate with a weblab in C returns false.
            return weblab != null && weblab.getCurrentTreatment().equals(WeblabTreatment.T1);
        }

        /**
         * Load {@link PlaybackResourcesV2}, which represents response from Playback Resources
         * call for Online playback, for a titleId present in the {@link PRSV2ResourceRequestKey}.
         */
        @Override
        public Optional<PlaybackResourcesV2Wrapper> apply(final PRSV2ResourceRequestKey key) {
            Preconditions.checkNotNull(key, "key");

            // The trace and the lifecycle profiler start before the try block so the finally block
            // can close both on every path.
            final TraceKey callPlaybackResourcesTrace =
                    Profiler.beginTrace(Profiler.TraceLevel.INFO,
                            "%s:getPlaybackResourcesV2", LoadPlayerResources.class.getSimpleName());
            final LifecycleProfiler lifecycleProfiler = LifecycleProfilerFactory.createLifecycleProfiler();

            lifecycleProfiler.start(LifecycleProfilerMetrics.FETCH_PLAYBACK_RESOURCES);
            try {
                // The validated envelope, not the raw value from the key, is what
                // GlobalParamsCreator receives below.
                final PlaybackEnvelope envelope =
                        mMediaSystemSharedDependencies.getPlaybackEnvelopeValidator()
                                .validate(key.getPlaybackEnvelope());
                // Only the device-side Streaming value maps to Streaming; every other consumption
                // type, including a null one, maps to Download.
                final ConsumptionType consumptionType =
                        key.getConsumptionType()
                                == com.amazon.atvplaybackdevice.types.ConsumptionType.Streaming
                                ? ConsumptionType.Streaming : ConsumptionType.Download;
                final RendererScheme rendererScheme =
                        PlayerResourcesExternalParamHolder.getRendererSchemeController()
                                .getRendererScheme(null, null);


                // Only PLAYER keys are served here; any other request type goes to the else
                // branch.
                if (key.getRequestType() == PRSV2ResourceRequestKey.RequestType.PLAYER) {
                    final VideoSpecification videoSpec = key.getVideoSpecification();
                    // PLAYER requests need the full spec, because the live-URL and rapid-recap
                    // params creators are built from it.
                    Preconditions.checkNotNull(videoSpec, "videoSpec cannot be null"
                            + " for PLAYER requests");
                    // Global params always go into the request; optional params creators are added
                    // one by one below, depending on the flags.
                    final PlaybackResourceV2ParamsCreator.Builder clientResourcesParamsCreatorV2 =
                            new PlaybackResourceV2ParamsCreator.Builder()
                                    .globalParamsCreator(new GlobalParamsCreator(envelope,
                                            rendererScheme));

                    // Live playback URLs are added only when the constructor enabled them by
                    // config or weblab.
                    if (mShouldRequestLivePlaybackUrlsInClientPRSCall) {
                        clientResourcesParamsCreatorV2.livePlaybackUrlsParamsCreator(
                                new LivePlaybackUrlsParamsCreator(videoSpec));
                    }

                    // Playback data params are requested unconditionally for PLAYER keys.
                    clientResourcesParamsCreatorV2
                            .playbackDataParamsCreator(new PlaybackDataParamsCreator());

                    // Request Rapid Recap URLs only when enabled and requested for this key
                    if (mIsRapidRecapEnabled && key.isRapidRecapRequested()) {
                        // Needs both the instance-wide flag and the per-key request; either one
                        // alone adds nothing.
                        clientResourcesParamsCreatorV2.rapidReplayPlaybackUrlsParamsCreator(
                                new RapidRecapPlaybackUrlsParamsCreator(videoSpec)
                        );
                    }

                    // The request carries the key's title, material type, session context and
                    // validation flag, plus the player-side consumption type mapped above.
                    final PRSV2ResourceRequest resourceRequest =
                            new PRSV2ResourceRequest.Builder().titleId(key.getTitleId())
                                    .videoMaterialType(key.getVideoMaterialType())
                                    .consumptionType(consumptionType)
                                    .paramsCreator(clientResourcesParamsCreatorV2.build())
                                    .sessionContext(key.getSessionContext())
                                    .forValidation(key.isForValidation())
                                    .build();

                    // Blocking network call; the Bolt, interruption, execution, timeout and
                    // content exceptions it can throw are handled by the catch below.
                    final PlaybackResourcesV2Wrapper combinedPlaybackResources =
                            mGetCombinedPlaybackResources.get(resourceRequest);

                    //Report PRSError to AF from the Clients
                    if (PlaybackResourcesV2Config.getInstance().shouldReportResourceLevelErrorToREX(
                            VideoMaterialTypeUtils.toPlayersContentType(key.getVideoMaterialType()))) {
                        // Runs only when config enables error reporting for this content type.
                        final Map<ResourceV2, Prsv2Error> errorsMap =
                                combinedPlaybackResources.getPlaybackResources().get().mErrorsByResource;
                        // Sends one PrsError report per failed resource, tagged "CacheV2"; an
                        // empty map sends nothing.
                        for (final Map.Entry<ResourceV2, Prsv2Error> entry : errorsMap.entrySet()) {
                            mRex.report(AloysiusReportingExtensions.REXType.PrsError,
                                    String.format("CacheV2: %s %s", entry.getKey(),
                                            entry.getValue().toString()));
                        }
                    }

                    //Report PRS v2 Request type to AF
                    if (PlaybackResourcesV2Config.getInstance().shouldReportPrsRequestType(
                            VideoMaterialTypeUtils.toPlayersContentType(key.getVideoMaterialType())))    {

                        // The report text is the PRS version followed by the request type, such as
                        // "PRSv2 PLAYER".
                        mRex.report(AloysiusReportingExtensions.REXType.PrsRequest,
                                String.format("%s %s",
                                        PRSV2ResourceRequestKey.PrsVersion.PRSv2, key.getRequestType()));
                    }
                    // Returning here still runs the finally block first, so profiling ends before
                    // the value reaches the cache.
                    return Optional.of(combinedPlaybackResources);
                } else {
                    //Acquisition Request, Support is not added yet.
                    final PlaybackResourceV2ParamsCreator.Builder clientResourcesParamsCreatorV2 =
                            new PlaybackResourceV2ParamsCreator.Builder()
                                    .globalParamsCreator(new GlobalParamsCreator(envelope,
                                            rendererScheme))
                                    .playbackDataParamsCreator(new PlaybackDataParamsCreator())
                                    .syeUrlsParamsCreator(new SyeUrlsParamsCreator());
                    ClientResourcesAndParams.getCurrentDeviceClass();
                    throw new NullPointerException();
                }
            } catch (final BoltException | InterruptedException | ExecutionException |
                    TimeoutException | ContentException ex) {
                // The failure is only logged; control then falls through to return
                // Optional.absent(), which load stores as the cached value for this key.
                DLog.exceptionf(ex, "PlayerResourcesCacheV2: exception making call to PRS for %s",
                        key.getTitleId());
            } finally {
                // Runs on both success and exception paths. Ending the lifecycle metric before
                // reporting it means the report covers the finished fetch.
                Profiler.endTrace(callPlaybackResourcesTrace);
                lifecycleProfiler.end(LifecycleProfilerMetrics.FETCH_PLAYBACK_RESOURCES);
                lifecycleProfiler.reportMetric(Collections.singletonList(
                        new PmetLifecycleProfilerReporter()));
            }

            // Reached only after a caught exception; other exceptions propagate out of apply
            // instead.
            return Optional.absent();
        }
    }
}
