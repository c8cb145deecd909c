/*
 * Queues ad error and tracking beacons on the injected executor, so network sends run off the
 * caller's thread. Each public send method only builds a Runnable task and submits it, one per
 * beacon. The tasks catch AdNetworkException and log it, so a failed send is never rethrown to the
 * caller or retried. VastErrorSendTask forwards to AdInfo.sendError, and VmapErrorSendTask walks
 * an ad break's tracking events.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.parser.vmap.VmapTracking;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidCreativeJSHandler;
import com.amazon.avod.playback.session.iva.simid.IVAEventReporter;
import com.amazon.avod.util.DLog;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Utility class that can emit VAST and IVA errors. */
public class AdErrorReporter {

    public final IVAEventReporter mIvaEventReporter;
    public final ExecutorService mExecutor;
    /**
     * Create an instance of {@link AdErrorReporter} backed by the given {@link ExecutorService}.
     */
    public AdErrorReporter(final ExecutorService executor) {
        mExecutor = executor;
        // The IVA reporter is the shared singleton, taken once at construction.
        mIvaEventReporter = IVAEventReporter.SingletonHolder.INSTANCE;
    }

    /**
     * Assigned by callers after construction; the constructor leaves it null.
     */
    public AdClipSimidCreativeJSHandler mAdClipSimidCreativeJSHandler;

    /** Send an error for a {@link AdInfo}. */
    public void sendError(final AdInfo adInfo, final AdInfoErrorCode errorCode) {
        // The play head and asset URI are passed as null, so the task logs and sends them as null.
        mExecutor.execute(new VastErrorSendTask(this, adInfo, errorCode, null, null));
    }

    /** Send an IVA error for a {@link AdInfo}. */
    public void sendIVAError(final AdInfo adInfo, final String msg,
                             final URI uri, final String errorCode) {
        mExecutor.execute(new IvaErrorSendTask(this, adInfo, msg, uri, errorCode));
    }

    /** Ping the IVA tracking URLs of a {@link AdInfo}, one task each. */
    public void sendTrackers(final AdInfo adInfo, final List<URL> urls) {
        // One task is queued per URL, and an empty list queues nothing; the order in which the
        // tasks run depends on the executor.
        for (final URL url : urls) {
            mExecutor.execute(new IvaTrackerSendTask(this, adInfo, url));
        }
    }

    /** Sends a VMAP error beacon for every error tracking event of an ad break. */
    public static class VmapErrorSendTask implements Runnable {
        public final AdBreakErrorCode mErrorCode;
        public final AdBreakInfo mAdBreak;

        public VmapErrorSendTask(final AdErrorReporter reporter, final AdBreakErrorCode errorCode, final AdBreakInfo adBreak) {
            this.mErrorCode = errorCode;
            this.mAdBreak = adBreak;
        }

        @Override
        public void run() {
            try {
                DLog.logf("Sending AdBreak error: %s", this.mErrorCode);
                // Only error-type tracking events get a beacon; for example, a break with start,
                // end and two error events sends two beacons. Because the try wraps the whole
                // loop, a network failure on one beacon skips every beacon after it.
                for (final VmapTracking trackingEvent : this.mAdBreak.mInnerAdBreak.mTrackingEvents) {
                    if (trackingEvent.mEventType == VmapTrackingEventType.error) {
                        this.mAdBreak.mHttpClient.sendVmapBeacon(trackingEvent.mUri, this.mErrorCode, null);
                    }
                }
            }
            catch (AdNetworkException ex) {
                DLog.exceptionf(ex, "Failure to send VMAP error of type %s", this.mErrorCode);
            }
        }
    }

    /** Sends a VAST error for an ad. */
    public static class VastErrorSendTask implements Runnable {
        public final AdInfo mAdInfo;
        public final AdInfoErrorCode mErrorCode;
        public final Duration mPlayHead;
        public final URI mAssetUri;

        public VastErrorSendTask(final AdErrorReporter reporter, final AdInfo adInfo, final AdInfoErrorCode errorCode,
                                 final Duration playHead, final URI assetUri) {
            this.mAdInfo = adInfo;
            this.mErrorCode = errorCode;
            this.mPlayHead = playHead;
            this.mAssetUri = assetUri;
        }

        @Override
        public void run() {
            try {
                // A null AdInfo is only logged as a warning; nothing is sent.
                if (this.mAdInfo == null) {
                    DLog.warnf("AdInfo is null. Error: %s play head: %s uri: %s", this.mErrorCode, this.mPlayHead,
                            this.mAssetUri);
                } else {
                    DLog.logf("Sending AdInfo error: %s play head: %s uri: %s", this.mErrorCode, this.mPlayHead,
                            this.mAssetUri);
                    // A null play head or URI is forwarded to sendError unchanged.
                    this.mAdInfo.sendError(this.mErrorCode, this.mPlayHead, this.mAssetUri);
                }
            }
            catch (AdNetworkException ex) {
                // The failure is only logged; the task ends without a retry.
                DLog.exceptionf(ex, "Failure to send VAST error of type: %s play head: %s uri: %s", this.mErrorCode,
                        this.mPlayHead, this.mAssetUri);
            }
        }
    }
}
