/*
 * Bridges calls from SIMID creative and container JavaScript running in a WebView into the native
 * ad player. Per-clip calls are routed by adClipSimidId to the AdClipSimidPlayerListener
 * registered for that clip in mPreloadListenerMap. Player-wide calls such as pause, resume and
 * media state go to the IVAClientRequestHandler. Answers to JavaScript are JSON strings built from
 * resolve or reject responses. Container load reports drive the state kept on the shared
 * AdClipSimidCreativeJSHandler: success starts preloading queued clips, and failure schedules
 * reloads until a retry cap is reached. Nearly every handled call also emits counter metrics
 * through IVAEventReporter, the request handler, or both.
 */
package com.amazon.avod.playback.session.iva.simid;

import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.amazon.avod.ads.IVAErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.playback.iva.GetMediaStateResponse;
import com.amazon.avod.media.playback.iva.IVAClientRejectResponse;
import com.amazon.avod.media.playback.iva.IVAClientRequestHandler;
import com.amazon.avod.media.playback.iva.IVAClientResolveResponse;
import com.amazon.avod.media.playback.iva.IVAClientResponse;
import com.amazon.avod.media.playback.iva.IVAPmetMetric;
import com.amazon.avod.playback.session.iva.simid.message.FatalErrorArgs;
import com.amazon.avod.playback.session.iva.simid.message.ReportTrackingArgs;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SIMID specific Player JS functions {@link CreativeToPlayerSimidApi}
 */
public class AdClipSimidPlayerJSHandler implements CreativeToPlayerSimidApi {
    /**
     * HTTP client used to send tracking beacons when no listener handles them.
     */
    public static final DefaultAdHttpClient mDefaultAdHttpClient;

    static {
        // Built once from default builder values and held statically, so every handler instance
        // sends fallback beacons through the same client.
        final HttpParameters.Builder builder = new HttpParameters.Builder();
        HttpParameters httpParameters = new HttpParameters(builder);
        mDefaultAdHttpClient = new DefaultAdHttpClient(httpParameters);
    }

    /**
     * Mapping SIMID creative clips to their corresponding SIMID Players
     */
    public final WeakHashMap<String, AdClipSimidPlayerListener> mPreloadListenerMap;

    /**
     * IVAClientRequestHandler used to handle Creative JS request
     */
    public final IVAClientRequestHandler mIvaCallbacks;

    /**
     * The container Handler for handling container JS calls
     */
    public final AdClipSimidCreativeJSHandler mCreativeJSHandler;


    /**
     * Report IVA events to AlOysius & REX {@link IVAEventReporter}
     */
    public IVAEventReporter mIvaEventReporter;

    /**
     * @param ivaCallbacks         the IVAClientRequestHandler used to handle Creative JS request
     * @param creativeJSHandler    the AdClipSimidCreativeJSHandler used to process container requests
     */
    public AdClipSimidPlayerJSHandler(@Nonnull final IVAClientRequestHandler ivaCallbacks,
                                      @Nonnull final AdClipSimidCreativeJSHandler creativeJSHandler) {
        // Both dependencies are checked before assignment, so a missing dependency fails at
        // construction instead of on the first JavaScript call.
        Preconditions.checkNotNull(ivaCallbacks, "IVA Callbacks");
        mIvaCallbacks = ivaCallbacks;
        Preconditions.checkNotNull(creativeJSHandler, "IVA Container Handler");
        mCreativeJSHandler = creativeJSHandler;
        mPreloadListenerMap = new WeakHashMap<>();
        // The reporter is the process-wide singleton; the field is not final, so it can be
        // replaced after construction.
        mIvaEventReporter = IVAEventReporter.SingletonHolder.INSTANCE;
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the main thread, so
     * everything reached from here must tolerate that.
     */
    @JavascriptInterface
    public void creativeLog(@Nonnull final String creativeLogMessage, @Nonnull final String... creativeLogParams) {
        Preconditions.checkNotNull(creativeLogMessage, "creativeLogMessage");
        Preconditions.checkNotNull(creativeLogParams, "creativeLogParams");

        DLog.logf("[Log Message from Creative]: %s", creativeLogMessage);
        // Each extra parameter is logged as its own line; an empty varargs array logs only the
        // message.
        for (String creativeLogParam : creativeLogParams) {
            DLog.logf("[Log Parameters from Creative]: %s", creativeLogParam);
        }

        mIvaEventReporter.reportCreativeEvent(IVAAloysiusMetric.IVACounterMetric.CREATIVE_REQUEST_LOG);
    }

    /**
     * Fatal errors are only handled for a registered clip; an unknown id returns early and emits
     * no metrics.
     */
    @JavascriptInterface
    public void fatalError(@Nonnull final String adClipSimidId, @Nonnull final String fatalErrorMessage) {
        DLog.logf("IVA - creative sends fatal error with adClipSimidId - %s and fatal error %s", adClipSimidId, fatalErrorMessage);
        Preconditions.checkNotNull(adClipSimidId, "adClipSimidId");
        Preconditions.checkNotNull(fatalErrorMessage, "fatalErrorMessage");

        final AdClipSimidPlayerListener adClipSimidPlayerListener = mPreloadListenerMap.get(adClipSimidId);
        if (null == adClipSimidPlayerListener) {
            return;
        }

        Optional<FatalErrorArgs> deserializedFatalErrorArgs = Optional.absent();
        try {
            // A JSON null body deserializes to null, which gives an absent Optional; nothing is
            // reported to the listener then, but the metrics below still count the call.
            deserializedFatalErrorArgs = Optional.fromNullable(JacksonCache.OBJECT_MAPPER.readValue(fatalErrorMessage, new TypeReference<FatalErrorArgs>() {
            }));
            if (deserializedFatalErrorArgs.isPresent()) {

                // Creative codes missing from the four-digit map fall back to
                // SPEC_NOT_FOLLOWED_ON_MESSAGES. For example, an unrecognized code still reports a
                // fatal error, together with the creative's own message.
                final IVAErrorCode ivaErrorCode = IVAErrorCode.FOUR_DIGIT_ERROR_CODE_MAP.getOrDefault(
                        deserializedFatalErrorArgs.get().mErrorCode, IVAErrorCode.SPEC_NOT_FOLLOWED_ON_MESSAGES
                );
                adClipSimidPlayerListener.reportFatalError(ivaErrorCode, deserializedFatalErrorArgs.get().mErrorMessage);
            }

        } catch (final JsonProcessingException e) {
            // Malformed JSON is still treated as fatal, but with the fallback code and no message,
            // because nothing could be read.
            adClipSimidPlayerListener.reportFatalError(IVAErrorCode.SPEC_NOT_FOLLOWED_ON_MESSAGES, null);
        }

        mIvaEventReporter.reportCreativeEvent(IVAAloysiusMetric.IVACounterMetric.CREATIVE_FATAL_ERROR);
        mIvaCallbacks.reportCounterMetric(IVAPmetMetric.CREATIVE_FATAL_ERROR.toString());
    }

    /**
     * Returns the player's playback state as a JSON resolve response that the creative can read
     * synchronously.
     */
    @JavascriptInterface
    public String getMediaState(@Nonnull final String adClipSimidId) {
        DLog.logf("IVA - creative requests info of mediaState with adClipSimidId - %s", adClipSimidId);
        Preconditions.checkNotNull(adClipSimidId, "adClipSimidId");

        final GetMediaStateResponse.Builder builder = new GetMediaStateResponse.Builder();
        final IVAClientResolveResponse<GetMediaStateResponse> mediaStateResponse;
        if (mIvaCallbacks == null) {
            mediaStateResponse = new IVAClientResolveResponse<>(new GetMediaStateResponse(builder));
        } else {
            // The current source is always sent as an empty string; the other flags are read live
            // from the request handler.
            builder.mCurrentSrc = "";
            builder.mEnded = mIvaCallbacks.getMediaStateIsPlayerEnded();
            builder.mMuted = mIvaCallbacks.getMediaStateIsPlayerMuted();
            builder.mPaused = mIvaCallbacks.getMediaStateIsPlayerPaused();
            builder.mVolume = mIvaCallbacks.getMediaStatePlayerVolume();
            builder.mFullscreen = mIvaCallbacks.getMediaStateIsPlayerFullscreen();
            mediaStateResponse = new IVAClientResolveResponse<>(new GetMediaStateResponse(builder));
        }

        final GetMediaStateResponse getMediaStateResponse = mediaStateResponse.getValue();
        final AdClipSimidPlayerListener adClipSimidPlayerListener = mPreloadListenerMap.get(adClipSimidId);
        // Current time and duration come from the clip's listener and are relative to the ad. An
        // unregistered id leaves them at the builder defaults rather than failing the request.
        if (getMediaStateResponse != null && adClipSimidPlayerListener != null) {
            getMediaStateResponse.setCurrentTime(adClipSimidPlayerListener.getAdRelativeCurrentTime());
            getMediaStateResponse.setDuration(adClipSimidPlayerListener.getAdDuration());
            mediaStateResponse.setValue(getMediaStateResponse);
        }

        mIvaEventReporter.reportCreativeEvent(IVAAloysiusMetric.IVACounterMetric.CREATIVE_REQUEST_GET_MEDIA_STATE);
        return mediaStateResponse.toJsonString();
    }

    /**
     * The id is only logged and null-checked; the pause goes to the player as a whole, and the
     * returned JSON is a reject when the handler declines.
     */
    @JavascriptInterface
    public String pauseAd(@Nonnull final String adClipSimidId) {
        DLog.logf("IVA - creative requests to pause ad with adClipSimidId - %s", adClipSimidId);
        Preconditions.checkNotNull(adClipSimidId, "adClipSimidId");

        IVAClientResponse ivaClientResponse;
        if (!mIvaCallbacks.requestPause()) {
            ivaClientResponse = new IVAClientRejectResponse(
                    IVAErrorCode.REQUEST_PAUSE_NOT_HONORED,
                    "RequestPause was rejected");

            mIvaEventReporter.reportCreativeEvent(IVAAloysiusMetric.IVACounterMetric.CREATIVE_REQUEST_PAUSE_AD_REJECT);
        } else {
            ivaClientResponse = new IVAClientResolveResponse();
            mIvaEventReporter.reportCreativeEvent(IVAAloysiusMetric.IVACounterMetric.CREATIVE_REQUEST_PAUSE_AD_RESOLVE);
        }

        return ivaClientResponse.toJsonString();
    }

    @Override
    @JavascriptInterface
    public String reportTracking(@Nullable final String adClipSimidId, @Nonnull final String reportTrackingArgs) {
        // Tracking URLs go to the clip's listener, or are sent directly when no listener is registered.
        Preconditions.checkNotNull(reportTrackingArgs, "reportTrackingArgs");

        IVAClientResponse ivaClientResponse;

        final AdClipSimidPlayerListener listener = mPreloadListenerMap.get(adClipSimidId);
        try {
            final Optional<ReportTrackingArgs> deserializedReportTrackingArgs = Optional.fromNullable(
                    JacksonCache.OBJECT_MAPPER.readValue(reportTrackingArgs, new TypeReference<ReportTrackingArgs>() {
                    }));
            if (deserializedReportTrackingArgs.isPresent()) {
                final List<URL> urls = deserializedReportTrackingArgs.get().mTrackingUrls;
                // A missing id or an unregistered clip sends each URL straight to the network, in
                // list order. A beacon that throws AdNetworkException stops the remaining URLs and
                // turns the answer into a reject.
                if (adClipSimidId == null || listener == null) {
                    for (final URL url : urls) {
                        mDefaultAdHttpClient.sendIVACreativeBeacon(url);
                    }
                } else {
                    // A registered clip takes ownership of the URLs, and this method sends nothing
                    // itself.
                    listener.reportTrackers(urls);
                }
            }
            // Resolves even when the parsed arguments are null and no URL was handled.
            ivaClientResponse = new IVAClientResolveResponse();
        } catch (final JsonProcessingException | AdNetworkException e) {
            DLog.exceptionf(e, "IVA Report Tracking Error: Unable to parse ReportTrackingArgs");
            // The reject message appends the exception text to the standard INVALID_MESSAGE_PARAMS
            // message so the creative can see why its arguments failed.
            ivaClientResponse = new IVAClientRejectResponse(IVAErrorCode.INVALID_MESSAGE_PARAMS, IVAErrorCode.INVALID_MESSAGE_PARAMS.mErrorMessage + ": " + e.getMessage());
        }

        return ivaClientResponse.toJsonString();
    }

    /**
     * Mirrors pauseAd: the id is only logged, and the result depends entirely on whether
     * requestPlay is honored.
     */
    @JavascriptInterface
    public String resumeAd(@Nonnull final String adClipSimidId) {
        DLog.logf("IVA - creative requests to resume ad with adClipSimidId - %s", adClipSimidId);
        Preconditions.checkNotNull(adClipSimidId, "adClipSimidId");

        IVAClientResponse ivaClientResponse;

        if (!mIvaCallbacks.requestPlay()) {
            ivaClientResponse = new IVAClientRejectResponse(
                    IVAErrorCode.REQUEST_PLAY_NOT_HONORED,
                    "RequestPlay was rejected");
            mIvaEventReporter.reportCreativeEvent(IVAAloysiusMetric.IVACounterMetric.CREATIVE_REQUEST_RESUME_AD_REJECT);
        } else {
            ivaClientResponse = new IVAClientResolveResponse();
            mIvaEventReporter.reportCreativeEvent(IVAAloysiusMetric.IVACounterMetric.CREATIVE_REQUEST_RESUME_AD_RESOLVE);
        }

        return ivaClientResponse.toJsonString();
    }

    @JavascriptInterface
    public void sendContainerStatus(final @Nonnull String loadStatus,
                                    final @Nullable Integer errorCode,
                                    final @Nullable String errorID) {
        DLog.logf("IVA - container sends load status %s", loadStatus);
        Preconditions.checkNotNull(loadStatus, "loadStatus");

        // Status strings are compared with enum names, so any value other than SUCCEEDED or FAILED
        // is ignored without metrics.
        if (loadStatus.equals(IVAContainerLoadStatus.SUCCEEDED.name())) {
            // Load time is measured on the elapsed-realtime clock from the start recorded by the
            // creative handler. For example, a start at 10,000 ms and a report at 10,450 ms give
            // 450 ms.
            final long containerLoadTime = SystemClock.elapsedRealtime() - mCreativeJSHandler.mLoadStartTimeInMs.get();
            if (mIvaEventReporter.mReportIVAEventsToREX) {
                mIvaEventReporter.mREX.report(AloysiusReportingExtensions.REXType.IVA_CONTAINER_LOAD_TIME, containerLoadTime);
            }
            // With a retry count of zero the success is counted as the initial load; any earlier
            // retry counts it as a retry success.
            if (0 == mCreativeJSHandler.getNumOfLoadRetries()) {
                mIvaEventReporter.reportContainerMetric(IVAAloysiusMetric.IVACounterMetric.CONTAINER_SEND_INIT_LOAD_SUCCESS);
                mIvaCallbacks.reportCounterMetric(IVAPmetMetric.CONTAINER_SEND_INIT_LOAD_SUCCESS.toString());
            } else {
                mIvaEventReporter.reportContainerMetric(IVAAloysiusMetric.IVACounterMetric.CONTAINER_SEND_RETRY_LOAD_SUCCESS);
                mIvaCallbacks.reportCounterMetric(IVAPmetMetric.CONTAINER_SEND_RETRY_LOAD_SUCCESS.toString());
            }

            // The status is set to SUCCEEDED before the pending clips are preloaded, so that
            // preloading runs with the container already marked as loaded.
            mCreativeJSHandler.setContainerLoadStatus(IVAContainerLoadStatus.SUCCEEDED);
            mCreativeJSHandler.preloadPendingClips();
        } else if (IVAContainerLoadStatus.FAILED.name().equals(loadStatus)) {
            mCreativeJSHandler.setContainerLoadStatus(IVAContainerLoadStatus.FAILED);

            // Retry loading the container, giving up after 5 retries.
            final AdClipSimidCreativeJSHandler creativeJSHandler = mCreativeJSHandler;
            final WebView ivaWebview = creativeJSHandler.getIvaWebview();
            if (ivaWebview != null) {
                // Counting FAILED reports: a count of 0 through 4 schedules a reload and
                // increments it, so the sixth consecutive failure, seen with a count of 5, is the
                // one marked FAILED_PERMANENTLY.
                if (creativeJSHandler.mNumOfLoadRetries.get() >= 5) {
                    creativeJSHandler.reportCounterMetricToPmet(IVAPmetMetric.CONTAINER_LOAD_FAILURE_AFTER_RETRIES);
                    creativeJSHandler.mIvaEventReporter.reportContainerMetric(IVAAloysiusMetric.IVACounterMetric.CONTAINER_LOAD_FAILURE_AFTER_RETRIES);
                    final IVAErrorCode genericErrorCode = IVAErrorCode.GENERIC_ERROR_CODE;
                    creativeJSHandler.reportAloysiusError(genericErrorCode.mErrorMessage, genericErrorCode.mErrorCode,
                            genericErrorCode.mErrorCode, false, null, null);
                    creativeJSHandler.setContainerLoadStatus(IVAContainerLoadStatus.FAILED_PERMANENTLY);
                } else {
                    // The reload is posted because this method runs off the main thread and
                    // WebView calls must happen on the WebView's thread. The status becomes
                    // LOADING right away, before the posted load runs.
                    ivaWebview.post(() -> creativeJSHandler.loadContainer(ivaWebview));
                    creativeJSHandler.setContainerLoadStatus(IVAContainerLoadStatus.LOADING);
                    creativeJSHandler.mNumOfLoadRetries.incrementAndGet();
                    creativeJSHandler.reportCounterMetricToPmet(IVAPmetMetric.RETRY_CONTAINER_LOADING);
                    creativeJSHandler.mIvaEventReporter.reportContainerMetric(IVAAloysiusMetric.IVACounterMetric.RETRY_CONTAINER_LOADING);
                }
            }

            // This error report and the metrics below run on every failure, whether a retry was
            // scheduled, the limit was hit, or no WebView exists. Without a WebView nothing is
            // retried, and the status stays FAILED.
            final IVAErrorCode ivaErrorCode = IVAErrorCode.FOUR_DIGIT_ERROR_CODE_MAP.getOrDefault(
                    errorCode, IVAErrorCode.SPEC_NOT_FOLLOWED_ON_MESSAGES);
            if (ivaErrorCode != null) {
                mCreativeJSHandler.reportAloysiusError(ivaErrorCode.mErrorMessage, errorID, ivaErrorCode.mErrorCode, false, null, null);
            }
            mIvaEventReporter.reportContainerMetric(IVAAloysiusMetric.IVACounterMetric.CONTAINER_SEND_LOAD_ERROR);
            mIvaCallbacks.reportCounterMetric(IVAPmetMetric.CONTAINER_SEND_LOAD_ERROR.toString());
        }
    }

    @JavascriptInterface
    public void showWebView(@Nonnull final String adClipSimidId) {
        // The WebView is shown only for a registered clip that is currently PLAYING; calls in any
        // other state are dropped without logging.
        Preconditions.checkNotNull(adClipSimidId, "adClipSimidId");

        final AdClipSimidPlayerListener adClipSimidPlayerListener = mPreloadListenerMap.get(adClipSimidId);
        if (null == adClipSimidPlayerListener) {
            return;
        }

        // Latency is reported as the time from the recorded creative start to now. For example, a
        // start at 5,000 ms and a call at 5,800 ms report 800 ms.
        if (adClipSimidPlayerListener.getAdClipSimidState() == AdClipSimidState.PLAYING) {
            // Time since the creative was started, measured from -1 when no start time is recorded.
            final long creativeRequestTime = SystemClock.elapsedRealtime()
                    - (mCreativeJSHandler.mCreativeStartTimes.containsKey(adClipSimidId)
                    ? mCreativeJSHandler.mCreativeStartTimes.get(adClipSimidId) : -1L);
            if (mIvaEventReporter.mReportIVAEventsToREX) {
                mIvaEventReporter.mREX.report(AloysiusReportingExtensions.REXType.IVA_CREATIVE_IMPRESSION_LATENCY, creativeRequestTime);
            }
            DLog.logf("IVA container is calling showWebView with adClipSimidId - %s, creative delay time is %s milliseconds", adClipSimidId, creativeRequestTime);

            Preconditions.checkNotNull(adClipSimidId, "adClipSimidId");
            // The clip's visibility listener is handed to the player, so that this clip is told
            // when the WebView is shown.
            mIvaCallbacks.showWebview(adClipSimidPlayerListener.getWebviewVisibilityListener());
        }
    }

    @JavascriptInterface
    public void hideWebView(@Nonnull final String adClipSimidId) {
        // Intentionally empty
    }

}
