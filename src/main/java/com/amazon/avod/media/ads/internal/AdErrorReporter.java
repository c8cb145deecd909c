package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidCreativeJSHandler;
import com.amazon.avod.playback.session.iva.simid.IVAEventReporter;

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
        mIvaEventReporter = IVAEventReporter.SingletonHolder.INSTANCE;
    }

    /**
     * The IVA task reads this field when it runs, not when it is queued. A handler set after
     * sendIVAError still reaches pending reports.
     */
    public AdClipSimidCreativeJSHandler mAdClipSimidCreativeJSHandler;

    /** Send an error for a {@link AdInfo}. */
    public void sendError(final AdInfo adInfo, final AdInfoErrorCode errorCode) {
        // The play head and asset URI are passed as null. Sending happens on the executor, so this
        // returns before the error is sent.
        mExecutor.execute(new AdErrorReporter$2(this, adInfo, errorCode, null, null));
    }

    /** Send an IVA error for a {@link AdInfo}. */
    public void sendIVAError(final AdInfo adInfo, final String msg,
                             final URI uri, final String errorCode) {
        mExecutor.execute(new IvaErrorSendTask(this, adInfo, msg, uri, errorCode));
    }

    /** Ping the IVA tracking URLs of a {@link AdInfo}, one task each. */
    public void sendTrackers(final AdInfo adInfo, final List<URL> urls) {
        for (final URL url : urls) {
            mExecutor.execute(new IvaTrackerSendTask(this, adInfo, url));
        }
    }
}
