/*
 * Obtains a PlayReady license for a title by getting a license challenge from the DRM framework,
 * sending it to a licensing backend, and turning the reply into a PlayReadyLicenseResponse or a
 * DrmLicensingException. getLicenseResponse takes one of two request paths. The first is a
 * playback resources call, used unless forceReplayable is set or the V2 config asks for the V2
 * service. The second is a V2 DRM license call, which also needs a playback envelope token. When
 * the framework supports challenge replay, one challenge built from a fixed header is cached and
 * shared by later calls until notifyReset or resetState clears it. With key ID mismatch detection
 * enabled, validateLicenseResponse scans the decoded license XML with the shared pull parser and
 * uses extractKeyId to record an error for each expected key ID it does not find.
 */
package com.amazon.avod.media.service;

import android.util.Xml;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.atvplaybackresource.PlayReadyLicense;
import com.amazon.atvplaybackresource.playready.AsinResponse;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.drm.playready.PlayReadyContentIdentifier;
import com.amazon.avod.drm.playready.PlayReadyHeader;
import com.amazon.avod.drm.playready.PlayReadyLicenseChallenge;
import com.amazon.avod.drm.playready.PlayReadyLicenseResponse;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.media.service.drmv2.PlayReadyLicenseParamsCreator;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.playbackresourcev2.PlayReadyLicenseV2;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.avod.playbackresourcev2.Prsv2Error;
import com.amazon.avod.playbackresourcev2.ResourceV2;
import com.amazon.avod.prs.GetDrmLicenseResources;
import com.amazon.avod.prs.GetPlayReadyLicensePlayerRequest;
import com.amazon.avod.prs.GetPlaybackResourcesFromNetwork;
import com.amazon.avod.prs.GetPlaybackResourcesPlayerRequest;
import com.amazon.avod.prs.PlayReadyLicenseRequest;
import com.amazon.avod.prs.PlaybackResourcesResponseListener;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An AV OD implementation of the PlayReadyLicensingService.
 * This generates the PlayReady license challenge and fetches the matching license from the playback resources
 * service.
 */
public class PlayReadyAvodLicensingService implements PlayReadyLicensingService, ResetObserver
{
    /**
     * Read on every license call to decide whether key ID mismatch validation runs.
     */
    public final LicensingConfig mLicensingConfig;
    /**
     * A single pull parser created at construction and reused by every validateLicenseResponse
     * call, each of which replaces its input before parsing.
     */
    public final XmlPullParser mXmlParser;
    /**
     * Used on the first request path: its mGetPlaybackResources performs the request and its
     * mPlaybackSupportEvaluator feeds the request parameters. Its static converters also map
     * service errors to DrmLicensingException on both paths.
     */
    public final GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;
    /**
     * Its mGetDrmLicenseResources performs the request on the V2 path.
     */
    public final GetDrmLicenseResourcesServiceClient mGetDrmLicenseResourcesServiceClient;
    /**
     * Decides, per playback envelope and content type, whether getLicenseResponse uses the V2
     * path.
     */
    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config;

    // Fixed header used to generate a single reusable license challenge when the DRM framework supports
    // challenge replay.
    public static final PlayReadyHeader mFixedPlayReadyHeader =
            PlayReadyHeader.fromBase64("EAMAAAEAAQAGAzwAVwBSAE0ASABFAEEARABFAFIAIAB4AG0AbABuAHMAPQAiAGgAdAB0AHAAOgAvAC8AcwBjAGgAZQBtAGEAcwAuAG0AaQBjAHIAbwBzAG8AZgB0AC4AYwBvAG0ALwBEAFIATQAvADIAMAAwADcALwAwADMALwBQAGwAYQB5AFIAZQBhAGQAeQBIAGUAYQBkAGUAcgAiACAAdgBlAHIAcwBpAG8AbgA9ACIANAAuADAALgAwAC4AMAAiAD4APABEAEEAVABBAD4APABQAFIATwBUAEUAQwBUAEkATgBGAE8APgA8AEsARQBZAEwARQBOAD4AMQA2ADwALwBLAEUAWQBMAEUATgA+ADwAQQBMAEcASQBEAD4AQQBFAFMAQwBUAFIAPAAvAEEATABHAEkARAA+ADwALwBQAFIATwBUAEUAQwBUAEkATgBGAE8APgA8AEsASQBEAD4ANgBnADYARABEAFUAUwBkAHYAVQB5AG0AMQB5AGYARgBmADIAagBrACsAQQA9AD0APAAvAEsASQBEAD4APABDAEgARQBDAEsAUwBVAE0APgBLAGEATwBzAGMASwB4AE4AagA2ADQAPQA8AC8AQwBIAEUAQwBLAFMAVQBNAD4APABMAEEAXwBVAFIATAA+AGgAdAB0AHAAcwA6AC8ALwBwAHIAbABzAC4AYQB0AHYALQBwAHMALgBhAG0AYQB6AG8AbgAuAGMAbwBtAC8AYwBkAHAAPAAvAEwAQQBfAFUAUgBMAD4APABDAFUAUwBUAE8ATQBBAFQAVABSAEkAQgBVAFQARQBTAD4APABJAEkAUwBfAEQAUgBNAF8AVgBFAFIAUwBJAE8ATgA+ADcALgAxAC4AMQA0ADMAOQAuADAAPAAvAEkASQBTAF8ARABSAE0AXwBWAEUAUgBTAEkATwBOAD4APAAvAEMAVQBTAFQATwBNAEEAVABUAFIASQBCAFUAVABFAFMAPgA8AC8ARABBAFQAQQA+ADwALwBXAFIATQBIAEUAQQBEAEUAUgA+AA==");

    /**
     * Filled lazily under the lock on this in getLicenseResponse and cleared by resetState. Null
     * means the next replay-capable call must generate a new challenge from the fixed header.
     */
    public PlayReadyLicenseChallenge mFixedLicenseChallenge = null;

    /**
     * Constructor.
     * @param playbackSupportEvaluator Allows querying content support for a playback session.
     */
    public PlayReadyAvodLicensingService(final PlaybackSupportEvaluator playbackSupportEvaluator,
                                         final QOSCommunicationService qosCommunicationService) {
        // Each dependency is wrapped in checkNotNull, so a missing singleton or parser fails when
        // the service is built rather than on the first license request.
        mLicensingConfig = Preconditions.checkNotNull(LicensingConfig.getInstance(), "config");
        mXmlParser = Preconditions.checkNotNull(Xml.newPullParser(), "xmlParser");
        // The service client combines the caller's support evaluator, a network fetcher built on a
        // player request, and the QOS service.
        mGetPlaybackResourcesServiceClient = Preconditions.checkNotNull(
                new GetPlaybackResourcesServiceClient(
                        playbackSupportEvaluator,
                        new GetPlaybackResourcesFromNetwork(new GetPlaybackResourcesPlayerRequest()),
                        qosCommunicationService),
                "getPlaybackResourcesServiceClient");
        // The V2 client wraps a fetcher built on a PlayReady license player request.
        mGetDrmLicenseResourcesServiceClient = Preconditions.checkNotNull(
                new GetDrmLicenseResourcesServiceClient(
                        new GetDrmLicenseResources(new GetPlayReadyLicensePlayerRequest())),
                "getDrmLicenseResourcesServiceClient");
        // Taken from the config singleton holder rather than passed in by the caller.
        mPlaybackResourcesV2Config = Preconditions.checkNotNull(PlaybackResourcesV2Config.SingletonHolder.INSTANCE,
                "playbackResourcesV2Config");
    }

    // Extracts the first KeyID from a Base64 encoded license response that matches one of the provided content
    // identifiers. Every 16 byte window of the decoded response is compared against the known KeyIDs.
    public PlayReadyContentIdentifier extractKeyId(final String licenseResponse, final List<PlayReadyContentIdentifier> contentIdentifiers) throws IOException {
        // Returns null when the response is null, has fewer than 16 characters, or when there are
        // no identifiers to match. The length check applies to the Base64 text, not to the decoded
        // bytes.
        if (licenseResponse == null || licenseResponse.length() < 16 || contentIdentifiers.isEmpty()) {
            return null;
        }

        // KeyIDs are looked up by the hash of their decoded bytes
        final Map<Integer, PlayReadyContentIdentifier> keyIds = Maps.newHashMapWithExpectedSize(contentIdentifiers.size());
        // Identifiers without a Base64 key ID are skipped. If two identifiers decode to the same
        // bytes, the later one replaces the earlier under the shared hash key.
        for (final PlayReadyContentIdentifier contentIdentifier : contentIdentifiers) {
            if (contentIdentifier.getKeyIdBase64() != null) {
                final int keyIdHash = Arrays.hashCode(Base64.decode(contentIdentifier.getKeyIdBase64()));
                keyIds.put(keyIdHash, contentIdentifier);
            }
        }
        // If no identifier carried a key ID, no window can match, so the response is not decoded
        // at all.
        if (keyIds.isEmpty()) {
            return null;
        }

        final byte[] decodedResponse = Base64.decode(licenseResponse);

        // Slides a 16-byte window forward one byte at a time and hashes its contents. For a
        // 40-byte decoded response the loop runs while i < 24, so windows start at offsets 0
        // through 23.
        for (int i = 0; i < (decodedResponse.length - 16); i++) {
            final int potentialKeyIdHash = Arrays.hashCode(Arrays.copyOfRange(decodedResponse, i, i + 16));

            // The first hit wins, so the identifier returned is the one whose key bytes appear
            // earliest in the decoded response.
            if (keyIds.containsKey(potentialKeyIdHash)) {
                return keyIds.get(potentialKeyIdHash);
            }
        }

        return null;
    }

    @Override
    public PlayReadyLicenseResponse getLicenseResponse(final DrmFramework drmFramework,
                                                       final PlayReadyContentIdentifier contentIdentifier,
                                                       final ConsumptionType consumptionType,
                                                       final String consumptionId,
                                                       final ContentType contentType,
                                                       final boolean is4kAllocation,
                                                       final boolean requiresSlsUrl,
                                                       final RendererSchemeType videoRendererSchemeType,
                                                       final boolean preferDeferredDeviceDrm,
                                                       final String playbackSessionId,
                                                       final boolean audioOnlyMetadataParsing,
                                                       final LicenseAcquisitionEventReporter reporter,
                                                       final Map<String, String> sessionContext,
                                                       final PlaybackEnvelope playbackEnvelope,
                                                       final boolean forceReplayable) throws DrmLicensingException {
        // Ask the DRM framework for a PlayReady challenge
        final PlayReadyLicenseChallenge getPlayReadyLicenseChallenge;
        // The lock on this keeps concurrent callers from each creating the cached challenge, and
        // stops resetState, which also locks this, from clearing it mid-creation. Because the
        // non-replay branch generates its challenge inside the same lock, all challenge generation
        // through this instance runs one call at a time.
        synchronized (this) {
            if (drmFramework.supportsChallengeReplay()) {
                // Reuse the same license challenge, generated once from the fixed header.
                if (mFixedLicenseChallenge == null) {
                    // The third argument is the inverse of preferDeferredDeviceDrm. The fixed
                    // header's Base64 form is used in place of the content's own header.
                    final byte[] licenseChallenge = drmFramework.generateLicenseChallenge(
                            mFixedPlayReadyHeader.mHeaderAsBase64,
                            DrmScheme.PLAYREADY,
                            !preferDeferredDeviceDrm);
                    // The null check comes before caching, so a failed generation leaves the cache
                    // empty and the next call tries again.
                    if (licenseChallenge == null) {
                        throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE,
                                "PlayReady returned a null license challenge for the fixed PlayReady header object",
                                DrmScheme.PLAYREADY);
                    }

                    mFixedLicenseChallenge = new PlayReadyLicenseChallenge(licenseChallenge);
                }
                getPlayReadyLicenseChallenge = mFixedLicenseChallenge;
            } else {
                // Without replay support, each call builds a fresh challenge from the content
                // identifier's own header. This branch has no null check on the result.
                final byte[] licenseChallenge = drmFramework.generateLicenseChallenge(
                        contentIdentifier.mHeader.mHeaderAsBase64,
                        DrmScheme.PLAYREADY,
                        !preferDeferredDeviceDrm);
                getPlayReadyLicenseChallenge = new PlayReadyLicenseChallenge(licenseChallenge);
            }
        }
        
        // A one-element list is passed to validation, so at most one key ID mismatch can be
        // recorded per call.
        final ImmutableList<PlayReadyContentIdentifier> contentIdentifiers = ImmutableList.of(contentIdentifier);

        // This listener only reports license acquisition QOS: success or failure, 200 or 500, the
        // deferred DRM flag, the consumption ID and the request URL. Only the first path attaches
        // it; the V2 request sets its listener to null.
        final PlaybackResourcesResponseListener<PlaybackResourcesWrapper> responseListener = new PlaybackResourcesResponseListener<PlaybackResourcesWrapper>() {

			@Override
			public void onHTTPFailure(Request<PlaybackResourcesWrapper> request,
					BoltException exception, DownloadStatistics statistics) {
				reporter.reportQOS2LicenseAcquisition(false, statistics, 500,
		            			preferDeferredDeviceDrm,consumptionId,request.mUrl.toString());
			}

			@Override
			public void onHTTPSuccess(Request<PlaybackResourcesWrapper> request, 
					Response<PlaybackResourcesWrapper> response,
					DownloadStatistics statistics) {
								reporter.reportQOS2LicenseAcquisition(true, statistics, 200,
		            							preferDeferredDeviceDrm,consumptionId,request.mUrl.toString());

			}
        	
        };

        // The first path runs when forceReplayable is false and the config does not ask for V2.
        // Every branch inside this block returns or throws, so the code after it runs only for V2
        // requests.
        if (!forceReplayable && !mPlaybackResourcesV2Config.shouldCallPrsV2Service(playbackEnvelope, contentType)) {
            final String base64Challenge = getPlayReadyLicenseChallenge.asBase64();
            // These checks throw a NullPointerException naming the missing argument before any
            // network request is built.
            Preconditions.checkNotNull(contentIdentifier, "contentIdentifier");
            Preconditions.checkNotNull(base64Challenge, "base64EncodedChallenge");
            Preconditions.checkNotNull(consumptionType, "consumptionType");
            Preconditions.checkNotNull(contentType, "contentType");
            Preconditions.checkNotNull(responseListener, "responseListener");
            Preconditions.checkNotNull(videoRendererSchemeType, "rendererSchemeType");
            Preconditions.checkNotNull(sessionContext, "sessionContext");

            // Kept in a local because the same resource is used later to look up a per-resource
            // error in the response.
            final Resource desiredResource = Resource.PlayReadyLicense;
            final LicenseRequestResourcesAndParams requestParams = new LicenseRequestResourcesAndParams(
                    contentIdentifier.mTitleId, consumptionType, contentType,
                    mGetPlaybackResourcesServiceClient.mPlaybackSupportEvaluator, videoRendererSchemeType,
                    base64Challenge, desiredResource, playbackSessionId, contentIdentifier.getKeyId(),
                    requiresSlsUrl, audioOnlyMetadataParsing, is4kAllocation);

            final PlaybackResourcesWrapper playbackResourcesWrapper;
            try {
                // Player-side enums are converted to the service's types, with the consumption
                // type matched by its enum name.
                final VideoMaterialType videoMaterialType = VideoMaterialTypeUtils.fromPlayersContentType(contentType);
                final com.amazon.atvplaybackdevice.types.ConsumptionType prsConsumptionType =
                        com.amazon.atvplaybackdevice.types.ConsumptionType.forValue(consumptionType.name());
                playbackResourcesWrapper = mGetPlaybackResourcesServiceClient.mGetPlaybackResources.get(
                        contentIdentifier.mTitleId, videoMaterialType, prsConsumptionType,
                        ResourceUsage.ImmediateConsumption, ImmutableSet.of(requestParams.mDesiredResource),
                        requestParams, sessionContext, responseListener);
            } catch (BoltException e) {
                // A remote error carried as the component cause is mapped by the service client
                // using the consumption type. Any other transport failure becomes a network error.
                final Throwable componentCause = e.getComponentCause();
                if (componentCause instanceof AVODRemoteException) {
                    throw GetPlaybackResourcesServiceClient.toDrmLicensingException(
                            (AVODRemoteException) componentCause, consumptionType, DrmScheme.PLAYREADY);
                }
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR,
                        "Exception requesting PlayReadyLicense", e, DrmScheme.PLAYREADY);
            }

            // Result handling checks, in order: a license, then a per-resource error, then a
            // malformed-response error. When no resources came back at all, it uses the wrapper's
            // error, then a generic call failure.
            final Optional<PlaybackResources> playbackResources = playbackResourcesWrapper.mPlaybackResources;
            if (playbackResources.isPresent()) {
                final Optional<PlayReadyLicense> playReadyLicenseOptional = playbackResources.get().mPlayReadyLicense;
                if (playReadyLicenseOptional.isPresent()) {
                    final PlayReadyLicense playReadyLicense = playReadyLicenseOptional.get();
                    // Read once before parsing, so one response is validated against one config
                    // value.
                    final boolean keyIdMismatchDetectionEnabled = mLicensingConfig.getKeyIdMismatchDetectionEnabled();
                    final PlayReadyLicenseResponse.Builder licenseResponseBuilder;
                    try {
                        final Optional<?> asinResponse = playReadyLicense.asinResponse;
                        if (!asinResponse.isPresent()) {
                            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                                    "GetPlayReadyLicense succeeded but returned no request responses",
                                    DrmScheme.PLAYREADY);
                        }
                        licenseResponseBuilder = PlayReadyLicenseResponse.newBuilder();
                        // The asin and statusCode get calls throw IllegalStateException when the
                        // value is absent, as Guava Optional does. The catch below turns that into
                        // a malformed-response error.
                        final AsinResponse response = (AsinResponse) asinResponse.get();
                        final String asin = response.asin.get();
                        final String status = response.statusCode.get().strValue;
                        // When the message is absent, "none" is used in the log and in any error
                        // built from it.
                        final String message = response.message.or("none");
                        DLog.logf("Response: ASIN %s, status %s, message \"%s\"", asin, status, message);

                        // Only a GRANTED status yields a SOAP license body, and a granted response
                        // without a non-empty encoded license is treated as malformed.
                        if (status.equals("GRANTED")) {
                            final Optional<String> encodedLicenseResponse = playReadyLicense.encodedLicenseResponse;
                            if (!encodedLicenseResponse.isPresent() || encodedLicenseResponse.get().isEmpty()) {
                                throw new DrmLicensingException(
                                        LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                                        "GetPlayReadyLicense succeeded but did not return a license response",
                                        DrmScheme.PLAYREADY);
                            }
                            licenseResponseBuilder.mSoapResponse = encodedLicenseResponse.get();
                        } else {
                            // Maps the status to an error. For example, "DENIED" becomes
                            // AIV_PLAYREADY_SERVICE_REQUEST_DENIED, and any status other than
                            // DEGRADED, DENIED or ERROR is treated as a malformed response.
                            final LicenseError licenseError = status.equals("DEGRADED")
                                    ? LicenseError.AIV_PLAYREADY_SERVICE_REQUEST_DEGRADED
                                    : status.equals("DENIED")
                                    ? LicenseError.AIV_PLAYREADY_SERVICE_REQUEST_DENIED
                                    : status.equals("ERROR")
                                    ? LicenseError.AIV_PLAYREADY_SERVICE_REQUEST_ERROR
                                    : LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE;
                            final DrmLicensingException exception = new DrmLicensingException(licenseError, message);
                            // Errors are keyed by ASIN, and an existing entry for the same ASIN is
                            // kept.
                            if (licenseResponseBuilder.mErrorMap.get(asin) == null) {
                                licenseResponseBuilder.mErrorMap.put(asin, exception);
                            }
                            // A refused status does not throw. The built response carries a null
                            // SOAP body plus the error in its error map, and the caller must check
                            // for it.
                            licenseResponseBuilder.mSoapResponse = null;
                        }
                    } catch (IllegalStateException e) {
                        throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                                "IllegalStateException: " + e.getMessage(), DrmScheme.PLAYREADY);
                    }

                    // Validation needs a SOAP body, so refused responses are never checked for key
                    // ID mismatches.
                    if (keyIdMismatchDetectionEnabled && licenseResponseBuilder.mSoapResponse != null) {
                        validateLicenseResponse(licenseResponseBuilder, contentIdentifiers);
                    }
                    return licenseResponseBuilder.build();
                }

                // Reached only when resources came back without a license. A service error for the
                // PlayReady license resource is preferred over the generic malformed-response
                // error.
                final Map<?, ?> errorsByResource = playbackResources.get().mErrorsByResource;
                if (errorsByResource.containsKey(desiredResource)) {
                    throw GetPlaybackResourcesServiceClient.toDrmLicensingException(consumptionType,
                            (PRSException) errorsByResource.get(desiredResource), DrmScheme.PLAYREADY);
                }
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                        "Null PlayReadyLicense response from server", DrmScheme.PLAYREADY);
            }

            // Reached when the wrapper holds no resources at all.
            if (playbackResourcesWrapper.mError.isPresent()) {
                throw GetPlaybackResourcesServiceClient.toDrmLicensingException(consumptionType,
                        playbackResourcesWrapper.mError.get(), DrmScheme.PLAYREADY);
            }
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE,
                    "Failed to fetch PlayReadyLicense", DrmScheme.PLAYREADY);
        }

        // The V2 path cannot run without an envelope token and fails with a dedicated error before
        // any challenge is used.
        final String playbackEnvelopeToken = playbackEnvelope.getEnvelope();
        if (playbackEnvelopeToken == null) {
            throw new DrmLicensingException(LicenseError.AIV_MISSING_PLAYBACK_ENVELOPE);
        }

        final String base64Challenge = getPlayReadyLicenseChallenge.asBase64();
        Preconditions.checkNotNull(contentIdentifier, "contentIdentifier");
        Preconditions.checkNotNull(base64Challenge, "base64EncodedChallenge");
        Preconditions.checkNotNull(sessionContext, "sessionContext");

        final PlayReadyLicenseV2 playReadyLicenseV2;
        try {
            final PlayReadyLicenseRequest.Builder requestBuilder = new PlayReadyLicenseRequest.Builder();
            // The title ID and key ID are both required on this path. A null key ID throws a
            // NullPointerException instead of a DrmLicensingException.
            requestBuilder.mTitleId = Preconditions.checkNotNull(contentIdentifier.mTitleId, "titleId");
            final String keyId = contentIdentifier.getKeyId();
            Preconditions.checkNotNull(base64Challenge, "licenseChallenge");
            Preconditions.checkNotNull(playbackEnvelopeToken, "playbackEnvelope");
            Preconditions.checkNotNull(keyId, "keyId");
            // The requiresSlsUrl flag picks the streaming technology string: true sends
            // "MPEG_DASH" and false sends "SMOOTH_STREAMING".
            final String streamingTechnology = requiresSlsUrl ? "MPEG_DASH" : "SMOOTH_STREAMING";
            requestBuilder.mParams = new PlayReadyLicenseParamsCreator.PlayReadyParams(base64Challenge,
                    playbackEnvelopeToken, keyId, streamingTechnology, "AndroidPlayer");
            requestBuilder.mSessionContext = Preconditions.checkNotNull(sessionContext, "sessionContext");
            // No QOS listener is attached here, so V2 requests are not reported through the
            // reporter.
            requestBuilder.mResponseListener = null;

            final PlaybackResourcesV2Wrapper getDrmPlaybackResourcesWrapper =
                    mGetDrmLicenseResourcesServiceClient.mGetDrmLicenseResources.get(requestBuilder.build());
            final Optional<?> playbackResources = getDrmPlaybackResourcesWrapper.mPlaybackResources;
            if (!playbackResources.isPresent()) {
                // V2 errors go through transformToPRSException first, so both paths share the same
                // error mapping.
                if (getDrmPlaybackResourcesWrapper.mError.isPresent()) {
                    throw GetPlaybackResourcesServiceClient.toDrmLicensingException(consumptionType,
                            Prsv2Error.transformToPRSException(getDrmPlaybackResourcesWrapper.mError.get()),
                            DrmScheme.PLAYREADY);
                }
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE,
                        "Failed to fetch PlayReadyLicense", DrmScheme.PLAYREADY);
            }

            final PlaybackResourcesV2 playbackResourcesV2 = (PlaybackResourcesV2) playbackResources.get();
            playReadyLicenseV2 = playbackResourcesV2.mPlayReadyLicense.orNull();
            // A missing license with a per-resource error for PlayReadyLicense throws that mapped
            // error; otherwise the response is treated as malformed.
            if (playReadyLicenseV2 == null) {
                final Prsv2Error licenseError = playbackResourcesV2.mErrorsByResource.get(ResourceV2.PlayReadyLicense);
                if (licenseError != null) {
                    throw GetPlaybackResourcesServiceClient.toDrmLicensingException(consumptionType,
                            Prsv2Error.transformToPRSException(licenseError), DrmScheme.PLAYREADY);
                }
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                        "Null PlayReadyLicense response from server", DrmScheme.PLAYREADY);
            }
        } catch (BoltException e) {
            // On this path any transport failure becomes a DrmLicensingException built only from
            // the exception's string, without the network error code used on the first path.
            throw new DrmLicensingException(e.toString());
        }

        Preconditions.checkNotNull(contentIdentifiers, "contentIdentifiers");
        Preconditions.checkNotNull(playReadyLicenseV2, "playReadyLicense");
        final Optional<String> encodedLicenseResponse = playReadyLicenseV2.mEncodedLicenseResponse;
        // An absent or empty encoded license is rejected, so the SOAP body below is always
        // non-empty.
        if (!encodedLicenseResponse.isPresent() || encodedLicenseResponse.get().isEmpty()) {
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetPlayReadyLicense succeeded but did not return a license response", DrmScheme.PLAYREADY);
        }

        final PlayReadyLicenseResponse.Builder licenseResponseBuilder = PlayReadyLicenseResponse.newBuilder();
        licenseResponseBuilder.mSoapResponse = encodedLicenseResponse.get();
        // Unlike the first path, no null-body check is needed because a body is guaranteed here.
        if (mLicensingConfig.getKeyIdMismatchDetectionEnabled()) {
            validateLicenseResponse(licenseResponseBuilder, contentIdentifiers);
        }
        return licenseResponseBuilder.build();
    }

    @Override
    public void notifyReset() {
        // An external reset drops the cached replay challenge by delegating to resetState.
        resetState();
    }

    // Parses the license response XML and records a KeyID mismatch error for every content identifier whose KeyID
    // is not found inside a License element.
    public PlayReadyLicenseResponse.Builder validateLicenseResponse(
            final PlayReadyLicenseResponse.Builder licenseResponseBuilder,
            final List<PlayReadyContentIdentifier> contentIdentifiers) {

        // Works on a copy so the caller's list is not changed. Matched identifiers are removed, so
        // each can match only once and later text segments search a smaller set.
        final List<PlayReadyContentIdentifier> remainingContentIdentifiers = Lists.newArrayList(contentIdentifiers);
        final String licenseResponse = licenseResponseBuilder.mSoapResponse;

        try {
            // The decoded bytes become a String using the platform default charset before being
            // parsed as XML.
            mXmlParser.setInput(new StringReader(new String(Base64.decode(licenseResponse))));
            int event = mXmlParser.next();
            boolean inLicenseTag = false;

            // inLicenseTag becomes true only on a License start tag, and every later non-text
            // event resets it. Only text directly inside a License element, before any child tag
            // or end tag, is scanned. For example, in <License>ABC</License> the text ABC is
            // searched for key IDs.
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.TEXT && inLicenseTag) {
                    final PlayReadyContentIdentifier contentIdentifier
                            = extractKeyId(mXmlParser.getText(), remainingContentIdentifiers);

                    if (contentIdentifier != null) {
                        remainingContentIdentifiers.remove(contentIdentifier);
                    }
                }
                else
                {
                    inLicenseTag = Objects.equal(mXmlParser.getName(), "License") && event == XmlPullParser.START_TAG;
                }

                event = mXmlParser.next();
            }
        } catch (final XmlPullParserException | IOException e) {
            // When parsing fails, the builder is returned unchanged, so no mismatch errors are
            // recorded for that response.
            DLog.exceptionf(e, "Unable to parse licensing server response XML. Cancelling response validation.");
            return licenseResponseBuilder;
        }

        final StringBuilder sb = new StringBuilder();
        // Identifiers left over were not found in any License text. Those without a key ID are
        // never reported.
        for (final PlayReadyContentIdentifier contentIdentifier : remainingContentIdentifiers) {
            if (contentIdentifier.getKeyId() != null) {
                final String message = String.format(Locale.US, " KeyID mismatch detected for %s: expected %s",
                        contentIdentifier.mTitleId, contentIdentifier.getKeyId());
                sb.append(message);

                final DrmLicensingException exception = new DrmLicensingException(
                        LicenseError.AIV_PLAYREADY_SERVICE_CALL_KEYID_MISMATCH, message, DrmScheme.PLAYREADY);

                // An existing error for the same title ID is kept, and the mismatch is then only
                // logged.
                if (licenseResponseBuilder.mErrorMap.get(contentIdentifier.mTitleId) == null) {
                    licenseResponseBuilder.mErrorMap.put(contentIdentifier.mTitleId, exception);
                }
            }
        }

        final String errorInfo = sb.toString();
        // All mismatch messages are logged as one line, and only when at least one was produced.
        if (!Strings.isNullOrEmpty(errorInfo)) {
            DLog.logf(errorInfo);
        }

        // The same builder that was passed in is returned, updated in place.
        return licenseResponseBuilder;
    }

    @Override
    public synchronized void resetState() {
        DLog.logf("Clearing cached license challenge to force a new one to be generated");
        mFixedLicenseChallenge = null;
    }
}
