/*
 * Reports the clip's cache status, read when this runs rather than when it was built, as an
 * AdEvent metric with the given subtype; does nothing without a reporter.
 */
package com.amazon.avod.media.ads.internal;

public class CacheStatusMetricRunnable implements Runnable {
    private final String subEventType;
    private final AdManagerBasedAdClip adClip;

    public CacheStatusMetricRunnable(final AdManagerBasedAdClip adClip, final String subEventType){
        this.adClip = adClip;
        this.subEventType = subEventType;
    }

    @Override
    public void run() {
        if (adClip.mReporter != null)
            adClip.mReporter.reportMetric("AdEvent", subEventType, null, adClip.mAdClipCacheStatus.toString(), null);
    }
}
