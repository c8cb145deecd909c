/*
 * Sends the AdClipSkipped metric with the note built by sendSkipClipEvent; skipped when the clip
 * has no reporter at run time.
 */
package com.amazon.avod.media.ads.internal;

public class SkipClipMetricRunnable implements Runnable {
    private final String adSkipNote;
    private final AdManagerBasedAdClip adClip;

    public SkipClipMetricRunnable(final AdManagerBasedAdClip adClip, final String adSkipNote) {
        this.adClip = adClip;
        this.adSkipNote = adSkipNote;
    }

    @Override
    public void run() {
        if (adClip.mReporter != null) {
            adClip.mReporter.reportMetric("AdEvent", "AdClipSkipped", null, adSkipNote, null);
        }
    }
}
