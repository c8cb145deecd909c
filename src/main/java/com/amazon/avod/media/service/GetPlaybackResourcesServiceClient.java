/*
 * Calls the playback-resources service through a GetPlaybackResources dependency and turns its
 * answer into AudioVideoUrls or a typed exception. Every translation path looks the service error
 * code up in EXPECTED_CONTENT_ERRORS, where each code has an ErrorCodeWrapper holding separate
 * streaming and download results. Codes missing from the table fall back to SERVICE_ERROR or
 * AIV_LICENSE_SERVICE_CALL_FAILURE. Transport failures arrive as BoltException and are split into
 * remote service errors and plain network errors. The nested QosReportingResponseListener can be
 * passed in as the response listener; it posts a QoS event and a metric on HTTP success or
 * failure, using the client's optional QOSCommunicationService.
 */
package com.amazon.avod.media.service;

import static com.amazon.avod.content.ContentException.ContentError.DOWNLOAD_NOT_OWNED;
import static com.amazon.avod.content.ContentException.ContentError.GAME_BLACKOUT;
import static com.amazon.avod.content.ContentException.ContentError.HTTP_PROXY_ERROR;
import static com.amazon.avod.content.ContentException.ContentError.INVALID_GEO_IP;
import static com.amazon.avod.content.ContentException.ContentError.LOWER_TIER_CONCURRENCY_LIMIT;
import static com.amazon.avod.content.ContentException.ContentError.LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED;
import static com.amazon.avod.content.ContentException.ContentError.NETWORK_ERROR;
import static com.amazon.avod.content.ContentException.ContentError.SERVICE_CALL_LOAD_SHED;
import static com.amazon.avod.content.ContentException.ContentError.SERVICE_ERROR;
import static com.amazon.avod.content.ContentException.ContentError.STREAMING_NOT_OWNED;
import static com.amazon.avod.content.ContentException.ContentError.TEMPORARILY_UNAVAILABLE;
import static com.amazon.avod.media.framework.error.LicenseError.AIV_LICENSE_HTTP_PROXY_ERROR;
import static com.amazon.avod.media.framework.error.LicenseError.AIV_LICENSE_SERVICE_CALL_DOWNLOAD_NOT_OWNED;
import static com.amazon.avod.media.framework.error.LicenseError.AIV_LICENSE_SERVICE_CALL_GAME_BLACKOUT;
import static com.amazon.avod.media.framework.error.LicenseError.AIV_LICENSE_SERVICE_CALL_INVALID_GEO_IP;
import static com.amazon.avod.media.framework.error.LicenseError.AIV_LICENSE_SERVICE_CALL_LOAD_SHED;
import static com.amazon.avod.media.framework.error.LicenseError.AIV_LICENSE_SERVICE_CALL_LOWER_TIER_CONCURRENCY_LIMIT;
import static com.amazon.avod.media.framework.error.LicenseError.AIV_LICENSE_SERVICE_CALL_LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED;
import static com.amazon.avod.media.framework.error.LicenseError.AIV_LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED;
import static com.amazon.avod.media.framework.error.LicenseError.AIV_LICENSE_SERVICE_CALL_TEMPORARILY_UNAVAILABLE;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.identity.IdentityShim;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.playback.AdVastManifestDownloadedEvent;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.prs.AdditionalParams;
import com.amazon.avod.prs.GetPlaybackResources;
import com.amazon.avod.prs.GetPlaybackResourcesFromNetwork;
import com.amazon.avod.prs.GetPlaybackResourcesPlayerRequest;
import com.amazon.avod.prs.PlaybackResourcesResponseListener;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Client used to interact with the PlaybackResourcesService
 */
public class GetPlaybackResourcesServiceClient {

    /**
     * Error codes the service returns as strings, each used as a key into EXPECTED_CONTENT_ERRORS
     * below. Lookups are plain string equality, so a constant must match the service's spelling
     * exactly or its code drops to the generic fallback.
     */
    private static final String PRS_ERROR_CODE_NO_AVAILABLE_STREAMS = "PRS.NoRights.NoAvailableStreams";

    private static final String PRS_ERROR_CODE_LOAD_SHED = "PRS.CacheLoadShed";

    private static final String PRS_ERROR_CODE_INVALID_GEO_IP = "PRS.NoRights.InvalidGeoIP";

    private static final String PRS_ERROR_CODE_TEMPORARILY_UNAVAILABLE = "PRS.Dependency";

    private static final String PRS_ERROR_CODE_DEVICE_OFFLINE_LIMIT_EXCEEDED = "PRS.NoRights.DownloadLimitExceeded";

    private static final String PRS_ERROR_CODE_NOT_OWNED = "PRS.NoRights.NotOwned";

    private static final String PRS_ERROR_CODE_ANONYMIZER_IP = "PRS.NoRights.AnonymizerIP";

    private static final String PRS_ERROR_CODE_GAME_BLACKOUT = "PRS.NoRights.Blackouts";

    private static final String PRS_ERROR_CODE_LOWER_TIER_CONCURRENCY_LIMIT = "PRS.NoRights.PVLowerTierConcurrencyLimitUpgrade";

    private static final String PRS_ERROR_CODE_LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED = "PRS.NoRights.PVLowerTierDeviceNotPermittedAccess";

    /* An ImmutableMap from expected errors from PRS to the ContentException that should be thrown to the playback client.
     */
    public static final ImmutableMap<String, ErrorCodeWrapper> EXPECTED_CONTENT_ERRORS =
            new ImmutableMap.Builder<String, ErrorCodeWrapper>()
            .put(
                    PRS_ERROR_CODE_NO_AVAILABLE_STREAMS,
                    new ErrorCodeWrapper(
                            ContentError.NO_AVAILABLE_ONLINE_STREAMS,
                            ContentError.NO_AVAILABLE_ONLINE_STREAMS,
                            LicenseError.AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_ONLINE_STREAMS,
                            LicenseError.AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_ONLINE_STREAMS))
            .put(
                    PRS_ERROR_CODE_LOAD_SHED,
                    new ErrorCodeWrapper(
                            SERVICE_CALL_LOAD_SHED, 
                            SERVICE_CALL_LOAD_SHED, 
                            AIV_LICENSE_SERVICE_CALL_LOAD_SHED, 
                            AIV_LICENSE_SERVICE_CALL_LOAD_SHED))
            .put(
                    PRS_ERROR_CODE_INVALID_GEO_IP, 
                    new ErrorCodeWrapper(
                            INVALID_GEO_IP, 
                            INVALID_GEO_IP,
                            AIV_LICENSE_SERVICE_CALL_INVALID_GEO_IP,
                            AIV_LICENSE_SERVICE_CALL_INVALID_GEO_IP))
            .put(
                    PRS_ERROR_CODE_TEMPORARILY_UNAVAILABLE, 
                    new ErrorCodeWrapper(
                            TEMPORARILY_UNAVAILABLE, 
                            TEMPORARILY_UNAVAILABLE,
                            AIV_LICENSE_SERVICE_CALL_TEMPORARILY_UNAVAILABLE,
                            AIV_LICENSE_SERVICE_CALL_TEMPORARILY_UNAVAILABLE))
            .put(
                    PRS_ERROR_CODE_DEVICE_OFFLINE_LIMIT_EXCEEDED, 
                    new ErrorCodeWrapper(
                            SERVICE_ERROR, 
                            ContentError.NO_AVAILABLE_DOWNLOAD_RIGHTS,
                            LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE,
                            LicenseError.AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_DOWNLOAD_RIGHTS))
            .put(
                    PRS_ERROR_CODE_NOT_OWNED, 
                    new ErrorCodeWrapper(
                            STREAMING_NOT_OWNED, 
                            DOWNLOAD_NOT_OWNED,
                            AIV_LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED,
                            AIV_LICENSE_SERVICE_CALL_DOWNLOAD_NOT_OWNED))
            .put(
                    PRS_ERROR_CODE_ANONYMIZER_IP, 
                    new ErrorCodeWrapper(
                            HTTP_PROXY_ERROR, 
                            HTTP_PROXY_ERROR,
                            AIV_LICENSE_HTTP_PROXY_ERROR,
                            AIV_LICENSE_HTTP_PROXY_ERROR
                            ))
            .put(PRS_ERROR_CODE_GAME_BLACKOUT, 
                    new ErrorCodeWrapper(
                            GAME_BLACKOUT, 
                            GAME_BLACKOUT,
                            AIV_LICENSE_SERVICE_CALL_GAME_BLACKOUT,
                            AIV_LICENSE_SERVICE_CALL_GAME_BLACKOUT
                            ))
            .put(PRS_ERROR_CODE_LOWER_TIER_CONCURRENCY_LIMIT,
                    new ErrorCodeWrapper(
                            LOWER_TIER_CONCURRENCY_LIMIT,
                            LOWER_TIER_CONCURRENCY_LIMIT,
                            AIV_LICENSE_SERVICE_CALL_LOWER_TIER_CONCURRENCY_LIMIT,
                            AIV_LICENSE_SERVICE_CALL_LOWER_TIER_CONCURRENCY_LIMIT
                            ))
            .put(PRS_ERROR_CODE_LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED,
                    new ErrorCodeWrapper(
                            LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED,
                            LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED,
                            AIV_LICENSE_SERVICE_CALL_LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED,
                            AIV_LICENSE_SERVICE_CALL_LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED))
            .build();

    /**
     * Holds the four outcomes for one service error code: a ContentError and a LicenseError for
     * each of streaming and download. All four must be non-null, so no table entry can leave a
     * slot unset. Codes that map the same way in both modes pass the same value twice.
     */
    public static class ErrorCodeWrapper {
        public final ContentError mStreamingContentError;
        public final ContentError mDownloadContentError;
        public final LicenseError mStreamingLicenseError;
        public final LicenseError mDownloadLicenseError;

        public ErrorCodeWrapper(final ContentError streamingError, final ContentError downloadError,
                                final LicenseError streamingLicenseError, final LicenseError downloadLicenseError) {
            mStreamingContentError = Preconditions.checkNotNull(streamingError, "streamingContentError");
            mDownloadContentError = Preconditions.checkNotNull(downloadError, "downloadContentError");
            mStreamingLicenseError = Preconditions.checkNotNull(streamingLicenseError, "streamingLicenseError");
            mDownloadLicenseError = Preconditions.checkNotNull(downloadLicenseError, "downloadLicenseError");
        }

        /**
         * Any consumption type other than Streaming, including null, selects the download error.
         * For example, the NotOwned entry gives STREAMING_NOT_OWNED for Streaming and
         * DOWNLOAD_NOT_OWNED otherwise.
         */
        public ContentError getContentError(ConsumptionType consumptionType) {
            return (consumptionType == ConsumptionType.Streaming) ? mStreamingContentError : mDownloadContentError;
        }
    }

    /**
     * Performs the actual request. getAudioVideoUrlsFromPlaybackResourcesWrapper expects transport
     * failures from it as BoltException and otherwise a wrapper whose resources or error it
     * inspects.
     */
    public final GetPlaybackResources mGetPlaybackResources;

    public final QOSCommunicationService mQOSCommunicationService;
    public final PlaybackSupportEvaluator mPlaybackSupportEvaluator;
    public final AVODServiceConfig mAVODServiceConfig;
    public final AdvertisingIdCollector mAdvertisingIdCollector;

    /**
     * Copied from the constructor arguments. The two convenience constructors take both values
     * from the AVODServiceConfig singleton.
     */
    public final long mAdvertisingIdCollectorTimeoutInMillis;
    public final boolean mShouldAdvertisingIdCollectorUseStaleData;
    /**
     * Read from the same settings PlaybackUrlsInformation reads, to decide whether urls and cue
     * points are fetched in one call.
     */
    public final boolean mIsSSAIEnabledForStreaming = AdsConfig.getInstance().isSSAIEnabled();
    /**
     * Field initializers run before the constructor body, so these singleton reads happen once
     * when the client is built. Later changes to AdsConfig or the shared identity shim do not
     * reach an existing client.
     */
    public final boolean mIsSSAIEnabledForDownloads = AdsConfig.getInstance().isSSAIEnabledForDownloads();
    public final boolean mShouldSuppressCuepointsForChildRole = AdsConfig.getInstance().shouldSuppressCuepointsForChildRole();
    public final IdentityShim mIdentity = MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim();

    public GetPlaybackResourcesServiceClient(@Nonnull AVODServiceConfig avodServiceConfig, @Nonnull PlaybackSupportEvaluator playbackSupportEvaluator,
            @Nonnull QoSConfig qosConfig, @Nonnull Joiner codecJoiner, AdvertisingIdCollector advertisingIdCollector,
            final boolean shouldAdvertisingIdCollectorUseStaleData, final long advertisingIdCollectorTimeoutInMillis,
            @Nonnull GetPlaybackResources getPlaybackResources,
            @Nonnull MediaSystem mediaSystem,
            @Nonnull PlaybackResourceConfig playbackResourceConfig, QOSCommunicationService qosCommunicationService) {
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
        mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
        Preconditions.checkNotNull(qosConfig, "qosConfig");
        Preconditions.checkNotNull(codecJoiner, "joiner");

        mGetPlaybackResources = Preconditions.checkNotNull(getPlaybackResources, "getPlaybackResources");
        mAdvertisingIdCollector = advertisingIdCollector;
        mAdvertisingIdCollectorTimeoutInMillis = advertisingIdCollectorTimeoutInMillis;
        mShouldAdvertisingIdCollectorUseStaleData = shouldAdvertisingIdCollectorUseStaleData;

        Preconditions.checkNotNull(mediaSystem, "mediaSystem");
        Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig");

        playbackResourceConfig.mShouldAppendManufacturerInfo.getValue().booleanValue();
        playbackResourceConfig.mShouldAppendModelInfo.getValue().booleanValue();
        playbackResourceConfig.mShouldAppendChipsetInfo.getValue().booleanValue();
        playbackResourceConfig.mShouldAppendOSVersionInfo.getValue().booleanValue();
        playbackResourceConfig.mShouldAppendPlayerVersionParams.getValue().booleanValue();


        // Not null-checked here. QosReportingResponseListener tests it before posting QoS
        // events.
        mQOSCommunicationService = qosCommunicationService;
    }

    /**
     * For callers that supply their own GetPlaybackResources. Every other setting comes from
     * process-wide singletons, no advertising-ID collector is set, and the codec joiner joins with
     * commas, writing null entries as empty strings.
     */
    public GetPlaybackResourcesServiceClient(@Nonnull PlaybackSupportEvaluator playbackSupportEvaluator,
            @Nonnull GetPlaybackResources getPlaybackResources,
            QOSCommunicationService qosCommunicationService) {
        this(AVODServiceConfig.SingletonHolder.INSTANCE, playbackSupportEvaluator, QoSConfig.INSTANCE, Joiner.on(",").useForNull(""),
                null, AVODServiceConfig.SingletonHolder.INSTANCE.isAdvertisingIdCollectorUseStaleData(),
                AVODServiceConfig.SingletonHolder.INSTANCE.getAdvertisingIdCollectorTimeoutInMillis(),
                getPlaybackResources, MediaSystem.Holder.sInstance, PlaybackResourceConfig.SingletonHolder.INSTANCE,
                qosCommunicationService);
    }

    /**
     * Builds a network-backed GetPlaybackResources around a new GetPlaybackResourcesPlayerRequest.
     * All other settings come from the same singletons as the constructor above, and the caller's
     * advertising-ID collector is kept.
     */
    public GetPlaybackResourcesServiceClient(@Nonnull PlaybackSupportEvaluator playbackSupportEvaluator, @Nonnull AdvertisingIdCollector advertisingIdCollector,
            QOSCommunicationService qosCommunicationService) {
        this(AVODServiceConfig.SingletonHolder.INSTANCE, playbackSupportEvaluator, QoSConfig.INSTANCE, Joiner.on(",").useForNull(""),
                advertisingIdCollector, AVODServiceConfig.SingletonHolder.INSTANCE.isAdvertisingIdCollectorUseStaleData(),
                AVODServiceConfig.SingletonHolder.INSTANCE.getAdvertisingIdCollectorTimeoutInMillis(),
                new GetPlaybackResourcesFromNetwork(new GetPlaybackResourcesPlayerRequest()),
                MediaSystem.Holder.sInstance, PlaybackResourceConfig.SingletonHolder.INSTANCE, qosCommunicationService);
    }

    /*
     * Maps a PRS error code to the streaming ContentError, or SERVICE_ERROR if the code is unknown.
     */
    public static ContentException.ContentError toContentError(final String errorCode) {
        // A null code goes straight to SERVICE_ERROR, and the result is always the streaming slot.
        // For example, PRS.NoRights.DownloadLimitExceeded yields SERVICE_ERROR here because that
        // is its streaming entry, although its download entry is NO_AVAILABLE_DOWNLOAD_RIGHTS.
        return (errorCode != null && EXPECTED_CONTENT_ERRORS.get(errorCode) != null) ?
                EXPECTED_CONTENT_ERRORS.get(errorCode).getContentError(ConsumptionType.Streaming) :
                ContentError.SERVICE_ERROR;
    }

    /**
     * Entry point for constructing an AudioVideoUrls wrapper. Handles errors from PRS and from Bolt and throws an appropriate exception
     * @throws com.amazon.avod.content.ContentException
     */
    public final AudioVideoUrls getAudioVideoUrlsFromPlaybackResourcesWrapper(@Nonnull final String titleId,
            @Nullable final VideoMaterialType videoMaterialType, @Nonnull final com.amazon.atvplaybackdevice.types.ConsumptionType consumptionType,
            @Nonnull final ResourceUsage resourceUsage, @Nonnull final Set<Resource> resources,
            @Nonnull final AdditionalParams additionalParams,
            @Nullable final PlaybackResourcesResponseListener responseListener,
            @Nonnull final ConsumptionType downloadOrStream, final boolean notifyUserOnError,
            @Nonnull final String errorMessage,
            @Nonnull final Map<String, String> urlMappings) throws ContentException {

        final QATriggerPRSError qATriggerPRSError = QATriggerPRSError.SingletonHolder.INSTANCE;

        final PlaybackResourcesWrapper responseWrapper;

        // Only BoltException is caught here; any other exception from the fetch propagates to the
        // caller unchanged.
        try {
            responseWrapper = mGetPlaybackResources.get(titleId, videoMaterialType, consumptionType, resourceUsage, resources, additionalParams,
                                                             urlMappings, responseListener);

        } catch (final BoltException boltException) {
            // A service-side error arrives as the Bolt exception's component cause. An
            // AVODRemoteException cause has its code translated using the caller's streaming or
            // download choice. Any other cause, including none, becomes NETWORK_ERROR with the
            // caller's message.
            final Throwable boltCause = boltException.getComponentCause();
            if (boltCause instanceof AVODRemoteException) {
                final AVODRemoteException avodException = (AVODRemoteException)boltCause;
                throw toContentException(avodException, downloadOrStream);
            } else {
                throw new ContentException(NETWORK_ERROR, errorMessage, null, null);
            }
        }

        // The resources in the wrapper are checked first. The wrapper's own mError is consulted
        // only when no PlaybackResources came back.
        final Optional<PlaybackResources> response = responseWrapper.mPlaybackResources;

        if (response.isPresent()) {
            
            final Optional<AudioVideoUrls> audioVideoUrls = response.get().mAudioVideoUrls;
            // URLs are returned whenever present, even if mErrorsByResource also holds entries for
            // other resources.
            if (audioVideoUrls.isPresent()) {
                return audioVideoUrls.get();
            }

            final Map<Resource, PRSException> errorsByResource = response.get().mErrorsByResource;
            
            // With no URLs, resource errors are checked in a fixed priority: PlaybackUrls, then
            // PlaybackSettings, then CuepointPlaylist. Only the first one found is thrown; for
            // example, errors for both PlaybackSettings and CuepointPlaylist yield the
            // PlaybackSettings one.
            if (errorsByResource.containsKey(Resource.PlaybackUrls)) {
                throw toContentException(downloadOrStream,
                        errorsByResource.get(Resource.PlaybackUrls), notifyUserOnError);
            } else if (errorsByResource.containsKey(Resource.PlaybackSettings)) {
                throw toContentException(downloadOrStream,
                        errorsByResource.get(Resource.PlaybackSettings), notifyUserOnError);
            } else if (errorsByResource.containsKey(Resource.CuepointPlaylist)) {
                throw toContentException(downloadOrStream,
                        errorsByResource.get(Resource.CuepointPlaylist), notifyUserOnError);
            }
        } else {
            // A top-level error is translated only when it carries both an error code and a
            // message. Otherwise control falls through to the generic SERVICE_ERROR below.
            if (responseWrapper.mError.isPresent()
                    && responseWrapper.mError.get().errorCode.isPresent()
                    && responseWrapper.mError.get().message.isPresent()) {
                throw toContentException(downloadOrStream, responseWrapper.mError.get(), notifyUserOnError);
            }
        }

        // Reached when resources came back with neither URLs nor an error for any of the three
        // checked resources, or when the wrapper's error is absent or lacks a code or message.
        throw new ContentException(ContentError.SERVICE_ERROR, errorMessage, notifyUserOnError);
    }

    /*
     * Translates an AVODRemoteException thrown from a service call to a specific ContentException to be thrown to the playback client.
     */
    public static ContentException toContentException(final AVODRemoteException e, final ConsumptionType consumptionType) {
        // The remote error code also becomes the exception message, and the exception keeps e as
        // its cause along with e.mUrl. An unknown code keeps all of that but falls back to
        // SERVICE_ERROR.
        final String serviceError = e.getErrorCode();
        final ErrorCodeWrapper contentErrorWrapper = EXPECTED_CONTENT_ERRORS.get(serviceError);
        return (contentErrorWrapper != null) ?
                new ContentException(contentErrorWrapper.getContentError(consumptionType), serviceError, e, e.mUrl) :
                new ContentException(ContentError.SERVICE_ERROR, serviceError, e, e.mUrl);
    }

    /**
     * Constructs an exception that will be thrown to the playbackclient
     * @param consumptionType consumptionType
     * @param prsError PRSException
     * @param notifyUser boolean
     * @return Constructed ContentException
     */
    public final ContentException toContentException(final ConsumptionType consumptionType,
            final PRSException prsError, final boolean notifyUser) {
        // The message falls back to the error code when the service sent none. A PRSException with
        // no code, or with a code not in the table, yields a SERVICE_ERROR without any service
        // message; only the notifyUser flag carries over.
        if (prsError.errorCode.isPresent()) {
            String prsErrorCode = prsError.errorCode.get();
            final String message = prsError.message.or(prsErrorCode);

            // Translate the errorCode from PRS, or default to SERVICE_ERROR if we can't find a valid one
            ErrorCodeWrapper contentErrorWrapper = EXPECTED_CONTENT_ERRORS.get(prsErrorCode);
            if (contentErrorWrapper != null) {
                return new ContentException(contentErrorWrapper.getContentError(consumptionType), message, notifyUser);
            }
        }

        return new ContentException(ContentError.SERVICE_ERROR, notifyUser);
    }

    /**
     * Constructs an exception that will be thrown to the playbackclient
     */
    public final ContentException toContentException(final ConsumptionType consumptionType,
            final PRSException prsError) {
        // Same translation as the overload above, but it builds the exception with the
        // four-argument ContentException constructor, passing null for the last two arguments, and
        // takes no notify flag.
        if (prsError.errorCode.isPresent()) {
            final String errorCode = prsError.errorCode.get();
            final String message = prsError.message.or(errorCode);

            // Translate the errorCode from PRS, or default to SERVICE_ERROR if we can't find a valid one
            final ErrorCodeWrapper contentErrorWrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
            if (contentErrorWrapper != null) {
                return new ContentException(contentErrorWrapper.getContentError(consumptionType), message, null, null);
            }
        }

        return new ContentException(ContentError.SERVICE_ERROR, null, null, null);
    }

    /*
     * Translates an AVODRemoteException thrown from a service call to a specific DrmLicensingException to be thrown to the playback client.
     */
    public static DrmLicensingException toDrmLicensingException(final AVODRemoteException e, final ConsumptionType consumptionType, final DrmScheme activeDrmScheme) {
        // The license error is chosen directly rather than through getContentError: Streaming
        // selects mStreamingLicenseError, and any other type selects the download one. Unknown
        // codes become AIV_LICENSE_SERVICE_CALL_FAILURE, still carrying the code, cause, DRM
        // scheme and URL.
        final String serviceError = e.getErrorCode();
        final ErrorCodeWrapper contentErrorWrapper = EXPECTED_CONTENT_ERRORS.get(serviceError);
        return (contentErrorWrapper != null) ?
                new DrmLicensingException(
                        (consumptionType == ConsumptionType.Streaming) ? contentErrorWrapper.mStreamingLicenseError : contentErrorWrapper.mDownloadLicenseError,
                        serviceError, e, activeDrmScheme, e.mUrl) :
                new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE, serviceError, e, activeDrmScheme, e.mUrl);
    }

    /**
     * Unlike the ContentException overloads, a code that is present but unknown is kept as the
     * message of the AIV_LICENSE_SERVICE_CALL_FAILURE result, and a missing code gets a fixed
     * message. For example, code PRS.CacheLoadShed with no message gives
     * AIV_LICENSE_SERVICE_CALL_LOAD_SHED with the message PRS.CacheLoadShed.
     */
    public static DrmLicensingException toDrmLicensingException(final ConsumptionType consumptionType,
            final PRSException prsError, DrmScheme activeDrmScheme) {

        if (prsError.errorCode.isPresent()) {
            final String errorCode = prsError.errorCode.get();
            final String message = prsError.message.or(errorCode);

            // Translate the errorCode from PRS, or default to AIV_LICENSE_SERVICE_CALL_FAILURE if we can't find a valid one
            final ErrorCodeWrapper contentErrorWrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
            if (contentErrorWrapper != null) {
                return new DrmLicensingException(
                        (consumptionType == ConsumptionType.Streaming) ? contentErrorWrapper.mStreamingLicenseError : contentErrorWrapper.mDownloadLicenseError,
                                message, activeDrmScheme);
            } else {
                return new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE, errorCode, activeDrmScheme);
            }
        }

        return new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE, "Unknown service error fetching license", activeDrmScheme);
    }


    /**
     * Reports the outcome of each playback-resources HTTP request. Both callbacks post an
     * AdVastManifestDownloadedEvent when the owning client has a QOSCommunicationService, then
     * report the same Information metric either way. Success and failure differ only in whether
     * the QoS event carries the Bolt exception.
     */
    public static class QosReportingResponseListener implements PlaybackResourcesResponseListener<PlaybackResourcesWrapper> { 

        /**
         * The client is kept so that its mQOSCommunicationService is read on every callback rather
         * than captured once.
         */
        public final GetPlaybackResourcesServiceClient serviceClient;
        public final PlaybackEventReporter playbackEventReporter;

        public QosReportingResponseListener(
                final GetPlaybackResourcesServiceClient getPlaybackResourcesServiceClient, 
                final PlaybackEventReporter playbackEventReporter) {
            serviceClient = getPlaybackResourcesServiceClient;
            this.playbackEventReporter = playbackEventReporter;
        }

        @Override
        public void onHTTPFailure(@Nonnull final Request<PlaybackResourcesWrapper> request, @Nonnull final BoltException exception, 
                @Nonnull final DownloadStatistics stats) {
            // The failure event carries the Bolt exception in its last argument; the success event
            // below passes null there.
            QOSCommunicationService qosCommunicationService = serviceClient.mQOSCommunicationService;
            if (qosCommunicationService != null) {
                qosCommunicationService.getEventTransport()
                        .postEvent(new AdVastManifestDownloadedEvent(stats, null, String.valueOf(request.mUrl), exception));
            }
            // Reported whether or not a QoS service is present, with the same event name and label
            // as on success.
            playbackEventReporter.reportMetric(QOSEventName.Information.name(), "CombinedPlaybackResourceRequest", null, null, null);
        }

        @Override
        public void onHTTPSuccess(@Nonnull final Request<PlaybackResourcesWrapper> request, @Nonnull final Response<PlaybackResourcesWrapper> response, 
                @Nonnull final DownloadStatistics stats) {
            // Same null guard as the failure path; without a QoS service only the metric below is
            // reported.
            QOSCommunicationService qosCommunicationService = serviceClient.mQOSCommunicationService;
            if (qosCommunicationService != null) {
                qosCommunicationService.getEventTransport()
                        .postEvent(new AdVastManifestDownloadedEvent(stats, null, String.valueOf(request.mUrl), null));
            }

            // Identical to the failure-path metric, so this metric counts requests, not successes.
            playbackEventReporter.reportMetric(QOSEventName.Information.name(), "CombinedPlaybackResourceRequest", null, null, null);
        }
    }
}
