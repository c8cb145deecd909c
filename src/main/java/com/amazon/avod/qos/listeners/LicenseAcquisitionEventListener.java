/*
 * Turns DRM license start, end and error events, delivered as Guava event bus subscriptions, into
 * metrics sent through the licensing reporter in mReporter. A start event records its time on the
 * reporter's shared acquisition timer. End and error events measure their duration from that
 * recorded start. Start and end are sent under the DRMLicense event name, and errors are sent
 * under Error.
 */
package com.amazon.avod.qos.listeners;

import com.amazon.avod.drm.event.LicenseAcquisitionEndEvent;
import com.amazon.avod.drm.event.LicenseAcquisitionErrorEvent;
import com.amazon.avod.drm.event.LicenseAcquisitionStartEvent;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.LicenseAcquisitionEventReporter;
import com.google.common.eventbus.Subscribe;

/**
 * A qos event listener which listens to license acquisition events, and reports them
 * through the {@link LicenseAcquisitionEventReporter} set by the {@link QoSEventManager}.
 */
public class LicenseAcquisitionEventListener extends QosEventListenerBase {
    /**
     * Assigned by QoSEventManager.bindListeners before registration; while it is null, every
     * handler throws on its first dereference.
     */
    public LicenseAcquisitionEventReporter mReporter;

    @Subscribe
    public void acquireLicenseEnd(final LicenseAcquisitionEndEvent licenseEvent) {
        final LicenseAcquisitionEventReporter reporter = mReporter;
        final TimeSpan time = licenseEvent.mTime;
        final String notes = licenseEvent.mNotes;
        // Elapsed time runs from the start time stored by the latest acquireLicenseStart to this
        // event's time.
        final long durationMillis = reporter.mAcquisitionTimer.elapsedUntil(time).getTotalMilliseconds();
        final MetricsBuilder metricsBuilder = reporter.getMetricsBuilder();
        metricsBuilder.eventDuration = durationMillis;
        metricsBuilder.eventSubtype = "Response";
        metricsBuilder.note = notes;
        final QoSMetric metric = QoSMetric.DrmAcquired;
        // No URL is attached to request or response metrics.
        reporter.sendMetric(QOSEventName.DRMLicense.name(), metricsBuilder, false);
    }

    @Subscribe
    public void acquireLicenseStart(final LicenseAcquisitionStartEvent licenseEvent) {
        final LicenseAcquisitionEventReporter reporter = mReporter;
        final TimeSpan time = licenseEvent.mTime;
        final String notes = licenseEvent.mNotes;
        // Overwrites any earlier start, so a later end or error event measures from the latest
        // request.
        reporter.mAcquisitionTimer.mStartTime = time;
        final MetricsBuilder metricsBuilder = reporter.getMetricsBuilder();
        metricsBuilder.eventSubtype = "Request";
        metricsBuilder.note = notes;
        final QoSMetric metric = QoSMetric.DrmRequest;
        reporter.sendMetric(QOSEventName.DRMLicense.name(), metricsBuilder, false);
    }

    @Subscribe
    public void licensingError(final LicenseAcquisitionErrorEvent errorEvent) {
        final LicenseAcquisitionEventReporter reporter = mReporter;
        final TimeSpan time = errorEvent.mTime;
        final String errorMessage = errorEvent.mErrorMessage;
        final String notes = errorEvent.mNotes;
        final String url = "" + errorEvent.mUrl;
        final long durationMillis = reporter.mAcquisitionTimer.elapsedUntil(time).getTotalMilliseconds();
        final MetricsBuilder metricsBuilder = reporter.getMetricsBuilder();
        metricsBuilder.eventDuration = durationMillis;
        metricsBuilder.eventSubtype = "DRMLicensingError";
        metricsBuilder.errorMessage = errorMessage;
        // A licensing failure always has severity 3, regardless of the event's contents.
        metricsBuilder.errorSeverity = 3;
        metricsBuilder.note = notes;
        metricsBuilder.url = url;
        final QoSMetric metric = QoSMetric.DrmAcquisitionError;
        final boolean hasUrl = url != null;
        // Sent under the generic Error name rather than DRMLicense, with the URL flag passed
        // alongside the builder.
        reporter.sendMetric(QOSEventName.Error.name(), metricsBuilder, hasUrl);
    }
}
