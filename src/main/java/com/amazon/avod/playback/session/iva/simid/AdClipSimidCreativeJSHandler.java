/*
 * Connects native ad playback to a JavaScript container page running in a WebView held only
 * weakly. loadWebView turns on JavaScript, exposes AdClipSimidPlayerJSHandler to the page as
 * "SimidPlayer" and loads the container URL. Outgoing calls (executeJS, preloadCreative) are
 * posted to the WebView's thread and run through evaluateJavascript; results come back through a
 * ValueCallback or through the exposed player handler. Container load status lives in an atomic
 * reference and is pushed to an optional listener. Queued preloads are replayed in order by
 * preloadPendingClips, and clips asked to start before preload finished are started from the
 * preload callback. Errors go to the Aloysius reporter, counters to IVAEventReporter and to Pmet.
 */
package com.amazon.avod.playback.session.iva.simid;

import android.annotation.SuppressLint;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.amazon.avod.ads.parser.vast.IVAVastIdentifiers;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.playback.iva.IVAClientRequestHandler;
import com.amazon.avod.media.playback.iva.IVAPmetMetric;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusErrorEventReporter;
import com.amazon.avod.playback.config.IVAServerConfig;
import com.amazon.avod.playback.session.iva.simid.message.CreativeInitParams;
import com.amazon.avod.playback.session.iva.simid.message.EnvironmentData;
import com.amazon.avod.playback.session.iva.simid.message.PreloadArgs;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class is in charge of communicating with IVA JS code.
 *
 * <p>
 * It is used to either execute an action in IVA JS code or listen to callback from IVA JS code. It also manages
 * the pending preload and pending start request in case the container is not ready to process them at the time the request
 * was made.
 * It also reports IVA metrics
 */
@SuppressLint("SetJavaScriptEnabled")
public class AdClipSimidCreativeJSHandler {

    /**
     * Read once when the class initializes, so a later change to the server config does not change
     * the page that loadContainer opens.
     */
    public static final String AMAZON_SIMID_CONTAINER_HTML =
            IVAServerConfig.SingletonHolder.INSTANCE.getSimidContainerUrl();

    /**
     * Weak so this handler does not keep the WebView alive; once it is collected, getIvaWebview
     * returns null and script calls are dropped without error.
     */
    public final WeakReference<WebView> mIvaWebView;

    /**
     * Null until assigned from outside; setContainerLoadStatus skips notification while it is
     * null, so the PENDING_LOAD set in the constructor never reaches a listener.
     */
    public IVAContainerLoadStatusListener mIvaContainerLoadStatusListener;

    public final AtomicReference<IVAContainerLoadStatus> mIvaContainerLoadStatus;

    public AdClipSimidPlayerJSHandler mPlayerJSHandler;

    public IVAEventReporter mIvaEventReporter;

    /**
     * Attached to every clip's init params in preloadCreative, so each preload carries the same
     * environment data object.
     */
    public EnvironmentData mPreEnvironmentData;

    /**
     * LinkedHashMap keeps insertion order so replays follow request order; keyed by clip id, so a
     * repeat id replaces the args but keeps its first position. Guarded by its own monitor.
     */
    public final LinkedHashMap<String, PreloadArgs> mPendingPreloadQueue;

    public final Map<String,Long> mCreativeStartTimes;

    /**
     * Ids of clips whose start was requested before preload succeeded; plain HashSet, so removals
     * lock on the set itself.
     */
    public final Set<String> mPendingStartSet;

    public final AtomicInteger mNumOfLoadRetries;

    /**
     * Zero until the first loadContainer, then that call's wall-clock milliseconds.
     */
    public final AtomicLong mLoadStartTimeInMs;

    public AloysiusErrorEventReporter mAloysiusErrorEventReporter;

    public AdClipSimidCreativeJSHandler(final WebView ivaWebView,
            final IVAClientRequestHandler ivaClientRequestHandler) {

        Preconditions.checkNotNull(ivaClientRequestHandler, "ivaClientRequestHandler");
        Preconditions.checkNotNull(ivaWebView, "ivaWebView");

        this.mIvaWebView = new WeakReference<>(ivaWebView);
        // Passes this handler in so the player handler can call back into it; its maps and
        // callbacks are used below.
        mPlayerJSHandler = new AdClipSimidPlayerJSHandler(ivaClientRequestHandler, this);

        mIvaEventReporter = IVAEventReporter.SingletonHolder.INSTANCE;
        mPreEnvironmentData = new EnvironmentData();
        mPendingPreloadQueue = new LinkedHashMap<>();
        mPendingStartSet = new HashSet<>();
        mCreativeStartTimes = new HashMap<>();
        // Must be created before setContainerLoadStatus on the next line, which writes into it.
        mIvaContainerLoadStatus = new AtomicReference<>();
        setContainerLoadStatus(IVAContainerLoadStatus.PENDING_LOAD);
        mNumOfLoadRetries = new AtomicInteger(0);
        mLoadStartTimeInMs = new AtomicLong(0L);
    }

    /**
     * Sets up the web view for the SIMID container (JavaScript on, the player API reachable from
     * the page as "SimidPlayer") and loads the container. Runs on the web view's thread.
     */
    public void loadWebView(final WebView webView) {
        // JavaScript has to be enabled and the interface registered before loadContainer, because
        // a WebView exposes an added interface only from the next page load onward.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(mPlayerJSHandler, "SimidPlayer");
        loadContainer(webView);
    }

    /**
     * Loads the SIMID container page; its script reports the load status back through the
     * player API. Runs on the web view's thread.
     */
    public void loadContainer(final WebView webView) {
        // Timestamp taken just before the request, so a load time measured from it covers the
        // whole page load.
        mLoadStartTimeInMs.set(System.currentTimeMillis());
        webView.loadUrl(AMAZON_SIMID_CONTAINER_HTML);
    }

    /**
     * Fire-and-forget: no result callback. evaluateJavascript has to run on the WebView's thread,
     * so the call is posted there.
     */
    public final void executeJS(final String jsCmd) {
        Preconditions.checkNotNull(jsCmd, "jsCmd");
        WebView ivaWebview = getIvaWebview();
        if (ivaWebview != null) {
            // Runs the command on the WebView's thread
            ivaWebview.post(() -> ivaWebview.evaluateJavascript(jsCmd, null));
        }
    }

    /**
     * The listener runs synchronously on the caller's thread, right after the new status is
     * stored.
     */
    public void setContainerLoadStatus(IVAContainerLoadStatus loadStatus) {
        Preconditions.checkNotNull(loadStatus, "loadStatus");
        mIvaContainerLoadStatus.set(loadStatus);

        if (mIvaContainerLoadStatusListener != null) {
            mIvaContainerLoadStatusListener.onStatusChanged(loadStatus);
        }
    }

    public IVAContainerLoadStatus getContainerLoadStatus() {
        return mIvaContainerLoadStatus.get();
    }

    public final WebView getIvaWebview() {
        WebView ivaWebview = null;
        if (mIvaWebView != null) {
            ivaWebview = mIvaWebView.get();
        }
        return ivaWebview;
    }

    public int getNumOfLoadRetries() {
        return mNumOfLoadRetries.get();
    }

    /**
     * Locks on the set itself, the same monitor that protects other changes to it.
     */
    public void removeClipFromPendingStartSet(
            final String adClipSimidId) {
        Preconditions.checkNotNull(adClipSimidId, "adClipSimidId");
        synchronized (mPendingStartSet) {
            mPendingStartSet.remove(adClipSimidId);
        }
    }

    /**
     * Invokes preload on IVA loaded into the webview.
     *
     * @param adClipSimidId
     *            Unique id for the SIMID AdClip
     * @param preloadArgs
     *            Preload parameters for the AdClip
     */
    @SuppressLint("DefaultLocale")
    public void preloadCreative(final String adClipSimidId,
                   final PreloadArgs preloadArgs) {
        DLog.logf("IVA preloads creative with adClipSimidId - %s", adClipSimidId);

        CreativeInitParams initParameters = preloadArgs.mInitParams;
        // Every preload gets the shared environment data before serialization, so it appears in
        // the JSON sent to the page.
        initParameters.setEnvironmentData(mPreEnvironmentData);
        Preconditions.checkNotNull(initParameters, "InitParameters");
        preloadArgs.mInitParams = initParameters;

        Preconditions.checkNotNull(adClipSimidId, "adClipSimidId");
        Preconditions.checkNotNull(preloadArgs.mInitParams.getCreativeUrl(), "creativeUrl");
        Preconditions.checkNotNull(preloadArgs.mInitParams.getCreativeData(), "creativeData");
        Preconditions.checkNotNull(preloadArgs.mAdClipSimidListener, "interactiveVideoAdsPreloadListener");

        final AdClipSimidPlayerListener preloadListener = preloadArgs.mAdClipSimidListener;
        Preconditions.checkNotNull(adClipSimidId, "adClipSimidId");
        Preconditions.checkNotNull(preloadListener, "AdClipSimidPlayerListener");
        // Registers the listener under the clip id so callbacks from the page can reach it; a
        // second preload with the same id replaces the earlier listener.
        mPlayerJSHandler.mPreloadListenerMap.put(adClipSimidId, preloadListener);

        final Object creativeUrl = preloadArgs.mInitParams.getCreativeUrl();
        final CreativeInitParams creativeInitParams = preloadArgs.mInitParams;
        ObjectMapper mapper = JacksonCache.OBJECT_MAPPER;
        String initParamsJson;
        try {
            // On a serialization error the preload is still sent, using toString() instead of
            // JSON.
            initParamsJson = mapper.writeValueAsString(creativeInitParams);
        } catch (JsonProcessingException e) {
            DLog.warnf("CreativeInitParams toJsonString Exception: %s", e.getMessage());
            initParamsJson = creativeInitParams.toString();
        }

        // Each value sits inside a single-quoted JS literal, so it is escaped first: an id of a'b
        // is sent as 'a\'b'.
        final String jsCmd = String.format("preload('%s', '%s', '%s');", escapeForJsString(creativeUrl),
        		escapeForJsString(adClipSimidId), escapeForJsString(initParamsJson));
        final ValueCallback<String> callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                final AdClipSimidPlayerListener listener = preloadArgs.mAdClipSimidListener;
                // evaluateJavascript returns the script's result as a JSON string; only a
                // case-insensitive "true" counts as success, and null or any other value marks
                // PRELOAD_FAILED.
                if (value != null && Boolean.TRUE.toString().equalsIgnoreCase(value)) {
                    listener.setAdClipSimidState(AdClipSimidState.PRELOAD_SUCCEEDED);
                    mIvaEventReporter.reportCreativeEvent(IVAAloysiusMetric.IVACounterMetric.CREATIVE_PRELOAD_SUCCESS);
                    // Fulfils a start that arrived before preload finished, then clears the id so
                    // the clip is not started a second time.
                    if (mPendingStartSet.contains(adClipSimidId)) {
                        DLog.logf("IVA delayed startCreative for adClipSimidId - %s", adClipSimidId);
                        preloadArgs.mAdClipSimidListener.startDelayedCreative();
                        removeClipFromPendingStartSet(adClipSimidId);
                    }
                } else {
                    listener.setAdClipSimidState(AdClipSimidState.PRELOAD_FAILED);
                }
            }
        };
        Preconditions.checkNotNull(jsCmd, "jsCmd");
        final WebView ivaWebview = getIvaWebview();
        if (ivaWebview != null) {
            // Posted for the same thread reason as executeJS, but with the result callback
            // attached.
            ivaWebview.post(() -> ivaWebview.evaluateJavascript(jsCmd, callback));
        }
        // Both PRELOADING metrics are reported even when the WebView is gone and no script was
        // posted.
        mIvaEventReporter.reportCreativeEvent(IVAAloysiusMetric.IVACounterMetric.CREATIVE_PRELOADING);
        reportCounterMetricToPmet(IVAPmetMetric.CREATIVE_PRELOADING);
    }

    /**
     * Escapes a value so it can be embedded in a single-quoted JavaScript string literal.
     */
    private static String escapeForJsString(Object value) {
        // Backslashes are doubled first, so those added for quotes are not doubled again: it's
        // becomes it\'s and a\b becomes a\\b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Copies and clears the queue under its lock, then preloads outside it, so preloadCreative
     * never runs while holding the queue monitor; null args are skipped.
     */
    public void preloadPendingClips() {
        LinkedHashMap<String, PreloadArgs> preloadCache = new LinkedHashMap<>();
        synchronized (mPendingPreloadQueue) {
            if (!mPendingPreloadQueue.isEmpty()) {
                preloadCache.putAll(mPendingPreloadQueue);
                mPendingPreloadQueue.clear();
            }
        }
        if (!preloadCache.isEmpty()) {
            for (Map.Entry<String, PreloadArgs> entry : preloadCache.entrySet()) {
                String adClipSimidId = entry.getKey();
                PreloadArgs preloadArgs = entry.getValue();
                if (preloadArgs != null) {
                    DLog.logf("IVA delayed preload for adClipSimidId - %s", adClipSimidId);
                    preloadCreative(adClipSimidId, preloadArgs);
                }
            }
        }
    }

    /*
     * Reports IVA player errors to Aloysius
     */
    public void reportAloysiusError(final String playerError, final String errorMessage,
            final String ivaErrorCode, boolean isFatal, final String impressionId,
            final IVAVastIdentifiers adIds) {
        // Only the error code is required; without a reporter, playerError or errorMessage nothing
        // is reported, and null adIds put "null" in the message for creativeId and bidId.
        Preconditions.checkNotNull(ivaErrorCode, "ivaErrorCode");

        String creativeId = null;
        String bidId = null;
        if (adIds != null) {
            creativeId = adIds.mCreativeId;
            bidId = adIds.mBidId;
        }

        if (mAloysiusErrorEventReporter != null && playerError != null
                && errorMessage != null) {
            String message = String.format("IVA Player Error: %s with errorMessage: %s and errorCode: %s for creativeId: %s, impressionId: %s, bidId: %s",
                    playerError, errorMessage, ivaErrorCode, creativeId, impressionId, bidId);
            // The formatted message travels inside a ContentException, wrapped as a
            // GenericMediaException with code AD_ERROR.
            final GenericMediaException mediaException = new GenericMediaException(new ContentException(message), StandardErrorCode.AD_ERROR);
            mAloysiusErrorEventReporter.reportError(playerError, errorMessage, isFatal, mediaException);
        }
    }

    // Pmet instrumentation

    public void reportCounterMetricToPmet(final IVAPmetMetric ivaPmetMetric) {
        // The counter name sent to Pmet is the metric's toString() value.
        Preconditions.checkNotNull(ivaPmetMetric, "IVA Pmet metric");
        // reported through the IVA callbacks of the player JS handler
        mPlayerJSHandler.mIvaCallbacks.reportCounterMetric(ivaPmetMetric.toString());
    }
}
