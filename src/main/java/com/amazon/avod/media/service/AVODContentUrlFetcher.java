/*
 * Resolves the audio and video content URLs for one playback session from a VideoSpecification.
 * getAudioVideoUrls first checks for a configured override URL. Otherwise it maps the session type
 * to a consumption type and an online flag, then picks one of two request paths. The envelope path
 * sends a PRSv2 request through the V2 service client and turns its errors into ContentException,
 * while the other path builds the older parameter objects and delegates to the V1 service client.
 * A profiler key brackets the lookup, and each path may report which request version it used.
 */
package com.amazon.avod.media.service;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.PlaybackSettings;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.AudioVideoUrlsBuilder;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.media.error.Prsv2ErrorCode;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.cache.PRSV2ResourceRequestKey;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackSettingsTransformer;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.avod.playbackresourcev2.Prsv2Error;
import com.amazon.avod.playbackresourcev2.Prsv2ErrorLookup;
import com.amazon.avod.playbackresourcev2.ResourceV2;
import com.amazon.avod.prs.PRSV2ResourceRequest;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Every collaborator is held in a public final field that is set once at construction and never
 * reassigned.
 */
public class AVODContentUrlFetcher implements ContentUrlFetcher {

    /**
     * Client for the older, parameter-based path, used when neither rapid recap nor the V2 config
     * selects the envelope path.
     */
    public final GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;
    /**
     * Client for the envelope path; besides sending requests it is handed the per-resource error
     * map of each envelope response, so its state changes with every such call.
     */
    public final GetPlaybackResourcesV2ServiceClient mGetPlaybackResourcesV2ServiceClient;
    /**
     * Supplies the override switch and the override URL checked at the start of getAudioVideoUrls.
     */
    public final AVODServiceConfig mAVODServiceConfig;
    /**
     * Decides, per envelope and content type, whether to take the envelope path and whether to
     * report the request version.
     */
    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config;
    public final AloysiusReportingExtensions mRex;
    public final MediaProfiler mMediaProfiler;

    /**
     * Builds both service clients from the given evaluator, so they share one evaluator; the V1
     * client also gets the advertising collector and QoS service. The service config, V2 config
     * and reporting extensions come from their singleton holders.
     */
    public AVODContentUrlFetcher(
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final PlaybackSupportEvaluator supportEvaluator,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final QOSCommunicationService qosCommunicationService) {
        this(mediaProfiler,
                new GetPlaybackResourcesServiceClient(
                        supportEvaluator,
                        advertisingIdCollector,
                        qosCommunicationService),
                AVODServiceConfig.SingletonHolder.INSTANCE,
                new GetPlaybackResourcesV2ServiceClient(supportEvaluator),
                PlaybackResourcesV2Config.SingletonHolder.INSTANCE,
                AloysiusReportingExtensions.SingletonHolder.INSTANCE);
    }

    /**
     * Takes every collaborator directly. Four of the six arguments are checked with Preconditions,
     * which throws NullPointerException carrying the argument name; the profiler and the V1 client
     * are stored as given.
     */
    AVODContentUrlFetcher(@Nonnull final MediaProfiler mediaProfiler,
                          @Nonnull final GetPlaybackResourcesServiceClient getPlaybackResourcesServiceClient,
                          @Nonnull final AVODServiceConfig avodServiceConfig,
                          @Nonnull final GetPlaybackResourcesV2ServiceClient getPlaybackResourcesV2ServiceClient,
                          @Nonnull final PlaybackResourcesV2Config playbackResourcesV2Config,
                          @Nonnull final AloysiusReportingExtensions rex) {
        mMediaProfiler = mediaProfiler;
        mGetPlaybackResourcesServiceClient = getPlaybackResourcesServiceClient;
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
        mGetPlaybackResourcesV2ServiceClient = Preconditions
                .checkNotNull(getPlaybackResourcesV2ServiceClient, "getPlaybackResourcesV2ServiceClient");
        mPlaybackResourcesV2Config = Preconditions.checkNotNull(playbackResourcesV2Config, "playbackResourcesV2Config");
        mRex = Preconditions.checkNotNull(rex, "rex");
    }

    /**
     * Returns the URLs for one session. With the override switched on, it returns at once without
     * contacting any service or starting the profiler. Otherwise the ordinal of the session type
     * sets the online flag and consumption type, an audio track choice is made, and the request
     * goes down one of the two paths. ContentException comes from either path; an ordinal above 5
     * throws IllegalStateException.
     */
    @Nonnull
    @Override
    public AudioVideoUrls getAudioVideoUrls(
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final Map<String, String> sessionContext,
            @Nonnull final ContentSessionType sessionType,
            @Nullable final String userWatchSessionId,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nullable final RendererSchemeType rendererSchemeType,
            @Nonnull final RendererScheme rendererScheme,
            final boolean forValidation) throws ContentException {

        if (mAVODServiceConfig.mIsContentUrlOverrideEnabled.getValue()) {
            // Serve the configured override URL instead of calling the playback resources service
            final AudioVideoUrlsBuilder overrideBuilder = new AudioVideoUrlsBuilder();
            // The URL comes from config, but the second ContentUrl argument and the encode id are
            // fixed literals, and the result has no audio track metadata and an empty settings
            // override.
            final ContentUrl overrideUrl = new ContentUrl(mAVODServiceConfig.mContentUrlOverrideValue.getValue(), "sessionId");
            overrideBuilder.setContentUrls(ImmutableList.of(overrideUrl));
            overrideBuilder.setAudioTrackMetadataList(ImmutableList.of());
            overrideBuilder.mEncodeId = "encodeId";
            overrideBuilder.setPlaybackSettingsOverride(Collections.emptyMap());
            return overrideBuilder.build();
        }

        final boolean isPlayOnlinePlayback;
        final ConsumptionType consumptionType;
        // Mapped by the position of the session type in ContentSessionType
        switch (sessionType.ordinal()) {
            // Ordinals 1, 3 and 4 give the same result (online, streaming), as do 2 and 5 (not
            // online, download); 0 streams without the online flag.
            case 0:
                isPlayOnlinePlayback = false;
                consumptionType = ConsumptionType.Streaming;
                break;
            case 1:
                isPlayOnlinePlayback = true;
                consumptionType = ConsumptionType.Streaming;
                break;
            case 2:
                isPlayOnlinePlayback = false;
                consumptionType = ConsumptionType.Download;
                break;
            case 3:
            case 4:
                isPlayOnlinePlayback = true;
                consumptionType = ConsumptionType.Streaming;
                break;
            case 5:
                isPlayOnlinePlayback = false;
                consumptionType = ConsumptionType.Download;
                break;
            // Ordinal 6 or higher lands here, so a new ContentSessionType constant needs its own
            // case.
            default:
                throw new IllegalStateException(
                        String.format(Locale.US, "Unrecognized ContentSessionType %s", sessionType));
        }

        // An empty track list yields null, which fromNullable below turns into an absent Optional.
        final String firstAudioTrackId = videoSpecification.mAudioTrackIds.size() == 0 ? null : videoSpecification
                .mAudioTrackIds.get(0);
        final Optional<String> audioTrackId;
        // Example: a download with tracks [a, b] asks for ALL; a download with [a], or a stream
        // with [a, b], asks for a; a stream with no tracks sends absent.
        if (consumptionType == ConsumptionType.Download && videoSpecification.mAudioTrackIds.size() > 1) {
            // Downloads with several audio tracks request all of them.
            audioTrackId = Optional.of("ALL");
        } else {
            audioTrackId = Optional.fromNullable(firstAudioTrackId);
        }

        // Started only after the override check; the matching stop runs just before a normal
        // return.
        mMediaProfiler.start("rtwGetPlaybackResourcesAudioVideoUrls");
        final PlaybackEnvelope playbackEnvelope = videoSpecification.mPlaybackEnvelope;
        final ContentType contentType = videoSpecification.mContentType;
        final AudioVideoUrls audioVideoUrls;

        // A rapid recap request always takes the envelope path whatever the config says; for other
        // requests the V2 config decides from the envelope and content type.
        if (videoSpecification.isRapidRecapRequest() || mPlaybackResourcesV2Config.shouldCallPrsV2Service(playbackEnvelope, contentType)) {
            // The envelope path needs envelope data; without it the call fails with
            // MISSING_PLAYBACK_ENVELOPE before any request is built.
            if (playbackEnvelope.getEnvelope() == null) {
                throw new ContentException(ContentError.MISSING_PLAYBACK_ENVELOPE, null, null, null);
            }
            audioVideoUrls = getAudioVideoUrlsWithPlaybackEnvelope(videoSpecification, sessionContext,
                    rendererScheme, forValidation, consumptionType);
            // The version is reported only after the path returned without throwing, and only when
            // reporting is enabled for this content type.
            if (mPlaybackResourcesV2Config.shouldReportPrsRequestType(contentType)) {
                reportPrsRequestType(PRSV2ResourceRequestKey.PrsVersion.PRSv2);
            }
        } else {
            // This path also needs the watch session id, the reporter, the renderer scheme type,
            // the online flag and the chosen audio track.
            audioVideoUrls = getAudioVideoUrlsWithoutPlaybackEnvelope(videoSpecification, sessionContext, userWatchSessionId,
                    playbackEventReporter, rendererSchemeType, isPlayOnlinePlayback, consumptionType, audioTrackId);
            if (mPlaybackResourcesV2Config.shouldReportPrsRequestType(contentType)) {
                reportPrsRequestType(PRSV2ResourceRequestKey.PrsVersion.PRSv1);
            }
        }
        mMediaProfiler.stop("rtwGetPlaybackResourcesAudioVideoUrls");
        return audioVideoUrls;
    }

    /**
     * Builds a request for the older service and delegates it to the V1 client's wrapper call. It
     * chooses between a combined call, which also asks for the cue point playlist and carries
     * PlayerResourcesAndParams with a QoS listener, and a plain call carrying
     * PlaybackUrlsInformation with no listener. On both branches, PlaybackSettings is requested
     * only when the specification has none of its own.
     */
    @Nonnull
    private AudioVideoUrls getAudioVideoUrlsWithoutPlaybackEnvelope(
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final Map<String, String> sessionContext,
            @Nullable final String userWatchSessionId,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nullable final RendererSchemeType rendererSchemeType,
            final boolean isPlayOnlinePlayback,
            @Nonnull final ConsumptionType consumptionType,
            @Nonnull final Optional<String> audioTrackId) throws ContentException {
        final GetPlaybackResourcesServiceClient client = mGetPlaybackResourcesServiceClient;
        final String titleId = videoSpecification.mTitleId;
        final ContentType contentType = videoSpecification.mContentType;
        final Optional<String> userWatchSessionIdOptional = Optional.fromNullable(userWatchSessionId);
        // The version is always absent on this path.
        final Optional<String> version = Optional.absent();
        final String playbackToken = videoSpecification.mPlaybackToken;
        final PlaybackSettings playbackSettings = videoSpecification.mPlaybackSettings;
        final boolean showAds = videoSpecification.mShowAds;
        final EPrivacyConsentData ePrivacyConsent = videoSpecification.mEPrivacyConsent;
        // A null among these values throws NullPointerException with the given name before any
        // request is built.
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(audioTrackId, "audioTrackId");
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        Preconditions.checkNotNull(contentType, "contentType");
        Preconditions.checkNotNull(sessionContext, "sessionContext");
        Preconditions.checkNotNull(userWatchSessionIdOptional, "userWatchSessionId");
        Preconditions.checkNotNull(version, "version");
        Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");

        // Decide whether playback urls and cue point playlist are fetched in one call
        final boolean useCombinedCall;
        // The order of the checks matters. The child-profile rule goes first, then the ads rule,
        // and only when both pass does the flag for the consumption type decide. Example: a
        // non-child profile with ads shown on a download uses mIsSSAIEnabledForDownloads.
        if (client.mShouldSuppressCuepointsForChildRole && client.mIdentity.isChild()) {
            DLog.logf("ServerInsertedPlaybackSession: Skipping combined call for child profile");
            useCombinedCall = false;
        } else if (!showAds) {
            DLog.logf("ServerInsertedPlaybackSession: Skipping combined call to suppress ads");
            useCombinedCall = false;
        } else {
            switch (consumptionType) {
                case Download:
                    useCombinedCall = client.mIsSSAIEnabledForDownloads;
                    break;
                case Streaming:
                    useCombinedCall = client.mIsSSAIEnabledForStreaming;
                    break;
                // Reached only by a ConsumptionType value other than Download and Streaming; such
                // a value falls back to the plain call.
                default:
                    DLog.logf("Unrecognized consumption type: %s", consumptionType);
                    useCombinedCall = false;
                    break;
            }
        }

        // Online playback asks for CacheResources; every other session asks for
        // ImmediateConsumption.
        final ResourceUsage resourceUsage = isPlayOnlinePlayback ? ResourceUsage.CacheResources : ResourceUsage.ImmediateConsumption;
        if (useCombinedCall) {
            final ImmutableSet<Resource> resources;
            // Settings already carried by the specification are not requested again; otherwise
            // PlaybackSettings is added alongside the URLs and the playlist.
            if (playbackSettings != null) {
                resources = ImmutableSet.of(Resource.PlaybackUrls, Resource.CuepointPlaylist);
            } else {
                resources = ImmutableSet.of(Resource.PlaybackUrls, Resource.PlaybackSettings, Resource.CuepointPlaylist);
            }
            // Waits until the external parameter holder is initialized before its advertising id
            // collector and renderer scheme controller are read.
            PlayerResourcesExternalParamHolder.waitOnInitialization();
            final AdvertisingIdCollector advertisingIdCollector = PlayerResourcesExternalParamHolder.mAdvertisingIdCollector;
            PlayerResourcesExternalParamHolder.waitOnInitialization();
            final RendererSchemeController rendererSchemeController = PlayerResourcesExternalParamHolder.mRendererSchemeController;
            // The combined call takes its advertising collector from the holder, while the plain
            // call below uses the V1 client's own collector.
            final PlayerResourcesAndParams params = new PlayerResourcesAndParams(titleId, audioTrackId, consumptionType,
                    contentType, userWatchSessionIdOptional, version, playbackEventReporter, false,
                    client.mPlaybackSupportEvaluator, rendererSchemeType, playbackToken, ePrivacyConsent,
                    advertisingIdCollector, resources, rendererSchemeController, showAds);
            // Only the combined call gets a QoS reporting listener; the plain call passes null in
            // this position.
            final GetPlaybackResourcesServiceClient.QosReportingResponseListener responseListener =
                    new GetPlaybackResourcesServiceClient.QosReportingResponseListener(client, playbackEventReporter);
            // The consumption type is converted to the device enum by its constant name. The two
            // calls differ only in the resource set, the parameter object, the listener and the
            // message string.
            return client.getAudioVideoUrlsFromPlaybackResourcesWrapper(titleId,
                    VideoMaterialTypeUtils.fromPlayersContentType(contentType),
                    com.amazon.atvplaybackdevice.types.ConsumptionType.forValue(consumptionType.name()), resourceUsage,
                    resources, params, responseListener, consumptionType, isPlayOnlinePlayback,
                    "Failed to get playback resources (PlaybackUrls, PlaybackSettings, CuePoint playlist",
                    sessionContext);
        } else {
            final PlaybackUrlsInformation information = new PlaybackUrlsInformation(titleId, audioTrackId, consumptionType,
                    contentType, userWatchSessionIdOptional, version, client.mAdvertisingIdCollector,
                    playbackEventReporter, false, client.mPlaybackSupportEvaluator, rendererSchemeType, playbackToken,
                    showAds, ePrivacyConsent);
            // Example: settings present gives just PlaybackUrls; settings absent gives
            // PlaybackUrls and PlaybackSettings.
            final ImmutableSet<Resource> resources = playbackSettings != null
                    ? ImmutableSet.of(Resource.PlaybackUrls)
                    : ImmutableSet.of(Resource.PlaybackUrls, Resource.PlaybackSettings);
            return client.getAudioVideoUrlsFromPlaybackResourcesWrapper(titleId,
                    VideoMaterialTypeUtils.fromPlayersContentType(contentType),
                    com.amazon.atvplaybackdevice.types.ConsumptionType.forValue(consumptionType.name()), resourceUsage,
                    resources, information, null, consumptionType, isPlayOnlinePlayback,
                    "Failed to get Content urls", sessionContext);
        }
    }

    /**
     * Sends one PRSv2 request built from the envelope and turns the response into URLs. A network
     * failure, a missing resources object or missing URLs each end in ContentException. Response
     * error codes are mapped through Prsv2ErrorLookup, and an error without a code becomes
     * SERVICE_ERROR. Rapid recap requests read the recap URLs, others the regular ones. A
     * specification that carries its own settings has them applied as an override on the result.
     */
    @Nonnull
    private AudioVideoUrls getAudioVideoUrlsWithPlaybackEnvelope(
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final Map<String, String> sessionContext,
            @Nonnull final RendererScheme rendererScheme,
            final boolean forValidation,
            @Nonnull final ConsumptionType consumptionType) throws ContentException {
        final ContentType contentType = videoSpecification.mContentType;
        final String titleId = videoSpecification.mTitleId;
        final boolean rapidRecapRequest = videoSpecification.isRapidRecapRequest();
        final VideoMaterialType videoMaterialType = VideoMaterialTypeUtils.fromPlayersContentType(contentType);
        final PlaybackResourcesV2 playbackResources;
        final PlaybackResourcesV2Wrapper response;
        final AudioVideoUrls audioVideoUrls;
        try {
            final PRSV2ResourceRequest.Builder requestBuilder = new PRSV2ResourceRequest.Builder();
            requestBuilder.mTitleId = titleId;
            requestBuilder.mVideoMaterialType = videoMaterialType;
            requestBuilder.mConsumptionType = consumptionType;
            requestBuilder.mResourceParamsCreator = mGetPlaybackResourcesV2ServiceClient.constructPrsV2ParamsCreator(
                    videoSpecification.mPlaybackEnvelope,
                    rendererScheme,
                    mGetPlaybackResourcesV2ServiceClient.mPlaybackSupportEvaluator,
                    contentType,
                    titleId,
                    videoSpecification.mPlaybackSettings,
                    videoSpecification.mSupportDai,
                    videoSpecification.mEPrivacyConsent,
                    rapidRecapRequest);
            requestBuilder.mSessionContext = sessionContext;
            requestBuilder.mResponseListener = null;
            requestBuilder.mForValidation = forValidation;
            // Only a BoltException thrown inside this block, including while the params creator is
            // built, becomes NETWORK_ERROR, and it keeps its message.
            response = mGetPlaybackResourcesV2ServiceClient.mGetPlaybackResourcesV2.get(requestBuilder.build());
        } catch (final BoltException be) {
            throw new ContentException(ContentError.NETWORK_ERROR, be.getMessage(), null, null);
        }
        playbackResources = response.mPlaybackResources.orNull();

        // With no resources object, a top-level error that has a code chooses the ContentError; a
        // top-level error without a code, or no error at all, gives SERVICE_ERROR.
        if (playbackResources == null) {
            final Optional<Prsv2Error> nullPlaybackResourceReporterErrorOptional = response.mError;
            if (nullPlaybackResourceReporterErrorOptional.isPresent()) {
                final Prsv2Error nullPlaybackResourcesError = nullPlaybackResourceReporterErrorOptional.get();
                if (nullPlaybackResourcesError.mCode.isPresent()) {
                    final ContentError contentError = Prsv2ErrorLookup.fromPrsv2ErrorCode(
                            Prsv2ErrorCode.fromString(nullPlaybackResourcesError.mCode.get()));
                    throw new ContentException(contentError,
                            String.format("GetLivePlaybackResources call returned an error with error code %s and message %s",
                            nullPlaybackResourcesError.mCode.get(), nullPlaybackResourcesError.mMessage.orNull()), null, null);
                } else {
                    throw new ContentException(ContentError.SERVICE_ERROR, "GetLivePlaybackResources playback resource returned null", null, null);
                }
            } else {
                throw new ContentException(ContentError.SERVICE_ERROR, "GetLivePlaybackResources playback resource returned null", null, null);
            }
        }

        // A rapid recap request reads only the recap URLs, so it fails below when they are missing
        // even if regular URLs are present.
        if (rapidRecapRequest) {
            audioVideoUrls = playbackResources.mRapidRecapUrls.orNull();
        } else {
            audioVideoUrls = playbackResources.mAudioVideoUrls.orNull();
        }
        // Stores this response's per-resource errors on the shared V2 client and replaces any map
        // from an earlier call. This happens before the URL check, so the map is set even when
        // this method then throws.
        mGetPlaybackResourcesV2ServiceClient.mErrorsByResource = playbackResources.mErrorsByResource;

        // This check uses the singleton V2 config and the V2 client's own reporting extensions
        // rather than this object's fields; it sends one PrsError report for each failed resource.
        if (PlaybackResourcesV2Config.SingletonHolder.INSTANCE.shouldReportResourceLevelErrorToREX(contentType)) {
            for (final Map.Entry<ResourceV2, Prsv2Error> errorsEntry: mGetPlaybackResourcesV2ServiceClient.mErrorsByResource.entrySet()) {
                mGetPlaybackResourcesV2ServiceClient.mRex.report(AloysiusReportingExtensions.REXType.PrsError,
                        String.format("GetLivePlaybackResources: %s %s", errorsEntry.getKey(), errorsEntry.getValue().toString()));
            }
        }

        // Missing URLs are explained first by the PlaybackUrls resource error and then by the
        // top-level response error, each only if it carries a code; otherwise SERVICE_ERROR. The
        // PlaybackUrls entry is consulted for rapid recap requests too.
        if (audioVideoUrls == null) {
            final Prsv2Error errorOfAudioVideoUrls = mGetPlaybackResourcesV2ServiceClient.mErrorsByResource.get(ResourceV2.PlaybackUrls);
            if (errorOfAudioVideoUrls != null && errorOfAudioVideoUrls.mCode.isPresent()) {
                final ContentError contentError = Prsv2ErrorLookup.fromPrsv2ErrorCode(Prsv2ErrorCode.fromString(errorOfAudioVideoUrls.mCode.get()));
                throw new ContentException(contentError,
                        String.format("GetLivePlaybackResources playbackUrls returned resource error code %s and message %s",
                        errorOfAudioVideoUrls.mCode.get(), errorOfAudioVideoUrls.mMessage.orNull()), null, null);
            } else {
                final Optional<Prsv2Error> nullAudioVideoUrlsReporterError = response.mError;
                if (nullAudioVideoUrlsReporterError.isPresent() && nullAudioVideoUrlsReporterError.get().mCode.isPresent()) {
                    final Prsv2Error nullAudioVideoUrlsError = nullAudioVideoUrlsReporterError.get();
                    final ContentError contentError = Prsv2ErrorLookup.fromPrsv2ErrorCode(
                            Prsv2ErrorCode.fromString(nullAudioVideoUrlsError.mCode.get()));
                    throw new ContentException(contentError,
                            String.format("GetLivePlaybackResources playbackUrls returned is null with error code %s and message %s",
                            nullAudioVideoUrlsError.mCode.get(), nullAudioVideoUrlsError.mMessage.orNull()), null, null);
                } else {
                    throw new ContentException(ContentError.SERVICE_ERROR, "GetLivePlaybackResources playbackUrls returned is null", null, null);
                }
            }
        }

        // The builder starts from the service result and replaces its settings override with the
        // specification's own settings after transforming them. Without such settings the service
        // result is returned as is.
        if (videoSpecification.mPlaybackSettings != null) {
            final AudioVideoUrlsBuilder audioVideoUrlsBuilder = new AudioVideoUrlsBuilder(audioVideoUrls);
            audioVideoUrlsBuilder.setPlaybackSettingsOverride(
                    new PlaybackSettingsTransformer().transform(videoSpecification.mPlaybackSettings));
            return audioVideoUrlsBuilder.build();
        } else {
            return audioVideoUrls;
        }
    }

    /**
     * Sends one PrsRequest report whose text is the version's string form, a space, then the
     * string form of the PLAYER request type.
     */
    public final void reportPrsRequestType(@Nonnull final PRSV2ResourceRequestKey.PrsVersion prsVersion) {
        mRex.report(AloysiusReportingExtensions.REXType.PrsRequest,
                String.format("%s %s", prsVersion, PRSV2ResourceRequestKey.RequestType.PLAYER));
    }
}
