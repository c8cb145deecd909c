/*
 * Tracks the loading of the SIMID container page in a WebView, reports each load's outcome to REX
 * and to the handler's IVA callbacks, and retries failed loads. onPageStarted records the URL and
 * start time of a new load, while the two error callbacks only flag an error and store its
 * LoadStatus. onPageFinished then either reports success with the elapsed time or hands the
 * flagged error to onLoadError. onLoadError gives up once the attempt count reaches 3, marking the
 * container FAILED_PERMANENTLY. Otherwise it posts a RefreshNetworkAndReload to the main looper
 * after 500 ms, which raises the count and reloads the container URL.
 */
package com.amazon.avod.playback.session.iva.simid;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.playback.iva.IVAPmetMetric;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.config.IVAServerConfig;
import com.amazon.avod.playback.session.iva.simid.IVAAloysiusMetric.IVACounterMetric;
import com.amazon.avod.util.DLog;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * WebViewClient subclass to handle failures from loading web content
 */
@SuppressLint("SetJavaScriptEnabled")
public class IVAWebViewClient extends WebViewClient {
    public final AdClipSimidPlayerJSHandler mAdClipSimidPlayerJSHandler;
    public final IVAEventReporter mIvaEventReporter;
    /**
     * Set by the error callbacks and read by onPageFinished, which clears it at the end of every
     * finish, so each flagged error leads to one retry decision.
     */
    public boolean mErrorEncountered = false;
    /**
     * Stamped only while the attempt count is 0, so the reported load time spans all retries from
     * the first start.
     */
    public long mLoadStartTimeInMs;
    /**
     * Starts as LOAD_FAIL_UNDEFINED; onPageStarted sets LOAD_SUCCESS for each new URL and the
     * error callbacks overwrite it.
     */
    public LoadStatus mCurrentLoadStatus = LoadStatus.LOAD_FAIL_UNDEFINED;
    /**
     * Raised by RefreshNetworkAndReload before each reload and reset to 0 only by a successful
     * finish.
     */
    public int mLoadAttemptCount = 0;
    /**
     * Bound to the main looper so the delayed reload runs on the UI thread, where WebView methods
     * are called.
     */
    public Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * URL of the current load; a repeated start for it keeps existing state, and onPageFinished
     * counts success only for this URL.
     */
    public String mLastUrl;

    /**
     * Enum Usage:
     *
     * 1. The LOAD_FAIL_ERROR_* values map directly to the WebViewClient ERROR_* codes
     * 2. Add '_ERROR' before the actual error value.
     *    So, for ERROR_AUTHENTICATION enter LOAD_FAIL_ERROR_AUTHENTICATION
     */
    public enum LoadStatus implements MetricParameter {
        /**
         * 0, 1 and 3 are local codes; the WebViewClient ERROR_* constants are negative, so they
         * cannot collide with these.
         */
        LOAD_SUCCESS                               (0),
        LOAD_FAIL_UNDEFINED                        (1),
        LOAD_FAIL_NO_NETWORK                       (3),
        LOAD_FAIL_ERROR_UNKNOWN                    (WebViewClient.ERROR_UNKNOWN),
        LOAD_FAIL_ERROR_HOST_LOOKUP                (WebViewClient.ERROR_HOST_LOOKUP),
        LOAD_FAIL_ERROR_UNSUPPORTED_AUTH_SCHEME    (WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME),
        LOAD_FAIL_ERROR_AUTHENTICATION             (WebViewClient.ERROR_AUTHENTICATION),
        LOAD_FAIL_ERROR_PROXY_AUTHENTICATION       (WebViewClient.ERROR_PROXY_AUTHENTICATION),
        LOAD_FAIL_ERROR_CONNECT                    (WebViewClient.ERROR_CONNECT),
        LOAD_FAIL_ERROR_IO                         (WebViewClient.ERROR_IO),
        LOAD_FAIL_ERROR_TIMEOUT                    (WebViewClient.ERROR_TIMEOUT),
        LOAD_FAIL_ERROR_REDIRECT_LOOP              (WebViewClient.ERROR_REDIRECT_LOOP),
        LOAD_FAIL_ERROR_UNSUPPORTED_SCHEME         (WebViewClient.ERROR_UNSUPPORTED_SCHEME),
        LOAD_FAIL_ERROR_FAILED_SSL_HANDSHAKE       (WebViewClient.ERROR_FAILED_SSL_HANDSHAKE),
        LOAD_FAIL_ERROR_BAD_URL                    (WebViewClient.ERROR_BAD_URL),
        LOAD_FAIL_ERROR_FILE                       (WebViewClient.ERROR_FILE),
        LOAD_FAIL_ERROR_FILE_NOT_FOUND             (WebViewClient.ERROR_FILE_NOT_FOUND),
        LOAD_FAIL_ERROR_TOO_MANY_REQUESTS          (WebViewClient.ERROR_TOO_MANY_REQUESTS);

        public final int mErrorCode;

        private LoadStatus(final int errorCode) {
            mErrorCode = errorCode;
        }

        /**
         * Gets the {@link LoadStatus} that represents a particular WebView error when loading
         * a webpage
         * @param errorCode The errorCode that the webview encountered
         * @return The {@link LoadStatus} representing that error
         */
        public static LoadStatus getLoadStatusForErrorCode(final int errorCode) {
            // Scans in declaration order and returns the first match; e.g.
            // WebViewClient.ERROR_TIMEOUT gives LOAD_FAIL_ERROR_TIMEOUT, while an unlisted code
            // such as 404 falls through to LOAD_FAIL_UNDEFINED.
            for (final LoadStatus loadStatus : LoadStatus.values()) {
                if (errorCode == loadStatus.getErrorCode()) {
                    return loadStatus;
                }
            }

            return LoadStatus.LOAD_FAIL_UNDEFINED;
        }

        /**
         * Get integer error code associated with LoadStatus
         */
        public int getErrorCode() {
            return mErrorCode;
        }

        @Nonnull
        @Override
        public String toReportableString() {
            // The constant name is also what onLoadError sends to REX through name().
            return name();
        }
    }

    /**
     * Constructor for IVAWebViewClient
     */
    public IVAWebViewClient(@Nonnull final AdClipSimidPlayerJSHandler adClipSimidPlayerJSHandler) {
        super();
        // Shares the reporter singleton, so its REX flag applies to the load time and metrics sent
        // from here.
        mIvaEventReporter = Preconditions.checkNotNull(IVAEventReporter.SingletonHolder.INSTANCE, "ivaEventReporter");
        mAdClipSimidPlayerJSHandler = Preconditions.checkNotNull(adClipSimidPlayerJSHandler, "adClipSimidPlayerJSHandler");
    }

    public int getLoadAttemptCount () {
        return mLoadAttemptCount;
    }

    @Override
    public void onPageFinished(@Nonnull final WebView webView, @Nonnull final String url) {
        super.onPageFinished(webView, url);
        Preconditions.checkNotNull(webView, "webView");
        Preconditions.checkNotNull(url, "url");

        // An error flagged during this load takes the retry path; network state is read now so
        // onLoadError can report the failure as no network.
        if (mErrorEncountered) {
            final boolean hasDataConnection = NetworkConnectionManager.SingletonHolder.sInstance.hasDataConnection();
            final boolean hasScheduledRetry = onLoadError(webView, mCurrentLoadStatus, hasDataConnection);
            // Reached when the attempt limit was hit with no connection; the failure was already
            // reported inside onLoadError, so this only logs.
            if (!hasScheduledRetry && !hasDataConnection) {
                DLog.logf("IVAWebView - Ignoring reporting error status (%s) because device has no internet connection, showing no connection dialog", mCurrentLoadStatus);
            }
        } else {
            // Success counts only for the URL recorded in onPageStarted; finishes for any other
            // URL report nothing.
            if (url.equals(mLastUrl)) {
                DLog.logf("IVAWebView - Finished Loading URL: %s", DLog.maskString(url));

                // Report Load time to REX
                final long loadTime = SystemClock.elapsedRealtime() - mLoadStartTimeInMs;
                // Both stamps use elapsedRealtime; e.g. a first start at 10000 ms and a finish at
                // 12500 ms reports 2500, including any retries in between.
                if (mIvaEventReporter.mReportIVAEventsToREX) {
                    mIvaEventReporter.mREX.report(AloysiusReportingExtensions.REXType.IVA_WEBVIEW_CLIENT_LOAD_TIME, loadTime);
                }

                // Report success to REX
                mIvaEventReporter.reportIVAWebViewClientMetric(IVACounterMetric.IVA_WEBVIEW_CLIENT_LOAD_SUCCESS.toString());
                mAdClipSimidPlayerJSHandler.mIvaCallbacks.reportCounterMetric(IVAPmetMetric.IVA_WEBVIEW_CLIENT_LOAD_SUCCESS.toString());
                // Resetting lets the next load stamp a fresh start time and get its own three
                // retries.
                mLoadAttemptCount = 0;
                webView.invalidate();
            }
        }
        // Cleared on every finish so an error cannot carry into the next load.
        mErrorEncountered = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(@Nonnull final WebView view, @Nonnull final String url) {
        Preconditions.checkNotNull(view, "view");
        Preconditions.checkNotNull(url, "url");

        // Intentionally load the url inside the WebView instead of loading it in some app capable of handling links
        view.loadUrl(url);
        // Returning true tells WebView the navigation is handled here; the loadUrl call then
        // starts a new load with its own onPageStarted.
        return true;
    }

    @Override
    public void onReceivedError(@Nonnull final WebView view, final int errorCode, @Nonnull final String description, @Nonnull final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Preconditions.checkNotNull(view, "view");
        Preconditions.checkNotNull(description, "description");
        Preconditions.checkNotNull(failingUrl, "failingUrl");

        DLog.warnf("IVAWebView - Loading URL: %s, has failed with errorCode: %d and description: %s", DLog.maskString(failingUrl), errorCode, description);

        // Only records the failure; the retry decision is left to onPageFinished.
        mErrorEncountered = true;
        mCurrentLoadStatus = LoadStatus.getLoadStatusForErrorCode(errorCode);
    }

    /**
     * This method will be called when an http error has been received from the backend.
     * Errors from sub resources like images or scripts are ignored unless they come from the SIMID container URL.
     */
    @Override
    public void onReceivedHttpError(@Nonnull final WebView view, @Nonnull final WebResourceRequest request, @Nonnull final WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Preconditions.checkNotNull(view, "view");
        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(errorResponse, "errorResponse");

        // A main-frame response always counts; a sub-resource counts only if its URL string
        // exactly equals the configured container URL.
        final boolean isTopLevel = request.isForMainFrame()
                || IVAServerConfig.SingletonHolder.INSTANCE.getSimidContainerUrl().equals(request.getUrl().toString());

        if (isTopLevel) {
            mErrorEncountered = true;
            // The HTTP status goes through the same lookup; e.g. 503 matches no code and stores
            // LOAD_FAIL_UNDEFINED.
            mCurrentLoadStatus = LoadStatus.getLoadStatusForErrorCode(errorResponse.getStatusCode());
        }
    }

    @Override
    public void onPageStarted(@Nonnull final WebView webView, @Nonnull final String url, @Nonnull final Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        Preconditions.checkNotNull(webView, "webView");
        Preconditions.checkNotNull(url, "url");

        // Retries leave the count above 0, so they keep the first attempt's start time.
        if (mLoadAttemptCount == 0) {
            mLoadStartTimeInMs = SystemClock.elapsedRealtime();
        }

        // Objects.equal accepts a null mLastUrl on the first load. A new URL starts a fresh load:
        // clear any error, presume success until an error callback says otherwise, and report
        // LOADING to both sinks.
        if (!Objects.equal(url, mLastUrl)) {
            DLog.logf("IVAWebView - Loading URL: %s", DLog.maskString(url));
            mErrorEncountered = false;
            mCurrentLoadStatus = LoadStatus.LOAD_SUCCESS;
            mLastUrl = url;
            // Report Loading event to REX
            mIvaEventReporter.reportIVAWebViewClientMetric(IVACounterMetric.IVA_WEBVIEW_CLIENT_LOADING.toString());
            mAdClipSimidPlayerJSHandler.mIvaCallbacks.reportCounterMetric(IVAPmetMetric.IVA_WEBVIEW_CLIENT_LOADING.toString());
        } else {
            // A repeat of the same URL, such as a reload of the container URL, leaves the error
            // state and status as they are and sends no LOADING metric.
            DLog.logf("IVAWebView - RepeatedStartedURL");
        }
    }

    /**
     * Reports the failure to both sinks, then returns true after scheduling a delayed reload, or
     * false once the attempt limit is reached.
     */
    private boolean onLoadError(@Nonnull final WebView view, @Nonnull final LoadStatus loadStatus, final boolean hasDataConnection) {
        Preconditions.checkNotNull(view, "view");
        Preconditions.checkNotNull(loadStatus, "status");

        boolean repeatRequest = false;

        // Report failure to REX; without a data connection the failure is reported as no network.
        final LoadStatus reportedStatus = hasDataConnection ? loadStatus : LoadStatus.LOAD_FAIL_NO_NETWORK;
        mIvaEventReporter.reportIVAWebViewClientMetric(reportedStatus.name());
        mAdClipSimidPlayerJSHandler.mIvaCallbacks.reportCounterMetric(IVAPmetMetric.IVA_WEBVIEW_CLIENT_LOAD_ERROR.toString());

        // The count rises only when a scheduled reload runs, so failures at counts 0, 1 and 2 each
        // schedule a reload, and the failure at count 3, the fourth failed load, ends the retries.
        if (mLoadAttemptCount >= 3) {
            mIvaEventReporter.reportIVAWebViewClientMetric(IVACounterMetric.IVA_WEBVIEW_CLIENT_LOAD_FAILURE.toString());
            // Marks the container as permanently failed on the creative handler; no reload is
            // posted on this path.
            mAdClipSimidPlayerJSHandler.mCreativeJSHandler.setContainerLoadStatus(IVAContainerLoadStatus.FAILED_PERMANENTLY);
        } else {
            repeatRequest = true;
            // Stops the current load before the delayed reload replaces it.
            view.stopLoading();

            final RefreshNetworkAndReload runnable = new RefreshNetworkAndReload(this, view);
            // A new runnable holding this client and the view is posted for each retry, to run 500
            // ms later on the UI thread.
            mUiHandler.postDelayed(runnable, 500);
        }

        return repeatRequest;
    }

    /**
     * Called by RefreshNetworkAndReload just before each reload; onPageFinished resets the field
     * directly.
     */
    public void setLoadAttemptCount(final int loadAttemptCount) {
        this.mLoadAttemptCount = loadAttemptCount;
    }
}
