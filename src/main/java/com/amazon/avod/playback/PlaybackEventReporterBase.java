/*
 * Forwards QoS metrics to a sender, keyed by the application session ID from a shared context.
 * With the no-argument constructor both are null, so every metric is logged as missing context and
 * dropped. The ad-break exit and rejoin events each build an Information metric with positions and
 * a note, and both pass through reportMetric.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.QosCommonMetricsContext;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.util.DLog;

import java.util.Locale;

public abstract class PlaybackEventReporterBase implements PlaybackEventReporter {

    public final QosCommonMetricsContext mCommonMetricsContext;
    public final QoSMetricEventSender mQoSMetricEventSender;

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
        // The timestamp is set at send time and overwrites any value the caller set earlier.
        metrics.eventTimestamp = System.currentTimeMillis();
        // The event type doubles as the sender's group, so builders must set eventType before
        // calling this method.
        String group = metrics.eventType;
        mQoSMetricEventSender.send(group, mCommonMetricsContext.getApplicationSessionId(), metrics);
    }


    @Override
    public void sendAdBreakExitEvent(final TimeSpan exitPosition, final TimeSpan adBreakStart,
            final TimeSpan resumePosition, final long exitTimeMillis, final long resumeTimeMillis) {
        // The metric goes from exitPosition to resumePosition. For example, an ad break starting
        // at 90 s gives the note "AdBreakStart=90000, ExitTime=…, ResumeTime=…". Locale.US keeps
        // the digits ASCII whatever the device locale.
        reportAdBreakEvent("AdBreakExit", exitPosition, resumePosition, String.format(Locale.US,
                "AdBreakStart=%d, ExitTime=%d, ResumeTime=%d", adBreakStart.getTotalMilliseconds(), exitTimeMillis, resumeTimeMillis));
    }

    @Override
    public void sendAdBreakRejoinEvent(final TimeSpan rejoinPosition, final TimeSpan exitPosition,
            final long exitTimeMillis, final long rejoinTimeMillis) {
        // The arguments are reordered so the metric runs from exitPosition to rejoinPosition,
        // matching the direction of the exit event.
        reportAdBreakEvent("AdBreakRejoin", exitPosition, rejoinPosition, String.format(Locale.US,
                "ExitTime=%d, RejoinTime=%d", exitTimeMillis, rejoinTimeMillis));
    }

    /**
     * Sends an information metric from one playback position to another.
     */
    private void reportAdBreakEvent(final String subtype, final TimeSpan from, final TimeSpan to, final String note) {
        final MetricsBuilder builder = createMetricsBuilder();
        builder.eventType = QOSEventName.Information.toString();
        builder.eventSubtype = subtype;
        // Timecodes are in seconds, while the note carries milliseconds.
        builder.fromTimecode = from.getTotalSeconds();
        builder.toTimecode = to.getTotalSeconds();
        builder.note = note;
        reportMetric(builder);
    }

    /**
     * This reporter measures no bitrate: both read as zero.
     */
    @Override
    public PlaybackInfo getPlaybackInfo() {
        return new PlaybackInfo(null, null);
    }
}
