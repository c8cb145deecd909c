/*
 * Sends one IVA VAST error report for an ad and counts the attempt, and any failure, on two
 * channels. With a null AdInfo it only logs a warning. Otherwise it counts ERROR_TRACKER_LOADING
 * as a Pmet counter when a SIMID handler is present, and as an IVA_ERROR_TRACKER REX report when
 * REX reporting is on. It then calls sendIVAError, and an AdNetworkException counts
 * ERROR_TRACKER_FAILURE on the same channels.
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

import java.net.URI;

public final class IvaErrorSendTask implements Runnable {
    public final AdErrorReporter reporter;
    public final AdInfo info;
    public final String errorType;
    public final URI uri;
    public final String errorDetails;
    @Override
    public final void run() {
        final AdInfo node = this.info;
        try {
            if (node == null) {
                DLog.warnf("AdInfo is null. IVA Error: %s error url: %s", this.errorType, this.uri);
            } else {
                DLog.logf("Sending AdInfo IVA error: %s error url: %s", this.errorType, this.uri);
                // The SIMID handler is optional; without it no Pmet counter is recorded, while the
                // REX report still depends only on its own flag.
                final AdClipSimidCreativeJSHandler simidHandler = this.reporter.mAdClipSimidCreativeJSHandler;
                if (simidHandler != null) {
                    simidHandler.reportCounterMetricToPmet(IVAPmetMetric.ERROR_TRACKER_LOADING);
                }
                // Unlike the SIMID handler, the event reporter is read without a null check, so it
                // must be set before this task runs.
                final IVAEventReporter ivaEventReporter = this.reporter.mIvaEventReporter;
                final IVAAloysiusMetric.IVACounterMetric metric = IVAAloysiusMetric.IVACounterMetric.ERROR_TRACKER_LOADING;
                Preconditions.checkNotNull(metric, "IVA_ERROR_TRACKER metric");
                if (ivaEventReporter.mReportIVAEventsToREX) {
                    ivaEventReporter.mREX.report(AloysiusReportingExtensions.REXType.IVA_ERROR_TRACKER, metric.toString());
                }
                // The loading counters are recorded before the send, so a failed send is counted
                // as both loading and failure.
                node.sendIVAError(this.errorType, this.uri, this.errorDetails);
            }
        } catch (final AdNetworkException e) {
            // Only AdNetworkException is handled; any other exception from sendIVAError leaves run
            // without a failure counter.
            final AdClipSimidCreativeJSHandler simidHandler = this.reporter.mAdClipSimidCreativeJSHandler;
            if (simidHandler != null) {
                simidHandler.reportCounterMetricToPmet(IVAPmetMetric.ERROR_TRACKER_FAILURE);
            }
            final IVAEventReporter ivaEventReporter = this.reporter.mIvaEventReporter;
            final IVAAloysiusMetric.IVACounterMetric metric = IVAAloysiusMetric.IVACounterMetric.ERROR_TRACKER_FAILURE;
            Preconditions.checkNotNull(metric, "IVA_ERROR_TRACKER metric");
            if (ivaEventReporter.mReportIVAEventsToREX) {
                ivaEventReporter.mREX.report(AloysiusReportingExtensions.REXType.IVA_ERROR_TRACKER, metric.toString());
            }
            DLog.exceptionf(e, "Failure to send IVA VAST error of type: %s url: %s", this.errorType, this.uri);
        }
    }

    public IvaErrorSendTask(final AdErrorReporter reporter, final AdInfo info,
                     final String errorType, final URI uri, final String errorDetails) {
        this.reporter = reporter;
        this.info = info;
        this.errorType = errorType;
        this.uri = uri;
        this.errorDetails = errorDetails;
    }
}
