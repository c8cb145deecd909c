package com.amazon.avod.playback;

import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.QosCommonMetricsContext;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.util.DLog;

public abstract class PlaybackEventReporterBase implements PlaybackEventReporter {

    public final QosCommonMetricsContext mCommonMetricsContext;
    public final QoSMetricEventSender mQoSMetricEventSender;

    /**
     * With this constructor both collaborators stay null, so reportMetric only logs and never
     * sends anything.
     */
    public PlaybackEventReporterBase() {
        mCommonMetricsContext = null;
        mQoSMetricEventSender = null;
    }

    public PlaybackEventReporterBase(final QosCommonMetricsContext commonMetricsContext,
            final QoSMetricEventSender qoSMetricEventSender) {
        mCommonMetricsContext = commonMetricsContext;
        mQoSMetricEventSender = qoSMetricEventSender;
    }

    @Override
    public void reportMetric(final MetricsBuilder metrics) {
        if (mCommonMetricsContext == null || mQoSMetricEventSender == null) {
            DLog.logf("Logging context is missing. Not reporting anything.");
            return;
        }
        // The caller's builder is mutated: any earlier timestamp is overwritten with wall-clock
        // milliseconds at send time.
        metrics.eventTimestamp = System.currentTimeMillis();
        // The event type doubles as the group the metric is sent under.
        String group = metrics.eventType;
        mQoSMetricEventSender.send(group, mCommonMetricsContext.getApplicationSessionId(), metrics);
    }

}
