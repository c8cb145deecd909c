package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.parser.vmap.VmapTracking;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;
import com.amazon.avod.util.DLog;

/** Sends a VMAP error beacon for every error tracking event of an ad break. */
public class AdErrorReporter$1 implements Runnable {
    public final AdBreakErrorCode val$errorCode;
    public final AdBreakInfo val$adBreak;
    
    public AdErrorReporter$1(final AdErrorReporter reporter, final AdBreakErrorCode errorCode, final AdBreakInfo adBreak) {
        this.val$errorCode = errorCode;
        this.val$adBreak = adBreak;
    }
    
    @Override
    public void run() {
        // The first network failure ends the loop, so later error URIs are not beaconed. The
        // failure is logged, not rethrown.
        try {
            DLog.logf("Sending AdBreak error: %s", this.val$errorCode);
            // Only tracking events of type error get a beacon, so a break with none sends nothing.
            for (final VmapTracking trackingEvent : this.val$adBreak.mInnerAdBreak.mTrackingEvents) {
                if (trackingEvent.mEventType == VmapTrackingEventType.error) {
                    this.val$adBreak.mHttpClient.sendVmapBeacon(trackingEvent.mUri, this.val$errorCode, null);
                }
            }
        }
        catch (AdNetworkException ex) {
            DLog.exceptionf(ex, "Failure to send VMAP error of type %s", this.val$errorCode);
        }
    }
}
