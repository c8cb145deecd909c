package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.util.DLog;

import java.net.URI;

/** Sends a VAST error for an ad. */
public class AdErrorReporter$2 implements Runnable {
    public final AdInfo val$adInfo;
    public final AdInfoErrorCode val$errorCode;
    public final Duration val$playHead;
    public final URI val$assetUri;

    public AdErrorReporter$2(final AdErrorReporter reporter, final AdInfo adInfo, final AdInfoErrorCode errorCode,
                             final Duration playHead, final URI assetUri) {
        this.val$adInfo = adInfo;
        this.val$errorCode = errorCode;
        this.val$playHead = playHead;
        this.val$assetUri = assetUri;
    }

    @Override
    public void run() {
        try {
            // A null AdInfo is only logged, so the task still completes without sending.
            if (this.val$adInfo == null) {
                DLog.warnf("AdInfo is null. Error: %s play head: %s uri: %s", this.val$errorCode, this.val$playHead,
                        this.val$assetUri);
            } else {
                DLog.logf("Sending AdInfo error: %s play head: %s uri: %s", this.val$errorCode, this.val$playHead,
                        this.val$assetUri);
                // The play head and URI may be null. AdErrorReporter#sendError always passes both
                // as null.
                this.val$adInfo.sendError(this.val$errorCode, this.val$playHead, this.val$assetUri);
            }
        }
        catch (AdNetworkException ex) {
            // Network failures are logged and swallowed, so the executor task ends normally.
            DLog.exceptionf(ex, "Failure to send VAST error of type: %s play head: %s uri: %s", this.val$errorCode,
                    this.val$playHead, this.val$assetUri);
        }
    }
}
