/*
 * Sends one IVA event tracker URL for an ad and counts the attempt and any failure. When AdInfo is
 * present, it counts EVENT_TRACKER_LOADING on the optional SIMID Pmet handler and, if enabled, as
 * an IVA_EVENT_TRACKER REX report, then calls sendIVATrackers. An AdNetworkException from that
 * call counts EVENT_TRACKER_FAILURE on the same channels and is logged. The steps match
 * IvaErrorSendTask, with tracker metrics and a URL in place of an error type and URI.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.playback.iva.IVAPmetMetric;
import com.amazon.avod.playback.session.iva.simid.AdClipSimidCreativeJSHandler;
import com.amazon.avod.playback.session.iva.simid.IVAAloysiusMetric;
import com.amazon.avod.playback.session.iva.simid.IVAEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.net.URL;

public final class IvaTrackerSendTask implements Runnable {
    public final AdErrorReporter reporter;
    public final AdInfo info;
    public final URL url;
    @Override
    public final void run() {
        // A null info is only logged and no metric is counted.
        final AdInfo node = this.info;
        try {
            if (node == null) {
                DLog.warnf("IVA Send Tracker Error: Ad info is null");
            } else {
                final AdClipSimidCreativeJSHandler simidHandler = this.reporter.mAdClipSimidCreativeJSHandler;
                if (simidHandler != null) {
                    simidHandler.reportCounterMetricToPmet(IVAPmetMetric.EVENT_TRACKER_LOADING);
                }
                // mIvaEventReporter is used without a null check, so it must be set before run.
                final IVAEventReporter ivaEventReporter = this.reporter.mIvaEventReporter;
                final IVAAloysiusMetric.IVACounterMetric metric = IVAAloysiusMetric.IVACounterMetric.EVENT_TRACKER_LOADING;
                Preconditions.checkNotNull(metric, "IVA_EVENT_TRACKER metric");
                if (ivaEventReporter.mReportIVAEventsToREX) {
                    ivaEventReporter.mREX.report(AloysiusReportingExtensions.REXType.IVA_EVENT_TRACKER, metric.toString());
                }
                // If this call throws, the success log below is skipped, while the loading
                // counters stay recorded, so one failed send shows up as both loading and failure.
                node.sendIVATrackers(this.url);
                DLog.logf("Successfully sent tracking URL: %s", this.url);
            }
        } catch (final AdNetworkException e) {
            final AdClipSimidCreativeJSHandler simidHandler = this.reporter.mAdClipSimidCreativeJSHandler;
            if (simidHandler != null) {
                simidHandler.reportCounterMetricToPmet(IVAPmetMetric.EVENT_TRACKER_FAILURE);
            }
            // The failure counters go to the same two channels as the loading ones, each gated the
            // same way: the Pmet counter by a non-null SIMID handler and the REX report by
            // mReportIVAEventsToREX.
            final IVAEventReporter ivaEventReporter = this.reporter.mIvaEventReporter;
            final IVAAloysiusMetric.IVACounterMetric metric = IVAAloysiusMetric.IVACounterMetric.EVENT_TRACKER_FAILURE;
            Preconditions.checkNotNull(metric, "IVA_EVENT_TRACKER metric");
            if (ivaEventReporter.mReportIVAEventsToREX) {
                ivaEventReporter.mREX.report(AloysiusReportingExtensions.REXType.IVA_EVENT_TRACKER, metric.toString());
            }
            DLog.exceptionf(e, "Failed to send tracking URL %s", this.url);
        }
    }

    public IvaTrackerSendTask(final AdErrorReporter reporter, final AdInfo info, final URL url) {
        this.reporter = reporter;
        this.info = info;
        this.url = url;
    }
}
