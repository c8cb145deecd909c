/*
 * Obtains a Widevine license for a title by having the DRM framework generate a license challenge,
 * sending it to a playback-resources service, and turning the reply into a WidevineLicenseResponse
 * that holds a Base64 license and content key ids. The constructor wires two clients: a V1 client
 * that sends device and consumption parameters and reports QoS through a listener, and a V2 client
 * that sends the challenge together with a playback envelope. getLicenseResponse uses V2 when an
 * envelope was requested or the shared V2 config asks for it, and V1 otherwise. Each path
 * validates the reply and throws DrmLicensingException when data is missing. Challenge generation
 * and reset notification take the same instance lock.
 */
package com.amazon.avod.media.service;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.atvplaybackresource.widevine.WidevineKeyMetadata;
import com.amazon.atvplaybackresource.widevine.WidevineLicenseConstraints;
import com.amazon.atvplaybackresource.widevine.WidevineLicenseHdcpConstraint;
import com.amazon.atvplaybackresource.widevine.WidevineLicenseKeyIdInfo;
import com.amazon.atvplaybackresource.widevine.WidevineLicenseMetadata;
import com.amazon.atvplaybackresource.widevine.WidevineLicenseResource;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.drm.widevine.WidevineLicenseResponse;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.media.service.drmv2.WidevineLicenseParamsCreator;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.avod.playbackresourcev2.Prsv2Error;
import com.amazon.avod.playbackresourcev2.ResourceV2;
import com.amazon.avod.playbackresourcev2.WidevineLicenseMetadataV2;
import com.amazon.avod.playbackresourcev2.WidevineLicenseV2;
import com.amazon.avod.prs.GetDrmLicenseResources;
import com.amazon.avod.prs.GetPlaybackResourcesFromNetwork;
import com.amazon.avod.prs.GetPlaybackResourcesPlayerRequest;
import com.amazon.avod.prs.GetWidevineLicensePlayerRequest;
import com.amazon.avod.prs.PlaybackResourcesResponseListener;
import com.amazon.avod.prs.WidevineLicenseRequest;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * All three fields are assigned once in the constructor and are final, so every call reads the
 * same clients and config.
 */
public class WidevineAvodLicensingService implements WidevineLicensingService, ResetObserver {
    /**
     * The service client for PRS V1.
     */
    public final GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;

    /**
     * The service client for PRS V2.
     */
    public final GetDrmLicenseResourcesServiceClient mGetDrmLicenseResourcesServiceClient;

    /**
     * Config that determines whether client should call PRS V1 or V2.
     */
    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config;

    /**
     * Builds both clients itself from the injected evaluator and QoS service instead of receiving
     * them. The V1 chain is player request, then network fetcher, then service client. The V2
     * chain is player request, then request factory, then service client. The V2 config is the
     * static singleton instance, so all instances of this service share it.
     */
    @Inject
    public WidevineAvodLicensingService(@Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                                        @Nonnull final QOSCommunicationService qosCommunicationService) {
        // PRS V1: Set up the GetPlaybackResourcesServiceClient
        final GetPlaybackResourcesPlayerRequest getPlaybackResourcesPlayerRequest = new GetPlaybackResourcesPlayerRequest();
        final GetPlaybackResourcesFromNetwork getPlaybackResourcesFromNetwork =
                new GetPlaybackResourcesFromNetwork(getPlaybackResourcesPlayerRequest);
        final GetPlaybackResourcesServiceClient getPlaybackResourcesServiceClient =
                new GetPlaybackResourcesServiceClient(playbackSupportEvaluator, getPlaybackResourcesFromNetwork,
                        qosCommunicationService);

        // PRS V2: Set up the GetDrmLicenseResourcesServiceClient
        final GetWidevineLicensePlayerRequest getWidevineLicensePlayerRequest = new GetWidevineLicensePlayerRequest();
        final GetDrmLicenseResources drmLicenseResourcesRequestFactory =
                new GetDrmLicenseResources(getWidevineLicensePlayerRequest);
        final GetDrmLicenseResourcesServiceClient getDrmLicenseResourcesServiceClient =
                new GetDrmLicenseResourcesServiceClient(drmLicenseResourcesRequestFactory);

        // PRS V2 Config that controls logic to determine which PRS will be called(V1 or V2)
        final PlaybackResourcesV2Config playbackResourcesV2Config = PlaybackResourcesV2Config.SingletonHolder.INSTANCE;

        // Fields are set only after all local construction is done; the null checks guard against
        // a null singleton config and state that the fields are never null.
        mGetPlaybackResourcesServiceClient = Preconditions.checkNotNull(getPlaybackResourcesServiceClient, "getPlaybackResourcesServiceClient");
        mGetDrmLicenseResourcesServiceClient = Preconditions.checkNotNull(getDrmLicenseResourcesServiceClient, "getDrmLicenseResourcesServiceClient");
        mPlaybackResourcesV2Config = Preconditions.checkNotNull(playbackResourcesV2Config, "playbackResourcesV2Config");
    }

    /**
     * Returns the license bytes held by a ByteBuffer. If the buffer has an accessible backing
     * array, that whole array is returned as is, without copying and without looking at position
     * or limit. Otherwise the bytes from position to limit are copied, which moves the position to
     * the limit. Example: a direct buffer with 16 remaining bytes yields a new 16-byte array and
     * leaves remaining() at 0.
     */
    public final byte[] getLicenseBytes(final ByteBuffer licenseBuffer) {
        // A null buffer fails at once with NullPointerException naming licenseBuffer.
        Preconditions.checkNotNull(licenseBuffer, "licenseBuffer");
        if (licenseBuffer.hasArray()) {
            return licenseBuffer.array();
        }

        final byte[] potentialLicense = new byte[licenseBuffer.remaining()];
        licenseBuffer.get(potentialLicense);
        return potentialLicense;
    }

    /**
     * Returns the license and content key ids for one title, or throws DrmLicensingException.
     * Steps run in this order: generate the challenge under the lock, build a QoS listener, choose
     * V1 or V2, then call the service and validate the reply. schemeType,
     * preferredHdcpReleaseVersion, isPrefetch, isOfflineKeyAcquisition and the listener (and so
     * eventReporter) feed only the V1 request. The V2 reply has no HDCP data, while V1 fills it
     * from the license constraints when they are present.
     */
    @Override
    public WidevineLicenseResponse getLicenseResponse(
            @Nonnull final DrmFramework drmFramework,
            @Nonnull final String titleId,
            @Nonnull final String contentSessionId,
            @Nonnull final ConsumptionType consumptionType,
            @Nonnull final String consumptionId,
            @Nonnull final ContentType contentType,
            final boolean isOfflineKeyAcquisition,
            @Nonnull final RendererSchemeType schemeType,
            final boolean shouldCacheKeys,
            @Nonnull final String preferredHdcpReleaseVersion,
            @Nonnull final boolean isPrefetch,
            @Nonnull final LicenseAcquisitionEventReporter eventReporter,
            @Nonnull final Map<String, String> sessionContext,
            @Nonnull final PlaybackEnvelope playbackEnvelope,
            final boolean isPlaybackEnvelopeRequested)
            throws DrmLicensingException {
        final byte[] challenge;
        final String base64EncodedChallenge;
        // The scheme is fixed to WIDEVINE and passed both to challenge generation and to every
        // error conversion, so each thrown exception carries this scheme.
        final DrmScheme drmScheme = DrmScheme.WIDEVINE;

        // Generation and encoding run under the instance lock, the same lock notifyReset takes, so
        // concurrent requests on one instance produce their challenges one after another. The
        // third argument is the negation of shouldCacheKeys, so caching keys passes false.
        synchronized (this) {
            challenge = drmFramework.generateLicenseChallenge(contentSessionId, drmScheme, !shouldCacheKeys);
            base64EncodedChallenge = Base64.encodeBytes(challenge);
        }

        // Reports QoS for the V1 HTTP call only, because the V2 request is built with a null
        // listener. Failures are reported with the fixed code 500 and successes with 200, not the
        // response's own status, together with the request URL and the download statistics.
        final PlaybackResourcesResponseListener<PlaybackResourcesWrapper> responseListener =
                new PlaybackResourcesResponseListener<PlaybackResourcesWrapper>() {
                    @Override
                    public void onHTTPFailure(final Request<PlaybackResourcesWrapper> request,
                            final BoltException exception,
                            final DownloadStatistics statistics) {

                        final String endpointUrl = request.mUrl.toString();
                        eventReporter.reportQOS2LicenseAcquisition(
                                false, statistics, 500, shouldCacheKeys,
                                consumptionId, endpointUrl);
                    }

                    @Override
                    public void onHTTPSuccess(final Request<PlaybackResourcesWrapper> request,
                            final Response<PlaybackResourcesWrapper> response,
                            final DownloadStatistics statistics) {

                        final String endpointUrl = request.mUrl.toString();
                        eventReporter.reportQOS2LicenseAcquisition(
                                true, statistics, 200, shouldCacheKeys, consumptionId,
                                endpointUrl);
                    }
                };

        // Determines whether Widevine license should be called from PRS V1 or V2 (true for V2);
        // the config is only consulted when no playback envelope was requested
        final boolean shouldCallPrsV2 = isPlaybackEnvelopeRequested
                || mPlaybackResourcesV2Config.shouldCallPrsV2Service(playbackEnvelope, contentType);
        if (shouldCallPrsV2) {
            // On the V2 path the envelope string is required; a null envelope fails with
            // AIV_MISSING_PLAYBACK_ENVELOPE before any request is made.
            final String envelope = playbackEnvelope.getEnvelope();
            if (envelope == null) {
                throw new DrmLicensingException(LicenseError.AIV_MISSING_PLAYBACK_ENVELOPE);
            }
            Preconditions.checkNotNull(base64EncodedChallenge, "base64EncodedChallenge");
            Preconditions.checkNotNull(sessionContext, "sessionContext");
            Preconditions.checkNotNull(titleId, "titleId");

            final WidevineLicenseV2 widevineLicense;
            // Only BoltException from the network call is caught here, and it becomes a
            // DrmLicensingException built from its text; DrmLicensingExceptions thrown inside the
            // block propagate unchanged.
            try {
                final WidevineLicenseRequest.Builder requestBuilder = new WidevineLicenseRequest.Builder();
                requestBuilder.mTitleId = Preconditions.checkNotNull(titleId, "titleId");
                Preconditions.checkNotNull(base64EncodedChallenge, "licenseChallenge");
                Preconditions.checkNotNull(envelope, "playbackEnvelope");
                // The params carry the Base64 challenge, the raw envelope string and a fixed
                // player name.
                final WidevineLicenseParamsCreator.WidevineLicenseParams licenseParams =
                        new WidevineLicenseParamsCreator.WidevineLicenseParams(base64EncodedChallenge, envelope,
                                "AndroidPlayer");
                requestBuilder.mParams = Preconditions.checkNotNull(licenseParams, "params");
                requestBuilder.mSessionContext = Preconditions.checkNotNull(sessionContext, "sessionContext");
                requestBuilder.mResponseListener = null;
                final WidevineLicenseRequest licenseRequest = requestBuilder.build();

                // The call returns the wrapper directly, and the wrapper holds resources, an
                // error, or neither.
                final PlaybackResourcesV2Wrapper playbackResourcesV2Wrapper =
                        mGetDrmLicenseResourcesServiceClient.mGetDrmLicenseResources.get(licenseRequest);
                final Optional<PlaybackResourcesV2> playbackResourcesV2 = playbackResourcesV2Wrapper.mPlaybackResources;
                // When no resources came back, a wrapper error takes precedence: it is turned into
                // a PRS exception and converted by the V1 client's converter. Only when there is
                // no error does the call fail with a generic service-call failure.
                if (!playbackResourcesV2.isPresent()) {
                    if (playbackResourcesV2Wrapper.mError.isPresent()) {
                        throw GetPlaybackResourcesServiceClient.toDrmLicensingException(consumptionType,
                                Prsv2Error.transformToPRSException(playbackResourcesV2Wrapper.mError.get()), drmScheme);
                    }
                    throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE,
                            "Failed to fetch WidevineLicense", drmScheme);
                }
                // Resources can be present without the license. In that case the per-resource
                // error for Widevine2License is used if the server sent one; otherwise the reply
                // counts as malformed.
                widevineLicense = playbackResourcesV2.get().mWidevineLicenseResource.orNull();
                if (widevineLicense == null) {
                    final Prsv2Error resourceError =
                            playbackResourcesV2.get().mErrorsByResource.get(ResourceV2.Widevine2License);
                    if (resourceError != null) {
                        throw GetPlaybackResourcesServiceClient.toDrmLicensingException(consumptionType,
                                Prsv2Error.transformToPRSException(resourceError), drmScheme);
                    }
                    throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                            "Null WidevineLicense response from server", drmScheme);
                }
            } catch (BoltException e) {
                throw new DrmLicensingException(e.toString());
            }

            // The license bytes are Base64-encoded for the caller, and a null or empty encoded
            // string is rejected as malformed.
            final String licenseV2 = Base64.encodeBytes(getLicenseBytes(widevineLicense.mLicense));
            if (Strings.isNullOrEmpty(licenseV2)) {
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                        "GetWidevineLicense succeeded but did not return a license response");
            }
            final WidevineLicenseMetadataV2 metadataV2 = widevineLicense.mMetadata;
            if (metadataV2 == null) {
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                        "GetWidevineLicense succeeded but did not return license metadata");
            }
            // Only keys whose type string equals CONTENT are collected, in server order, and keys
            // of other types are skipped. A CONTENT key with a null or empty id aborts the whole
            // call. Example: three entries where two are CONTENT with ids k1 and k2 and one has
            // another type give [k1, k2].
            final List<WidevineKeyMetadata> keyMetadataList = metadataV2.mKeyMetadata;
            final List<String> contentKeyIdsV2 = new ArrayList<>();
            for (final WidevineKeyMetadata keyMetadata : keyMetadataList) {
                if (keyMetadata.keyType.strValue.equals("CONTENT")) {
                    final String keyId = keyMetadata.id;
                    if (Strings.isNullOrEmpty(keyId)) {
                        throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                                "GetWidevineLicense succeeded but the returned content keyId is null or empty");
                    }
                    contentKeyIdsV2.add(keyId);
                }
            }
            // At least one content key id is required, so metadata with no CONTENT entries,
            // including an empty key list, is malformed.
            if (contentKeyIdsV2.isEmpty()) {
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                        "GetWidevineLicense succeeded but license metadata contentKeyIds array is empty");
            }
            final ImmutableList<String> contentKeysV2 = ImmutableList.copyOf(contentKeyIdsV2);
            Preconditions.checkNotNull(licenseV2, "widevineLicense");
            Preconditions.checkNotNull(contentKeysV2, "contentKeys");
            // V2 replies carry no HDCP version, enforcement resolution or HDCP test key id, which
            // are passed as null, -1 and null.
            return new WidevineLicenseResponse(licenseV2, contentKeysV2, null, -1, null);
        }

        // The V1 path is reached only when V2 was not chosen; these checks fail fast with
        // NullPointerException before the request is built.
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(base64EncodedChallenge, "base64EncodedChallenge");
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        Preconditions.checkNotNull(contentType, "contentType");
        Preconditions.checkNotNull(responseListener, "responseListener");
        Preconditions.checkNotNull(schemeType, "rendererSchemeType");
        Preconditions.checkNotNull(sessionContext, "sessionContext");
        // The single resource requested, which is also the key used below to look up a
        // per-resource error.
        final Resource desiredResource = Resource.Widevine2License;
        // Bundles the title, consumption and content types, the V1 client's support evaluator,
        // renderer scheme, challenge, desired resource, HDCP preference, and the prefetch and
        // offline flags into the request parameters.
        final LicenseRequestResourcesAndParams licenseRequestParams = new LicenseRequestResourcesAndParams(titleId,
                consumptionType, contentType, mGetPlaybackResourcesServiceClient.mPlaybackSupportEvaluator, schemeType,
                base64EncodedChallenge, desiredResource, preferredHdcpReleaseVersion, null, true, isPrefetch,
                isOfflineKeyAcquisition);

        final PlaybackResourcesWrapper playbackResourcesWrapper;
        try {
            // Translates player enums into the device types the V1 request needs. The consumption
            // type is mapped by enum constant name, so this relies on both enums using the same
            // names.
            final VideoMaterialType videoMaterialType = VideoMaterialTypeUtils.fromPlayersContentType(contentType);
            final com.amazon.atvplaybackdevice.types.ConsumptionType deviceConsumptionType =
                    com.amazon.atvplaybackdevice.types.ConsumptionType.forValue(consumptionType.name());
            // Requests only the desired resource for immediate consumption and passes the QoS
            // listener, so V1 calls report their HTTP outcome.
            playbackResourcesWrapper = mGetPlaybackResourcesServiceClient.mGetPlaybackResources.get(titleId,
                    videoMaterialType, deviceConsumptionType, ResourceUsage.ImmediateConsumption,
                    ImmutableSet.of(licenseRequestParams.mDesiredResource), licenseRequestParams, sessionContext,
                    responseListener);
        } catch (BoltException e) {
            // A remote service error wrapped inside the BoltException is converted using its
            // specific error. Any other cause becomes a network error that keeps the original
            // exception as its cause.
            final Throwable componentCause = e.getComponentCause();
            if (componentCause instanceof AVODRemoteException) {
                throw GetPlaybackResourcesServiceClient.toDrmLicensingException((AVODRemoteException) componentCause,
                        consumptionType, drmScheme);
            }
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR,
                    "Exception requesting WidevineLicense", e, drmScheme);
        }

        // Outcomes are handled in order: license present gives a validated response; resources
        // without a license give the per-resource error or a malformed error; no resources give
        // the wrapper error or a generic failure.
        final Optional<PlaybackResources> playbackResources = playbackResourcesWrapper.mPlaybackResources;
        if (playbackResources.isPresent()) {
            final Optional<WidevineLicenseResource> widevineLicenseResource =
                    playbackResources.get().mWidevineLicenseResource;
            if (widevineLicenseResource.isPresent()) {
                final WidevineLicenseResource licenseResource = widevineLicenseResource.get();
                final String license = Base64.encodeBytes(getLicenseBytes(licenseResource.license));
                if (Strings.isNullOrEmpty(license)) {
                    throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                            "GetWidevineLicense succeeded but did not return a license response");
                }
                // The metadata, its keyIds element and the contentKeyIds list must each be
                // non-null, the list must be non-empty and every id non-empty, or the call fails
                // as malformed. Unlike V2, every listed id is used without filtering by key type.
                final WidevineLicenseMetadata metadata = licenseResource.metadata;
                if (metadata == null) {
                    throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                            "GetWidevineLicense succeeded but did not return license metadata");
                }
                final WidevineLicenseKeyIdInfo keyIds = metadata.keyIds;
                if (keyIds == null) {
                    throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                            "GetWidevineLicense succeeded but license metadata does not have keyIds element");
                }
                final ImmutableList<String> contentKeyIds = keyIds.contentKeyIds;
                if (contentKeyIds == null) {
                    throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                            "GetWidevineLicense succeeded but license metadata contentKeyIds array is null");
                }
                if (contentKeyIds.size() < 1) {
                    throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                            "GetWidevineLicense succeeded but license metadata contentKeyIds array is empty");
                }
                for (final String contentKeyId : contentKeyIds) {
                    if (Strings.isNullOrEmpty(contentKeyId)) {
                        throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                                "GetWidevineLicense succeeded but the returned content keyId is null or empty");
                    }
                }
                final ImmutableList<String> contentKeys = ImmutableList.copyOf(contentKeyIds);
                Preconditions.checkNotNull(license, "widevineLicense");
                Preconditions.checkNotNull(contentKeys, "contentKeys");

                // The HDCP fields default to -1 pixels and a null version when the constraints or
                // the HDCP constraint are absent. When an HDCP constraint is present its version
                // string is mandatory, and the resolution falls back to -1 if omitted. Example: a
                // constraint with a version but no resolution yields that version and -1.
                final Optional<WidevineLicenseConstraints> constraints = metadata.constraints;
                int hdcpEnforcementResolutionPixels = -1;
                String hdcpVersion = null;
                if (constraints.isPresent()) {
                    final Optional<WidevineLicenseHdcpConstraint> hdcpConstraint = constraints.get().hdcp;
                    if (hdcpConstraint.isPresent()) {
                        hdcpVersion = hdcpConstraint.get().hdcp.strValue;
                        if (Strings.isNullOrEmpty(hdcpVersion)) {
                            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                                    "GetWidevineLicense succeeded but did not contain HDCP version");
                        }
                        Preconditions.checkNotNull(hdcpVersion, "hdcpVersion");
                        hdcpEnforcementResolutionPixels =
                                hdcpConstraint.get().hdcpEnforcementResolutionPixels.or(-1).intValue();
                    }
                }
                // The HDCP test key id is optional and is passed as null when absent.
                final String hdcpTestKeyId = keyIds.hdcpTestKeyId.orNull();
                return new WidevineLicenseResponse(license, contentKeys, hdcpVersion,
                        hdcpEnforcementResolutionPixels, hdcpTestKeyId);
            }
            // The PRSException stored under Widevine2License, if any, decides the thrown error.
            final Map<Resource, PRSException> errorsByResource = playbackResources.get().mErrorsByResource;
            if (errorsByResource.containsKey(desiredResource)) {
                throw GetPlaybackResourcesServiceClient.toDrmLicensingException(consumptionType,
                        errorsByResource.get(desiredResource), drmScheme);
            }
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "Null WidevineLicense response from server", drmScheme);
        }
        // When no resources came back, a wrapper-level error is converted if present; otherwise
        // the call fails with a generic service-call failure.
        if (playbackResourcesWrapper.mError.isPresent()) {
            throw GetPlaybackResourcesServiceClient.toDrmLicensingException(consumptionType,
                    playbackResourcesWrapper.mError.get(), drmScheme);
        }
        throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE,
                "Failed to fetch WidevineLicense", drmScheme);
    }

    /**
     * Only logs that challenges cannot be replayed. It takes the instance lock, so the log line is
     * never written while a challenge is being generated.
     */
    @Override
    public void notifyReset() {
        synchronized (this) {
            DLog.logf("Widevine licensing service does not support challenge replay");
        }
    }
}
