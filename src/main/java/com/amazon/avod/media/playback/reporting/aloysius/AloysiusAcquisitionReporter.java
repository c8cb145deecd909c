/*
 * Listens on a content-management event bus and an ad event transport for download outcomes (trick
 * play, media fragments, manifests, DRM licenses, ad manifests and ad MP4s), turns each into an
 * AcquisitionMediaEvent and adds it to the media event queue. Call initialize to register with the
 * buses, terminate to unregister, and initializeVideoPlayback to supply the controller that
 * quality-cap reporting needs. Every handler fills the nested Builder the same way: an Asset (type
 * and consumption id), a Request (server, URL, fragment details, caps), a Response (type, code,
 * bytes, truncated headers) and a Performance block of millisecond timings converted from
 * nanoseconds. Errors are classified either from download-service exceptions or from a
 * ContentException's status code and content error kind. Handlers that resolve hostnames with
 * getHostname log a MalformedURLException and skip the event.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import androidx.core.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.event.ContentEventErrorBase;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.DrmLicenseDownloadEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.exceptions.InvalidCDNResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkIOException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NoDataConnectionException;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.event.playback.AdAcquisitionDownloadedEvent;
import com.amazon.avod.playback.event.playback.AdAcquisitionErroredEvent;
import com.amazon.avod.playback.event.playback.AdVastManifestDownloadedEvent;
import com.amazon.avod.playback.event.playback.TrickPlayDownloadCancelledEvent;
import com.amazon.avod.playback.event.playback.TrickPlayDownloadErrorEvent;
import com.amazon.avod.playback.event.playback.TrickPlayDownloadSuccessEvent;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JSONUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.policy.RetryLimitException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.eventbus.Subscribe;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Listens for download related events on the content manager's and the ad event buses,
 * converts them into acquisition media events and forwards these via a {@link MediaEventQueue}
 */
public class AloysiusAcquisitionReporter implements MediaEventReporter {
    /**
     * Maximum length of each header name after truncation in getFormattedHeadersFromMapList.
     */
    private static final int ACQUISITION_RESPONSE_HEADER_KEY_STRING_LENGTH = 50;
    /**
     * Maximum length of each header value after truncation in getFormattedHeadersFromMapList.
     */
    private static final int ACQUISITION_RESPONSE_HEADER_VALUE_STRING_LENGTH = 200;
    /**
     * Substituted for a missing consumption id or an unparsable hostname, so the null checks in
     * the builders still pass.
     */
    private static final String EMPTY_STRING = "";

    // EventBus to capture events regarding content acquisition
    private final ContentManagementEventBus mEventBus;
    
    // EventBus for events from the adApplication layer
    private final AdEventTransport mAdEventTransport;

    /**
     * Destination of every built event; each handler call adds at most one event.
     */
    private final MediaEventQueue mMediaEventQueue;
    /**
     * When true, non-init video fragment requests also carry their resolution and their duration
     * in milliseconds.
     */
    private final boolean mShouldReportFragmentInformation;
    /**
     * When true, fragment-download requests carry the holder's quality score; otherwise the score
     * keeps the double default of 0.0.
     */
    private final boolean mShouldReportQualityScore;
    /**
     * Supplies the fallback consumption id for trick play, DRM and ad manifest events; the
     * constructor rejects null.
     */
    private final ConsumptionIdProvider mConsumptionIdProvider;
    /**
     * Converts the nanosecond timings in DownloadStatistics to milliseconds; toMillis truncates,
     * so 1,999,999 ns becomes 1 ms.
     */
    private final TimeUnit nanoConverter = TimeUnit.NANOSECONDS;
    /**
     * Quality-cap info is added only when this is true and a playback controller has also been
     * supplied.
     */
    private final boolean mShouldReportQualityCapInfo;

    /**
     * Not final because it is set after construction; while it is null, buildRequestQualityCapInfo
     * adds no cap fields.
     */
    private PlaybackExperienceController mPlaybackExperienceController;

    /**
     * Registers this object with each bus that was supplied. A null bus is skipped, so events from
     * that source are never reported.
     */
    @Override
    public void initialize() {
        if (null != mEventBus) {
            mEventBus.registerEventBusHandler(this);
        }

        if (null != mAdEventTransport) {
            mAdEventTransport.registerEventBusHandler(this);
        }
    }

    /**
     * Undoes initialize for the same buses; no events arrive through them after this returns.
     */
    @Override
    public void terminate() {
        if (null != mEventBus) {
            mEventBus.unregisterEventBusHandler(this);
        }
        
        if (null != mAdEventTransport) {
            mAdEventTransport.unregisterEventBusHandler(this);
        }
    }
    
    /**
     * Stores the controller read by buildRequestQualityCapInfo. Only requests built after this
     * call carry cap info, and passing null turns cap reporting off again.
     */
    public void initializeVideoPlayback(final PlaybackExperienceController playbackExperienceController) {
        this.mPlaybackExperienceController = playbackExperienceController;
    }

    /**
     * Reads the three reporting flags from the shared config once, at construction. Later changes
     * to that config do not affect this instance.
     */
    public AloysiusAcquisitionReporter(final MediaEventQueue mediaEventQueue,
                                       final ContentManagementEventBus eventBus,
                                       final AdEventTransport adEventBus,
                                       final ConsumptionIdProvider consumptionIdProvider) {
        this(mediaEventQueue, eventBus, adEventBus,
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.mShouldReportFragmentInformation.getValue().booleanValue(),
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.mShouldReportQualityScore.getValue().booleanValue(),
                consumptionIdProvider,
                AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.mShouldReportQualityCapInfo.getValue().booleanValue());
    }

    /**
     * Only the consumption id provider is null-checked. Either bus may be null because initialize
     * and terminate skip null buses.
     */
    public AloysiusAcquisitionReporter(final MediaEventQueue mediaEventQueue,
                                       final ContentManagementEventBus eventBus,
                                       final AdEventTransport adEventBus,
                                       final boolean shouldReportFragmentInformation,
                                       final boolean shouldReportQualityScore,
                                       final ConsumptionIdProvider consumptionIdProvider,
                                       final boolean shouldReportQualityCapInfo) {
        mMediaEventQueue = mediaEventQueue;
        mEventBus = eventBus;
        mAdEventTransport = adEventBus;
        mShouldReportFragmentInformation = shouldReportFragmentInformation;
        mShouldReportQualityScore = shouldReportQualityScore;
        mConsumptionIdProvider = Preconditions.checkNotNull(consumptionIdProvider, "consumptionIdProvider");
        mShouldReportQualityCapInfo = shouldReportQualityCapInfo;
    }

    /**
     * Reports a failed trick play download. The response type and code are derived from the
     * failure cause: a NetworkResponseException carrying 404 gives FileNotFound/404, while a
     * NetworkIOException gives NetworkTimeout with code 0.
     */
    @Subscribe
    public void handleNewTrickPlayDownloadErrorEvent(final TrickPlayDownloadErrorEvent event) {
        try {
            final AcquisitionMediaEvent.Builder errorEventBuilder = new AcquisitionMediaEvent.Builder();
            final String url = event.getRequestUrl();
            final DownloadStatistics statistics = event.getStatistics();
            // Gives 0 when the cause is neither a NetworkResponseException nor a BoltException,
            // including when the cause is null.
            final int responseErrorCode = convertDownloadServiceExceptionToResponseErrorCode(event.getFailureCause());
            final AcquisitionMediaEvent.Response.Type responseErrorType = convertDownloadServiceExceptionToResponseErrorType(event.getFailureCause());

            // The consumption id comes from the provider, or is empty when the provider has none.
            errorEventBuilder.asset(AcquisitionMediaEvent.Asset.Type.TrickPlay, getCurrentProviderConsumptionId(), false);

            // getHostname throws MalformedURLException for an unparsable URL, which drops the
            // whole event into the catch below. The request builder also throws
            // IllegalArgumentException for a negative index or bitrate, and that exception is not
            // caught here.
            final AcquisitionMediaEvent.Request request = createRequest(getHostname(url), getUrlSafe(url))
                    .fragmentIndex(event.getLiveTrickplayInformationHolder().getFragmentIndex())
                    .fragmentDuration(event.getLiveTrickplayInformationHolder().getFragmentDurationMs())
                    .bitrate(event.getLiveTrickplayInformationHolder().getFragmentBitrate())
                    .fragmentResolution(event.getLiveTrickplayInformationHolder().getFragmentResolutionWidth(),
                                        event.getLiveTrickplayInformationHolder().getFragmentResolutionHeight())
                    .build();

            errorEventBuilder.request(request);
            // Errors report zero bytes acquired, even when the statistics recorded some.
            errorEventBuilder.response(responseErrorType, responseErrorCode, 0L, getFormattedHeadersFromMapList(event.getStatistics().getUnformattedHeaders()));
            // Performance rejects negative millisecond values with IllegalArgumentException.
            errorEventBuilder.performance(nanoConverter.toMillis(statistics.getLatencyInNanoseconds()),
                                          nanoConverter.toMillis(statistics.getTotalTimeInNanoseconds()));

            mMediaEventQueue.add(errorEventBuilder.build());
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax in TrickplayDownloadErrorEvent");
        }
    }

    /**
     * Event sent when acquisition of trick play content succeeds.
     * @param event Event carrying information about trick play content that was fetched.
     */
    @Subscribe
    public void handleNewTrickPlayDownloadSuccessEvent(final TrickPlayDownloadSuccessEvent event) {
        // Follows the same steps as the error handler, but reports Success with code 200 and the
        // bytes processed.
        try {
            final AcquisitionMediaEvent.Builder successEventBuilder = new AcquisitionMediaEvent.Builder();
            final String url = event.getRequestUrl();
            final DownloadStatistics statistics = event.getStatistics();
            final AcquisitionMediaEvent.Request request = createRequest(getHostname(url), getUrlSafe(url))
                    .fragmentIndex(event.getLiveTrickplayInformationHolder().getFragmentIndex())
                    .fragmentDuration(event.getLiveTrickplayInformationHolder().getFragmentDurationMs())
                    .bitrate(event.getLiveTrickplayInformationHolder().getFragmentBitrate())
                    .fragmentResolution(event.getLiveTrickplayInformationHolder().getFragmentResolutionWidth(),
                                        event.getLiveTrickplayInformationHolder().getFragmentResolutionHeight())
                    .build();

            successEventBuilder.asset(AcquisitionMediaEvent.Asset.Type.TrickPlay, getCurrentProviderConsumptionId(), false);
            successEventBuilder.request(request);
            // getBytesProcessed clamps negative byte counts to zero, so a statistics value of -1
            // is reported as 0.
            successEventBuilder.response(AcquisitionMediaEvent.Response.Type.Success, 200, getBytesProcessed(statistics.getBytesProcessed()), getFormattedHeadersFromMapList(statistics.getUnformattedHeaders()));
            successEventBuilder.performance(nanoConverter.toMillis(statistics.getLatencyInNanoseconds()),
                                            nanoConverter.toMillis(statistics.getTotalTimeInNanoseconds()));

            mMediaEventQueue.add(successEventBuilder.build());
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax in TrickplayDownloadSuccessEvent");
        }
    }

    /**
     * Event sent when acquisition of trick play content is cancelled.
     * @param event Event carrying information about trick play content that could NOT be fetched.
     */
    @Subscribe
    public void handleNewTrickPlayDownloadCancelledEvent(final TrickPlayDownloadCancelledEvent event) {
        // Builds the same request as the success path, but the response type is Canceled.
        try {
            final AcquisitionMediaEvent.Builder cancellationEventBuilder = new AcquisitionMediaEvent.Builder();
            final String url = event.getRequestUrl();
            final DownloadStatistics statistics = event.getStatistics();
            final AcquisitionMediaEvent.Request request = createRequest(getHostname(url), getUrlSafe(url))
                    .fragmentIndex(event.getLiveTrickplayInformationHolder().getFragmentIndex())
                    .fragmentDuration(event.getLiveTrickplayInformationHolder().getFragmentDurationMs())
                    .bitrate(event.getLiveTrickplayInformationHolder().getFragmentBitrate())
                    .fragmentResolution(event.getLiveTrickplayInformationHolder().getFragmentResolutionWidth(),
                            event.getLiveTrickplayInformationHolder().getFragmentResolutionHeight())
                    .build();

            cancellationEventBuilder.asset(AcquisitionMediaEvent.Asset.Type.TrickPlay, getCurrentProviderConsumptionId(), false);
            cancellationEventBuilder.request(request);
            // The code stays 200 and the byte count is whatever was processed before cancellation,
            // clamped at zero.
            cancellationEventBuilder.response(AcquisitionMediaEvent.Response.Type.Canceled, 200, getBytesProcessed(statistics.getBytesProcessed()), getFormattedHeadersFromMapList(statistics.getUnformattedHeaders()));
            cancellationEventBuilder.performance(nanoConverter.toMillis(statistics.getLatencyInNanoseconds()),
                    nanoConverter.toMillis(statistics.getTotalTimeInNanoseconds()));

            mMediaEventQueue.add(cancellationEventBuilder.build());
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax in TrickplayDownloadCancelledEvent");
        }
    }

    /**
     * Reports a successfully downloaded audio, video or subtitle fragment. The consumption id is
     * taken from the content URL's session id, not from the provider.
     */
    @Subscribe
    public void handleFragmentDownloadedEvent(final ContentEventFragmentDownloaded event) {
        final FragmentInformationHolder fragmentInfo = event.mFragmentInformationHolder;
        // A fragment without a content URL is ignored and nothing is logged.
        if (null != fragmentInfo.mContentUrl) {
            try {
                final AcquisitionMediaEvent.Builder eventBuilder = new AcquisitionMediaEvent.Builder();
                // Yields null for UNSUPPORTED and for any stream type not listed in getAssetType.
                // The Asset constructor rejects a null type, so the method returns early instead.
                final AcquisitionMediaEvent.Asset.Type assetType = getAssetType(fragmentInfo.mStreamType);
                if (assetType == null) {
                    DLog.errorf("discarding fragment downloaded event. Reason: stream type is UNSUPPORTED");
                    return;
                }
                eventBuilder.asset(assetType, fragmentInfo.mContentUrl.sessionId, false);
                // Builds the request from the holder's absolute URL. An unparsable URL throws
                // MalformedURLException here and is logged below.
                eventBuilder.request(createRequest(fragmentInfo));
                // The headers come from the fragment holder, not from the download statistics.
                eventBuilder.response(AcquisitionMediaEvent.Response.Type.Success, 200, getBytesProcessed(event.mDownloadStatistics.getBytesProcessed()), getFormattedHeadersFromMapList(fragmentInfo.mUnformattedHeaders));
                eventBuilder.performance(nanoConverter.toMillis(event.mDownloadStatistics.getLatencyInNanoseconds()),
                                         nanoConverter.toMillis(event.mDownloadStatistics.getTotalTimeInNanoseconds()));

                mMediaEventQueue.add(eventBuilder.build());
            } catch (final MalformedURLException e) {
                // The absolute URL is logged because it is the value that failed to parse.
                DLog.exceptionf(e, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method, url: %s", fragmentInfo.mAbsoluteUrl);
            }
        }
    }

    /**
     * Event sent when we fetch a new manifest.
     */
    @Subscribe
    public void handleNewContentDownloadedEvent(final NewContentDownloadedEvent event) {
        // Only manifest URLs produce an event; other downloaded content is ignored. isManifestUrl
        // dereferences the URL, so it must be non-null.
        if (isManifestUrl(event.mContentUrl.url)) {
            try {
                final DownloadStatistics statistics = event.mDownloadStatistics;
                final AcquisitionMediaEvent.Builder eventBuilder = new AcquisitionMediaEvent.Builder();
                eventBuilder.asset(AcquisitionMediaEvent.Asset.Type.Manifest, event.mContentUrl.sessionId, false);
                final String url = event.mContentUrl.url;
                // A manifest request carries only the server, the URL and any cap info, with no
                // fragment fields.
                final AcquisitionMediaEvent.Request request = createRequest(getHostname(url), getUrlSafe(url)).build();
                eventBuilder.request(request);
                eventBuilder.response(AcquisitionMediaEvent.Response.Type.Success, 200, getBytesProcessed(statistics.getBytesProcessed()), getFormattedHeadersFromMapList(statistics.getUnformattedHeaders()));
                eventBuilder.performance(nanoConverter.toMillis(statistics.getLatencyInNanoseconds()),
                                         nanoConverter.toMillis(statistics.getTotalTimeInNanoseconds()));

                mMediaEventQueue.add(eventBuilder.build());

            } catch (final MalformedURLException e) {
                DLog.exceptionf(e, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method");
            }
        }
    }

    @Subscribe
    public void handleContentEventDrmLicenseDownload(final DrmLicenseDownloadEvent event) {
        // A null event fails immediately with NullPointerException.
        Preconditions.checkNotNull(event, "event");

        try {
            // A failed license download is reported as UnknownError. The status code from the
            // event is still passed through unchanged.
            final AcquisitionMediaEvent.Response.Type type = event.mSuccess ? AcquisitionMediaEvent.Response.Type.Success :
                    AcquisitionMediaEvent.Response.Type.UnknownError;
            final String consumptionId = getCurrentProviderConsumptionId();
            final MediaEvent acquisitionMediaEvent = buildDrmAcquisitionMediaEvent(type,
                                                               event.mDownloadStatistics,
                                                               event.mUrl,
                                                               event.mConsumptionId != null ? event.mConsumptionId : consumptionId,
                                                               event.mIsCaching,
                                                               event.getResponseCode());

            mMediaEventQueue.add(acquisitionMediaEvent);
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax on DRM getContentUrl.getUrl() method");
        }
    }

    @Subscribe
    public void handleRetriableContentEventError(final RetriableContentEventError event) {
        // Retriable and fatal errors share one path, so they produce identical acquisition events.
        handleContentEventErrorBase(event);
    }

    @Subscribe
    public void handleFatalContentEventError(final FatalContentEventError event) {
        handleContentEventErrorBase(event);
    }

    /**
     * Routes an error event: without a current URL nothing is reported; a smooth-streaming URI
     * marks it as a fragment error; otherwise only manifest URLs are reported, and any other URL
     * is dropped.
     */
    private void handleContentEventErrorBase(final ContentEventErrorBase event) {
        if (event.mCurrentUrl == null) {
            return;
        }

        if (event.mSmoothStreamingUri != null) {
            handleFragmentContentErrorEvent(event);
        } else if (isManifestUrl(event.mCurrentUrl.url)) {
            handleManifestContentErrorEvent(event);
        }
    }

    /**
     * Reports a failed fragment download. The stream type of the smooth-streaming URI selects the
     * asset type, and the session id of the current URL is used as the consumption id.
     */
    private void handleFragmentContentErrorEvent(final ContentEventErrorBase event) {
        try {
            final AcquisitionMediaEvent.Builder eventBuilder = new AcquisitionMediaEvent.Builder();
            final AcquisitionMediaEvent.Asset.Type assetType = getAssetType(event);
            eventBuilder.asset(assetType, event.mCurrentUrl.sessionId, false);

            final SmoothStreamingURI smoothStreamingURI = event.mSmoothStreamingUri;
            // The bitrate comes from the URI's quality level. The server comes from the current
            // URL's host, which throws MalformedURLException if the URL cannot be parsed.
            final AcquisitionMediaEvent.Request.Builder requestBuilder = new AcquisitionMediaEvent.Request.Builder()
                    .bitrate(smoothStreamingURI.mQuality.getBitrate())
                    .server(getHostname(event.mCurrentUrl.url));

            // Init fragments get no chunk index, so their request stays unmarked as a fragment.
            if (!smoothStreamingURI.isInitFragment()) {
                requestBuilder.fragmentIndex(smoothStreamingURI.getChunkIndex());
                if (mShouldReportFragmentInformation && smoothStreamingURI.isVideo()) {
                    // The cast relies on video URIs carrying a VideoQualityLevel. Resolution is
                    // the level's maximum width and height.
                    final VideoQualityLevel quality = (VideoQualityLevel) smoothStreamingURI.mQuality;
                    requestBuilder.fragmentResolution(quality.getMaxWidth(), quality.getMaxHeight());
                    // Nanoseconds are truncated to milliseconds, then narrowed to int.
                    requestBuilder.fragmentDuration((int)nanoConverter.toMillis(smoothStreamingURI.getDurationInNanos()));
                }
            }

            if (event.mCurrentUrl != null && !Strings.isNullOrEmpty(event.mCurrentUrl.url)) {
                // For audio, video and timed-text assets, the reported URL is the fragment's
                // absolute URL, resolved against the current URL rather than the current URL
                // itself.
                if (assetType.equals(AcquisitionMediaEvent.Asset.Type.Audio) ||
                      assetType.equals(AcquisitionMediaEvent.Asset.Type.Video) ||
                      assetType.equals(AcquisitionMediaEvent.Asset.Type.TimedText)) {
                    requestBuilder.url(String.valueOf(smoothStreamingURI.getAbsoluteUrl(event.mCurrentUrl.url)));
                } else {
                    requestBuilder.url(event.mCurrentUrl.url);
                }
            }

            // A negative chunk size is left out because bytesExpected rejects negative values.
            if (smoothStreamingURI.mDownloadChunkSize >= 0L) {
                requestBuilder.bytesExpected(smoothStreamingURI.mDownloadChunkSize);
            }

            // Cap info is added last, after all the fragment fields are set.
            buildRequestQualityCapInfo(requestBuilder);
            eventBuilder.request(requestBuilder.build());

            // The response type and code come from either the exception's status code or the
            // content error kind; see setErrorResponseData.
            setErrorResponseData(event, eventBuilder);

            // Timings are reported only when the exception carries download statistics; otherwise
            // the event has no Performance block.
            if (event.mContentException.mDownloadStatistics != null) {
                eventBuilder.performance(nanoConverter.toMillis(event.mContentException.mDownloadStatistics.getLatencyInNanoseconds()),
                                         nanoConverter.toMillis(event.mContentException.mDownloadStatistics.getTotalTimeInNanoseconds()));
            }

            mMediaEventQueue.add(eventBuilder.build());
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method");
        }
    }

    /**
     * Captures a manifest acquisition failure event and reports it with the error response data
     * derived from the content exception.
     */
    private void handleManifestContentErrorEvent(final ContentEventErrorBase event) {

        // Unlike the fragment path, this uses getHostnameSafe, so an unparsable manifest URL still
        // produces an event with an empty hostname.
        final AcquisitionMediaEvent.Builder eventBuilder = new AcquisitionMediaEvent.Builder();
        eventBuilder.asset(AcquisitionMediaEvent.Asset.Type.Manifest, event.mCurrentUrl.sessionId, false);
        final String url = event.mCurrentUrl.url;
        final AcquisitionMediaEvent.Request request = createRequest(getHostnameSafe(url), getUrlSafe(url)).build();
        eventBuilder.request(request);

        // The Performance block is optional here too and depends on the exception having
        // statistics.
        if (event.mContentException.mDownloadStatistics != null) {
            eventBuilder.performance(nanoConverter.toMillis(event.mContentException.mDownloadStatistics.getLatencyInNanoseconds()),
                                     nanoConverter.toMillis(event.mContentException.mDownloadStatistics.getTotalTimeInNanoseconds()));
        }

        setErrorResponseData(event, eventBuilder);

        mMediaEventQueue.add(eventBuilder.build());
    }

    /**
     * Builds the request for an ad MP4. A null or empty URL leaves both server and URL unset,
     * which the Request constructor turns into an empty URL. A malformed URL is logged and the
     * request is still built; since server is set before url, both stay unset.
     */
    private AcquisitionMediaEvent.Request createAdMP4Request(final String requestUrl) {
        final AcquisitionMediaEvent.Request.Builder requestBuilder = new AcquisitionMediaEvent.Request.Builder();
        try {
            if (!Strings.isNullOrEmpty(requestUrl)) {
                requestBuilder.server(getHostname(requestUrl));
                requestBuilder.url(requestUrl);
            }

        } catch (final MalformedURLException ex) {
            DLog.exceptionf(ex, "bad url syntax in createAdMP4Request");
        }

        // Cap info is added whether or not the URL was usable.
        buildRequestQualityCapInfo(requestBuilder);
        return requestBuilder.build();
    }

    /**
     * Builds a DRMLicense event with the caller's response type and code. A MalformedURLException
     * from getHostname propagates to the caller, which logs it and drops the event.
     */
    private MediaEvent buildDrmAcquisitionMediaEvent(final AcquisitionMediaEvent.Response.Type type,
                                                     final DownloadStatistics downloadStatistics,
                                                     final String requestUrl,
                                                     final String consumptionId,
                                                     final boolean isCaching,
                                                     final int responseCode) throws MalformedURLException {
        final AcquisitionMediaEvent.Builder eventBuilder = new AcquisitionMediaEvent.Builder();
        // The caching flag is recorded on the asset, and only DRM events set it to anything other
        // than false.
        eventBuilder.asset(AcquisitionMediaEvent.Asset.Type.DRMLicense, consumptionId, isCaching);
        final AcquisitionMediaEvent.Request request = createRequest(getHostname(requestUrl), getUrlSafe(requestUrl)).build();
        eventBuilder.request(request);
        eventBuilder.response(type, responseCode, getBytesProcessed(downloadStatistics.getBytesProcessed()), getFormattedHeadersFromMapList(downloadStatistics.getUnformattedHeaders()));
        eventBuilder.performance(nanoConverter.toMillis(downloadStatistics.getLatencyInNanoseconds()),
                                 nanoConverter.toMillis(downloadStatistics.getTotalTimeInNanoseconds()));

        return eventBuilder.build();
    }

    /**
     * Builds a request from a downloaded fragment's holder. Init fragments and the last fragment
     * in a stream get no index, resolution or duration, so they are not marked as fragments.
     */
    private AcquisitionMediaEvent.Request createRequest(final FragmentInformationHolder fragmentInfo) throws MalformedURLException {
        final AcquisitionMediaEvent.Request.Builder requestBuilder = new AcquisitionMediaEvent.Request.Builder()
                .bitrate(fragmentInfo.getBitrate())
                .server(getHostname(fragmentInfo.mAbsoluteUrl));

        if (!fragmentInfo.mIsInitFragment && !fragmentInfo.mLastInStream) {
            requestBuilder.fragmentIndex(fragmentInfo.getChunkIndex());
            if (mShouldReportFragmentInformation && fragmentInfo.mIsVideo) {
                requestBuilder.fragmentResolution(fragmentInfo.getWidth(), fragmentInfo.getHeight());
                // Duration is truncated from nanoseconds to whole milliseconds and then narrowed
                // to int.
                requestBuilder.fragmentDuration((int)nanoConverter.toMillis(fragmentInfo.mDurationInNanos));
            }
        }

        final String url = fragmentInfo.mAbsoluteUrl;
        // A null or empty absolute URL leaves the URL unset, and the Request then stores an empty
        // string.
        if (!Strings.isNullOrEmpty(url)) {
            requestBuilder.url(url);
        }

        // A negative chunk size is skipped because bytesExpected would throw for it.
        if (fragmentInfo.mDownloadChunkSize >= 0L) {
            requestBuilder.bytesExpected(fragmentInfo.mDownloadChunkSize);
        }

        if (mShouldReportQualityScore) {
            requestBuilder.qualityScore(fragmentInfo.getQualityScore());
        }

        buildRequestQualityCapInfo(requestBuilder);
        return requestBuilder.build();
    }

    /**
     * Both arguments must be non-null. The callers pass getUrlSafe and either getHostname or
     * getHostnameSafe, so a null URL arrives as an empty string. The builder is returned so
     * callers can chain fragment fields before calling build.
     */
    private AcquisitionMediaEvent.Request.Builder createRequest(final String hostname, final String url) {
        Preconditions.checkNotNull(hostname, "hostname");
        Preconditions.checkNotNull(url, "url");

        final AcquisitionMediaEvent.Request.Builder requestBuilder = new AcquisitionMediaEvent.Request.Builder();
        requestBuilder.server(hostname).url(url);
        return buildRequestQualityCapInfo(requestBuilder);
    }

    /**
     * Adds cap info only when the flag is set and a controller exists. With a cap of 3,000,000
     * bps, bitrateCap gets that value and the resolution cap comes from getResolutionCap(3000000).
     * With Integer.MAX_VALUE, only the resolution cap is added. Player-state exceptions are
     * logged, and the builder is returned with whatever fields were set before the exception.
     */
    private AcquisitionMediaEvent.Request.Builder buildRequestQualityCapInfo(final AcquisitionMediaEvent.Request.Builder requestBuilder) {
        Preconditions.checkNotNull(requestBuilder, "requestBuilder");
        if ((mShouldReportQualityCapInfo) && (mPlaybackExperienceController != null)) {
            try {
                int bitrateCap = mPlaybackExperienceController.getBitrateCapBps();
                // Integer.MAX_VALUE means no bitrate cap is applied
                if (bitrateCap != Integer.MAX_VALUE) {
                    requestBuilder.bitrateCap(mPlaybackExperienceController.getBitrateCapBps());
                }
                final QualityLevel qualityLevel = mPlaybackExperienceController.getResolutionCap(bitrateCap);
                requestBuilder.resolutionCap(new AcquisitionMediaEvent.Request.FragmentResolution(qualityLevel.getMaxWidth(), qualityLevel.getMaxHeight()));
            } catch (final IllegalPlayerStateException | IllegalStateException ex) {
                DLog.errorf("Unable to report quality capping info due to error: %s", ex.getMessage());
            }
        }

        return requestBuilder;
    }

    @Subscribe
    public void handleAdManifestDownloadedEvent(final AdVastManifestDownloadedEvent event) {
        Preconditions.checkNotNull(event, "event");

        final DownloadStatistics downloadStatistics = event.getDownloadStatistics();
        final AcquisitionMediaEvent.Builder eventBuilder = new AcquisitionMediaEvent.Builder();

        final String defaultConsumptionId = getCurrentProviderConsumptionId();
        // The event's consumption id wins; otherwise the provider's id is used, or an empty string
        // if it has none.
        final String consumptionId = event.getConsumptionId() != null ? event.getConsumptionId() : defaultConsumptionId;

        eventBuilder.asset(AcquisitionMediaEvent.Asset.Type.Manifest, consumptionId, false);
        eventBuilder.performance(nanoConverter.toMillis(downloadStatistics.getLatencyInNanoseconds()),
                                 nanoConverter.toMillis(downloadStatistics.getTotalTimeInNanoseconds()));

        final String url = event.getUrl();
        // getHostnameSafe means a malformed ad URL still yields an event, with an empty hostname.
        final AcquisitionMediaEvent.Request request = createRequest(getHostnameSafe(url), getUrlSafe(url)).build();
        eventBuilder.request(request);

        // No exception means success with code 200. Otherwise the type and code are mapped from
        // the exception, and the bytes processed are still reported, unlike the other error paths,
        // which report 0.
        if (event.getException() == null) {
            eventBuilder.response(AcquisitionMediaEvent.Response.Type.Success,
                                  HttpURLConnection.HTTP_OK,
                                  getBytesProcessed(downloadStatistics.getBytesProcessed()),
                                  getFormattedHeadersFromMapList(downloadStatistics.getUnformattedHeaders()));
        } else {
            final int responseErrorCode = convertDownloadServiceExceptionToResponseErrorCode(event.getException());
            eventBuilder.response(convertDownloadServiceExceptionToResponseErrorType(event.getException()),
                                  responseErrorCode,
                                  getBytesProcessed(downloadStatistics.getBytesProcessed()),
                                  getFormattedHeadersFromMapList(downloadStatistics.getUnformattedHeaders()));
        }

        mMediaEventQueue.add(eventBuilder.build());
    }

    @Subscribe
    public void handleAdPlaybackErroredEvent(final AdAcquisitionErroredEvent event) {
        final AcquisitionMediaEvent.Builder eventBuilder = new AcquisitionMediaEvent.Builder();

        eventBuilder.asset(AcquisitionMediaEvent.Asset.Type.Video, event.getConsumptionId(), false);
        eventBuilder.request(createAdMP4Request(event.getRequestUrl()));

        final DownloadStatistics statistics = event.getStatistics();
        final int responseErrorCode = convertDownloadServiceExceptionToResponseErrorCode(event.getFailureCause());
        final AcquisitionMediaEvent.Response.Type responseErrorType = convertDownloadServiceExceptionToResponseErrorType(event.getFailureCause());

        // Errors report 0 bytes. Missing statistics give empty headers and 0 ms timings instead of
        // failing.
        eventBuilder.response(responseErrorType,
                              responseErrorCode,
                              0L,
                              getFormattedHeadersFromMapList(event.getStatistics() == null ? null : event.getStatistics().getUnformattedHeaders()));

        eventBuilder.performance(nanoConverter.toMillis(statistics == null ? 0L : statistics.getLatencyInNanoseconds()),
                                 nanoConverter.toMillis(statistics == null ? 0L : statistics.getTotalTimeInNanoseconds()));

        mMediaEventQueue.add(eventBuilder.build());
    }

    @Subscribe
    public void handleAdPlaybackLoadedEvent(final AdAcquisitionDownloadedEvent event) {
        final AcquisitionMediaEvent.Builder eventBuilder = new AcquisitionMediaEvent.Builder();

        eventBuilder.asset(AcquisitionMediaEvent.Asset.Type.Video, event.getConsumptionId(), false);
        eventBuilder.request(createAdMP4Request(event.getRequestUrl()));

        final DownloadStatistics statistics = event.getStatistics();
        eventBuilder.response(AcquisitionMediaEvent.Response.Type.Success,
                              HttpURLConnection.HTTP_OK,
                              statistics != null ? statistics.getBytesProcessed() : null,
                              getFormattedHeadersFromMapList(statistics == null ? null : statistics.getUnformattedHeaders()));

        eventBuilder.performance(nanoConverter.toMillis(statistics == null ? 0L : statistics.getLatencyInNanoseconds()),
                                 nanoConverter.toMillis(statistics == null ? 0L : statistics.getTotalTimeInNanoseconds()));

        mMediaEventQueue.add(eventBuilder.build());
    }

    /**
     * Gets the current consumption Id from the consumptionIdProvider
     */
    private String getCurrentProviderConsumptionId() {
        // Reads the provider's field directly, so each event sees the id current at the moment it
        // is built; null becomes an empty string.
        final String currentConsumptionId = mConsumptionIdProvider._consumptionId;
        return currentConsumptionId == null ? EMPTY_STRING : currentConsumptionId;
    }

    /**
     * A 404 carried by a NetworkResponseException or BoltException gives FileNotFound, while any
     * other code from those gives UnknownError. I/O, no-data-connection and invalid-CDN exceptions
     * give NetworkTimeout. Anything else, including null, gives UnknownError.
     */
    private static AcquisitionMediaEvent.Response.Type convertDownloadServiceExceptionToResponseErrorType(final Exception exception) {
        if (((exception instanceof NetworkResponseException) ||  (exception instanceof BoltException))
                && HttpURLConnection.HTTP_NOT_FOUND == convertDownloadServiceExceptionToResponseErrorCode(exception)) {
            return AcquisitionMediaEvent.Response.Type.FileNotFound;
        } else if ((exception instanceof NetworkIOException) || (exception instanceof NoDataConnectionException)
                || (exception instanceof InvalidCDNResponseException)) {
            return AcquisitionMediaEvent.Response.Type.NetworkTimeout;
        }
        return AcquisitionMediaEvent.Response.Type.UnknownError;
    }

    /**
     * Takes the response code from a NetworkResponseException, or digs out an HTTP status from a
     * BoltException's cause. All other inputs, including null, give 0.
     */
    private static int convertDownloadServiceExceptionToResponseErrorCode(final Exception exception) {
        if (exception instanceof NetworkResponseException) {
            return ((NetworkResponseException) exception).getResponseCode();
        } else if (exception instanceof BoltException) {
            return findStatusCode((BoltException) exception);
        }
        return 0;
    }

    /**
     * Extracts the HTTP status code from the cause of a BoltException, unwrapping a retry limit failure first.
     */
    private static int findStatusCode(final BoltException exception) {
        // Only one RetryLimitException layer is unwrapped. A BoltException caused by a
        // RetryLimitException caused by an HttpStatusCodeException of 503 gives 503; deeper
        // nesting or any other cause gives 0.
        Throwable cause = exception.getCause();
        if (cause instanceof RetryLimitException) {
            cause = cause.getCause();
        }
        if (cause instanceof HttpStatusCodeException) {
            return ((HttpStatusCodeException) cause).getStatusCode();
        }
        return 0;
    }

    /**
     * 404 maps to FileNotFound and 504 to NetworkTimeout; any other status falls back to the
     * content error kind. For example, status 500 with NETWORK_ERROR reports NetworkTimeout, and
     * the caller still reports 500 as the code.
     */
    private AcquisitionMediaEvent.Response.Type getResponseType(final int errorCode, final ContentException.ContentError errorIdentifier) {
        final AcquisitionMediaEvent.Response.Type responseType;
        switch (errorCode) {
            case HttpURLConnection.HTTP_NOT_FOUND:
                // file missing on server
                responseType = AcquisitionMediaEvent.Response.Type.FileNotFound;
                break;
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                responseType = AcquisitionMediaEvent.Response.Type.NetworkTimeout;
                break;
            default:
                responseType = getResponseTypeAndCode(errorIdentifier).first;
                break;
        }
        return responseType;
    }

    /**
     * The check is case-sensitive and looks at the suffix or at the text just before a query.
     * "a/x.ism?t=1" matches; "a/x.ism/Manifest" and "a/X.ISM" do not.
     */
    private boolean isManifestUrl(final String url){
        return url.endsWith(".mpd") || url.contains(".mpd?") ||
               url.endsWith(".ism") || url.contains(".ism?");
    }

    /**
     * Clamps negative counts to zero, so -1 becomes 0 and 512 stays 512.
     */
    private long getBytesProcessed(final long bytesProcessed) {
        return bytesProcessed > 0 ? bytesProcessed : 0L;
    }

    /**
     * Synthesizes a type and an HTTP-style code when no real status exists. CDN and network errors
     * give NetworkTimeout/504, FILE_MISSING gives FileNotFound/404, and every other kind gives
     * UnknownError/500.
     */
    private Pair<AcquisitionMediaEvent.Response.Type, Integer> getResponseTypeAndCode(final ContentException.ContentError contentError) {
        switch (contentError) {
            case CDN_ERROR:
            case NETWORK_ERROR:
                return new Pair<>(AcquisitionMediaEvent.Response.Type.NetworkTimeout, HttpURLConnection.HTTP_GATEWAY_TIMEOUT);
            case FILE_MISSING:
                return new Pair<>(AcquisitionMediaEvent.Response.Type.FileNotFound, HttpURLConnection.HTTP_NOT_FOUND);
            default:
                return new Pair<>(AcquisitionMediaEvent.Response.Type.UnknownError, HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }

    /**
     * Returns null for UNSUPPORTED and for any StreamType constant not listed here; callers must
     * handle null before building an Asset.
     */
    private AcquisitionMediaEvent.Asset.Type getAssetType(final StreamType streamType) {
        AcquisitionMediaEvent.Asset.Type type = null;
        switch (streamType) {
            case AUDIO:
                type = AcquisitionMediaEvent.Asset.Type.Audio;
                break;
            case VIDEO:
                type = AcquisitionMediaEvent.Asset.Type.Video;
                break;
            case SUBTITLES:
                type = AcquisitionMediaEvent.Asset.Type.TimedText;
                break;
            case UNSUPPORTED:
                // no-op already set to null
                break;
        }
        return type;
    }

    /**
     * Uses java.net.URL, so the host is whatever URL parses. A string it cannot parse, such as one
     * without a known protocol, throws MalformedURLException to the caller.
     */
    private String getHostname(final String absoluteUrl) throws MalformedURLException {
        final URL url = new URL(absoluteUrl);
        return url.getHost();
    }

    /**
     * Logs the failure and returns an empty hostname instead of throwing, so callers can still
     * build a request.
     */
    private String getHostnameSafe(final String absoluteUrl) {
        try {
            return getHostname(absoluteUrl);
        } catch (final MalformedURLException ex) {
            DLog.exceptionf(ex, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method for %s", absoluteUrl);
            return EMPTY_STRING;
        }
    }

    /**
     * Turns a null URL into an empty string so createRequest's null check passes.
     */
    private String getUrlSafe(final String absoluteUrl) {
        return Strings.nullToEmpty(absoluteUrl);
    }

    /**
     * Creates a Multimap of formatted data out of the Map of Lists fetched from http response headers.
     * This is needed because http headers can contain more than one value for a single key.
     * Entries with a null key or a null value list are skipped. The key and value of
     * the headers can also be arbitrarily long for which we will truncate the strings to ensure transport
     * limitations are not violated
     */
    private ImmutableMultimap<String, String> getFormattedHeadersFromMapList(final Map<String, List<String>> unformattedHeaders) {
        // The first pass flattens the header map into a list multimap, skipping null keys and null
        // value lists and keeping each value as a separate entry. The second pass truncates every
        // key to 50 and every value to 200 characters, so two long names that share their first 50
        // characters end up under one key. A null map gives an empty result.
        ImmutableMultimap.Builder<String, String> unformattedHeadersMultimapBuilder = new ImmutableListMultimap.Builder<>();

        if (unformattedHeaders != null) {
            for (final Map.Entry<String, List<String>> entry : unformattedHeaders.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    unformattedHeadersMultimapBuilder.putAll(entry.getKey(), entry.getValue());
                }
            }
        }

        final ImmutableMultimap<String, String> unformattedHeadersMap = unformattedHeadersMultimapBuilder.build();
        final ImmutableMultimap.Builder<String, String> formattedHeadersMapBuilder = new ImmutableListMultimap.Builder<>();

        if (unformattedHeadersMap != null) {
            for (final Map.Entry<String, String> entry : unformattedHeadersMap.entries()) {
                formattedHeadersMapBuilder.put(JSONUtils.truncateString(entry.getKey(), ACQUISITION_RESPONSE_HEADER_KEY_STRING_LENGTH),
                                               JSONUtils.truncateString(entry.getValue(), ACQUISITION_RESPONSE_HEADER_VALUE_STRING_LENGTH));
            }
        }

        return formattedHeadersMapBuilder.build();
    }

    private void setErrorResponseData(final ContentEventErrorBase event,
                                      final AcquisitionMediaEvent.Builder eventBuilder) {
        /* Use the statusCode from the ContentException to derive the responseType if statusCode information is available.
           This is the case where we were able to get a response from the server and capture the response header
           information required.
         */
        if (event.mContentException.getStatusCode() > 0) {
            // A real status wins: for example, 503 with CDN_ERROR reports NetworkTimeout with code
            // 503. Error responses record 0 bytes, and the headers come from the event.
            eventBuilder.response(getResponseType(event.mContentException.getStatusCode(), event.getErrorCode()),
                                  event.mContentException.getStatusCode(),
                                  0L,
                                  getFormattedHeadersFromMapList(event.mUnformattedHeaders));
            return;
        }

        /* In this code block we are handling the case when we fail to get a response from either
           the server or the CDN; and the status code of the response is unavailable
           in the exception itself. Hence, we must base our reporting on the ContentError type ONLY.
         */
        final Pair<AcquisitionMediaEvent.Response.Type, Integer> responseTypeAndCode = getResponseTypeAndCode(event.getErrorCode());

        // Falls back to the code synthesized from the content error kind, such as 504 for
        // NETWORK_ERROR, when the exception carries no positive status.
        eventBuilder.response(Objects.requireNonNull(responseTypeAndCode.first),
                              Objects.requireNonNull(responseTypeAndCode.second),
                              0L,
                              getFormattedHeadersFromMapList(event.mUnformattedHeaders));
    }

    /**
     * Requires the event's smooth-streaming URI; it is reached only from the fragment path, which
     * has already checked that URI for null.
     */
    private AcquisitionMediaEvent.Asset.Type getAssetType(final ContentEventErrorBase event) {
        final StreamType streamType = event.mSmoothStreamingUri.mStream.getType();
        return getAssetType(streamType);
    }

    /**
     * Immutable result of one download outcome, made of four parts. Any part not set on the
     * Builder stays null; for example, a fragment error without statistics has no Performance
     * block.
     */
    public static class AcquisitionMediaEvent implements MediaEvent {

        private final Asset mAsset;
        private final Request mRequest;
        private final Response mResponse;
        private final Performance mPerformance;

        private AcquisitionMediaEvent(final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            this.mAsset = builder.mAsset;
            this.mRequest = builder.mRequest;
            this.mResponse = builder.mResponse;
            this.mPerformance = builder.mPerformance;
        }

        public Asset getAsset() {
            return mAsset;
        }
        public Request getRequest() {
            return mRequest;
        }
        public Response getResponse() {
            return mResponse;
        }
        public Performance getPerformance() {
            return mPerformance;
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Acquisition;
        }

        /**
         * The constructor is private, so instances are created only inside the reporter. Each
         * setter replaces the earlier value of its part, and build performs no completeness check.
         */
        public static class Builder {
            private Asset mAsset;
            private Request mRequest;
            private Response mResponse;
            private Performance mPerformance;

            private Builder() {
            }

            /**
             * Only the type is required; a null consumption id is stored as-is.
             */
            public Builder asset(final Asset.Type type, final String consumptionId, final boolean isCaching) {
                this.mAsset = new Asset(type, consumptionId, isCaching);
                return this;
            }

            public Builder request(final Request request) {
                this.mRequest = Preconditions.checkNotNull(request, "request");
                return this;
            }

            /**
             * The response type and the headers must be non-null; the code and the byte count may
             * be null.
             */
            public Builder response(final Response.Type response, final Integer responseCode, final Long bytesAcquired, final ImmutableMultimap<String, String> headersFormatted) {
                this.mResponse = new Response(response, responseCode, bytesAcquired, headersFormatted);
                return this;
            }

            /**
             * Both values are milliseconds, and Performance rejects negative ones.
             */
            public Builder performance(final long timeToFirstByte, final long timeToLastByte) {
                this.mPerformance = new Performance(timeToFirstByte, timeToLastByte);
                return this;
            }

            public MediaEvent build() {
                return new AcquisitionMediaEvent(this);
            }
        }

        /**
         * Identifies what was fetched and for which consumption; the caching flag is set only by
         * the DRM path.
         */
        public static class Asset {
            public enum Type {
                Manifest,
                Video,
                Audio,
                TimedText,
                DRMLicense,
                TrickPlay,
            }

            private final Type mType;
            private final String mConsumptionId;
            private final boolean mCaching;

            private Asset(final Type type, final String consumptionId, final boolean isCaching) {
                Preconditions.checkNotNull(type, "asset type");
                this.mType = type;
                this.mConsumptionId = consumptionId;
                this.mCaching = isCaching;
            }

            public Type getType() {
                return mType;
            }
            public String getConsumptionId() { return mConsumptionId; }
            public boolean isCaching() { return mCaching; }
        }

        /**
         * Request details for one acquisition. Boxed fields stay null when their builder setter
         * was not called, except the URL, which becomes an empty string, and the quality score,
         * which defaults to 0.0.
         */
        public static class Request {
            private final String mUrl;
            private final Request.Server mServer;
            private final Long mBytesExpected;
            private final Integer mBitrate;
            private final boolean mFragment;
            private final Integer mFragmentIndex;
            private final Integer mFragmentDuration;
            private final Request.FragmentResolution mFragmentResolution;
            private final double mQualityScore;
            private final Integer mBitrateCap;
            private final Request.FragmentResolution mResolutionCap;


            /**
             * A null URL is normalized to an empty string here, so getUrl does not return null.
             */
            private Request(final Builder builder) {
                Preconditions.checkNotNull(builder, "AcquisitionMediaEvent.Request.Builder");
                this.mBitrate = builder.mBitrate;
                this.mFragment = builder.mFragment;
                this.mFragmentIndex = builder.mFragmentIndex;
                this.mBytesExpected = builder.mBytesExpected;
                this.mUrl = Strings.nullToEmpty(builder.mUrl);
                this.mServer = builder.mServer;
                this.mFragmentResolution = builder.mFragmentResolution;
                this.mFragmentDuration = builder.mFragmentDuration;
                this.mQualityScore = builder.mQualityScore;
                this.mBitrateCap = builder.mBitrateCap;
                this.mResolutionCap = builder.mResolutionCap;
            }

            public Integer getBitrate() {
                return this.mBitrate;
            }
            public Integer getFragmentIndex() {
                return this.mFragmentIndex;
            }
            public Integer getFragmentDuration() {
                return this.mFragmentDuration;
            }
            public FragmentResolution getFragmentResolution() {
                return this.mFragmentResolution;
            }
            public String getUrl() {
                return this.mUrl;
            }
            public Request.Server getServer() {
                return this.mServer;
            }
            public boolean isFragment() {
                return this.mFragment;
            }
            public Long getBytesExpected() {
                return this.mBytesExpected;
            }
            public double getQualityScore() {
                return mQualityScore;
            }
            public Integer getBitrateCap() {
                return mBitrateCap;
            }
            public FragmentResolution getResolutionCap() {
                return mResolutionCap;
            }

            /**
             * Null IP fields are omitted from Jackson output; at most one of IPv4 and IPv6 is set,
             * depending on the family of the resolved address.
             */
            @JsonInclude(JsonInclude.Include.NON_NULL)
            public static class Server {
                private final String mHostname;
                private final String mIpv4;
                private final String mIpv6;

                private Server(final String hostname, final String ipv4, final String ipv6) {
                    Preconditions.checkNotNull(hostname, "hostname");
                    this.mHostname = hostname;
                    this.mIpv4 = ipv4;
                    this.mIpv6 = ipv6;
                }

                public String getHostname() {
                    return mHostname;
                }
                public String getIpv4() {
                    return mIpv4;
                }
                public String getIpv6() {
                    return mIpv6;
                }
            }

            /**
             * Used both for a fragment's resolution and for the resolution cap; the ints are boxed
             * on storage.
             */
            public static class FragmentResolution {
                private final Integer mWidth;
                private final Integer mHeight;

                private FragmentResolution(final int width, final int height) {
                    this.mWidth = width;
                    this.mHeight = height;
                }

                public Integer getWidth() {
                    return mWidth;
                }
                public Integer getHeight() {
                    return mHeight;
                }
            }

            /**
             * Collects request fields; every field stays unset, meaning null or false or 0.0,
             * unless its setter is called.
             */
            public static class Builder {
                private Integer mBitrate;
                private Integer mBitrateCap;
                private String mUrl;
                private Request.Server mServer;
                private boolean mFragment;
                private Integer mFragmentIndex;
                private Long mBytesExpected;
                private Integer mFragmentDuration;
                private Request.FragmentResolution mFragmentResolution;
                private double mQualityScore;
                private Request.FragmentResolution mResolutionCap;

                private Builder() {
                }

                public Builder url(final String url) {
                    Preconditions.checkNotNull(url, "url");
                    this.mUrl = url;
                    return this;
                }

                /**
                 * A negative bitrate throws IllegalArgumentException.
                 */
                public Builder bitrate(final int bitrate) {
                    Preconditions.checkArgument(bitrate >= 0, "bitrate must be non-negative");
                    this.mBitrate = bitrate;
                    return this;
                }

                public Builder bitrateCap(final int bitrateCap) {
                    this.mBitrateCap = bitrateCap;
                    return this;
                }

                /**
                 * Setting an index is the only thing that marks the request as a fragment; a
                 * negative index throws IllegalArgumentException.
                 */
                public Builder fragmentIndex(final int index) {
                    Preconditions.checkArgument(index >= 0, "fragmentIndex must be non-negative");
                    this.mFragment = true;
                    this.mFragmentIndex = index;
                    return this;
                }

                public Builder fragmentDuration(final int duration) {
                    this.mFragmentDuration = duration;
                    return this;
                }

                /**
                 * Accepts 0; a negative value throws IllegalArgumentException.
                 */
                public Builder bytesExpected(final long bytesExpected) {
                    Preconditions.checkArgument(bytesExpected >= 0, "bytesExpected must be non-negative");
                    this.mBytesExpected = bytesExpected;
                    return this;
                }

                public Builder fragmentResolution(final int width, final int height) {
                    this.mFragmentResolution = new FragmentResolution(width, height);
                    return this;
                }
                
                /**
                 * Resolves the hostname with InetAddress.getByName on the calling thread, which
                 * can mean a DNS lookup for each event. If resolution fails, the failure is logged
                 * and any earlier server value is kept, which is null if none was set.
                 */
                public Builder server(final String hostname) {
                    try {
                        InetAddress inetAddress = getIpAddress(hostname);
                        this.mServer = new Server(hostname,
                                inetAddress instanceof Inet4Address ? inetAddress.getHostAddress() : null,
                                inetAddress instanceof Inet6Address ? inetAddress.getHostAddress() : null);
                    } catch (final UnknownHostException e) {
                        DLog.exceptionf(e, "unable to convert a hostname into a IP address, ignoring server block");
                    }
                    return this;
                }

                public Builder qualityScore(final double qualityScore) {
                    this.mQualityScore = qualityScore;
                    return this;
                }

                /**
                 * A null cap is rejected; buildRequestQualityCapInfo always passes a newly built
                 * resolution.
                 */
                public Builder resolutionCap(final Request.FragmentResolution resolutionCap) {
                    this.mResolutionCap = Preconditions.checkNotNull(resolutionCap, "resolutionCap");
                    return this;
                }

                /**
                 * Wraps InetAddress.getByName, which parses IP literals directly and resolves
                 * names through the platform resolver.
                 */
                private InetAddress getIpAddress(String hostname) throws UnknownHostException {
                    return InetAddress.getByName(hostname);
                }

                public Request build() {
                    return new Request(this);
                }
            }
        }

        /**
         * Outcome of the request, carrying the type, status code, bytes acquired and formatted
         * headers.
         */
        public static class Response {

            /**
             * Enum representing the Response State for an Acquisition Event
             */
            public enum Type {
                Success,
                FileNotFound,
                NetworkTimeout,
                HostNameNotFound,
                HostLookupTimeout,
                UnknownError,
                Canceled
            }

            private final Response.Type mResponse;
            private final Integer mResponseCode;
            private final Long mBytesAcquired;
            private final ImmutableMultimap<String, String> mHeadersFormatted;

            /**
             * The type and the headers are mandatory. getFormattedHeadersFromMapList always
             * returns a multimap, so the headers are non-null whenever they come from that method.
             */
            private Response(final Response.Type response, final Integer responseCode,
                             final Long bytesAcquired, final ImmutableMultimap<String, String> headersFormatted) {
                this.mResponse = Objects.requireNonNull(response);
                this.mResponseCode = responseCode;
                this.mBytesAcquired = bytesAcquired;
                this.mHeadersFormatted = Preconditions.checkNotNull(headersFormatted, "headersFormatted");
            }

            public Response.Type getResponse() {
                return this.mResponse;
            }
            public Integer getResponseCode() {
                return this.mResponseCode;
            }
            public Long getBytesAcquired() {
                return this.mBytesAcquired;
            }
            /**
             * Groups the multimap by header name, so each name maps to all of its values in
             * insertion order.
             */
            public Map<String, Collection<String>> getHeaders() { return this.mHeadersFormatted.asMap(); }
        }

        /**
         * Timings in milliseconds, converted by the reporter from nanosecond statistics.
         */
        public static class Performance {
            private final long mTimeToFirstByte;
            private final long mTimeToLastByte;

            /**
             * Negative times throw IllegalArgumentException; the handlers without statistics pass
             * 0 instead.
             */
            private Performance(final long timeToFirstByte, final long timeToLastByte) {
                Preconditions.checkArgument(timeToFirstByte >= 0, "timeToFirstByte must be non negative");
                Preconditions.checkArgument(timeToLastByte >= 0, "timeToLastByte must be non negative");
                this.mTimeToFirstByte = timeToFirstByte;
                this.mTimeToLastByte = timeToLastByte;
            }

            public long getTimeToFirstByte() {
                return mTimeToFirstByte;
            }
            public long getTimeToLastByte() {
                return mTimeToLastByte;
            }
        }
    }
}
