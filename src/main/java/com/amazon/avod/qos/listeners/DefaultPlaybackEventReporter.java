/*
 * Adapts the playback-side event reporting calls onto a QoS reporter and a playback event
 * reporter. Tags, feature flags, errors and simple metrics go to the QoS reporter. Metric builders
 * go through the playback reporter after they are stamped with the current session ids. The
 * primitive session id is read from the QoS reporter's shared reporter context under that
 * context's mutex.
 */
package com.amazon.avod.qos.listeners;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackEventReporterBase;
import com.amazon.avod.playback.PlaybackInfo;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.metadata.QOSMetaData;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.reporter.PlaybackEventReporter;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class DefaultPlaybackEventReporter extends PlaybackEventReporterBase {
    /**
     * Supplies the user watch session id, which is fixed when the context is built.
     */
    public final QosClientContext mClientContext;
    public final PlaybackEventReporter mQosReporter;
    public final com.amazon.avod.playback.PlaybackEventReporter mPlaybackEventReporter;

    /**
     * All three collaborators are required; a null argument throws before any field is assigned.
     */
    public DefaultPlaybackEventReporter(final QosClientContext clientContext,
            final PlaybackEventReporter qosReporter,
            final com.amazon.avod.playback.PlaybackEventReporter playbackEventReporter) {
        Preconditions.checkNotNull(clientContext, "clientContext");
        mClientContext = clientContext;

        Preconditions.checkNotNull(qosReporter, "qosReporter");
        mQosReporter = qosReporter;

        Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mPlaybackEventReporter = playbackEventReporter;
    }

    @Override
    public void appendReportingTag(final String attribute, final String value, final String behavior) {
        Objects.requireNonNull(attribute);
        Objects.requireNonNull(value);
        Objects.requireNonNull(behavior);
        // All three tag parts must be non-null, so a missing value fails here with a
        // NullPointerException rather than later inside the reporter.
        final QosReportingTag<String> tag = new QosReportingTag<>(attribute, value, behavior);
        mQosReporter.appendReportingTag(tag);
    }

    @Override
    public MetricsBuilder createMetricsBuilder() {
        return mPlaybackEventReporter.createMetricsBuilder();
    }

    @Override
    public String getPrimitiveSessionId() {
        final ReporterContext reporterContext = mQosReporter.mReporterContext;
        // Held so this read sees a consistent value relative to code that updates the reporter
        // context under the same lock.
        synchronized (reporterContext.mMutex) {
            return reporterContext.mPrimitiveSessionContext.mPrimitiveSessionId;
        }
    }

    @Override
    public String getUserWatchSessionId() {
        return mClientContext.mUserWatchSessionId;
    }

    @Override
    public void reportError(final String className, final String errorCode, final String errorMessage) {
        Objects.requireNonNull(className);
        Objects.requireNonNull(errorCode);
        Objects.requireNonNull(mQosReporter);
        // Severity 3 is used here; the message may be null and no URL is attached.
        mQosReporter.processErrorEvent(TimeSpan.now(), 3, className, errorCode, errorMessage, null);
    }

    @Override
    public void reportError(final String className, final String errorCode, final String errorMessage,
            final String url, final boolean isWarning) {
        Objects.requireNonNull(className);
        Objects.requireNonNull(errorCode);
        Objects.requireNonNull(url);
        Objects.requireNonNull(mQosReporter);
        // The severity is chosen from the flag: a warning is sent as 2 and a non-warning as 3.
        // Unlike the shorter overload, a null url is rejected.
        mQosReporter.processErrorEvent(TimeSpan.now(), isWarning ? 2 : 3, className, errorCode, errorMessage, url);
    }

    @Override
    public void reportFeatureAvailability(final String feature, final boolean isEnabled) {
        Objects.requireNonNull(feature);
        Objects.requireNonNull(mQosReporter);
        // Plugin names are mapped to their availability attribute where one is known
        final String attribute = MoreObjects.firstNonNull(
                QOSMetaData.PLUGIN_NAME_TO_AVAILABILITY_ATTRIBUTES_MAP.get(feature), feature);
        // The tag value is the boxed flag and the behavior is null. For example, a feature with no
        // map entry keeps its own name as the attribute.
        mQosReporter.appendReportingTag(new QosReportingTag<>(attribute, Boolean.valueOf(isEnabled), null));
    }

    @Override
    public void reportMetric(final String eventName, final String subtype, final TimeSpan duration,
            final String errorMessage, final String note) {
        Objects.requireNonNull(eventName);
        // Only the event name is checked; the subtype, duration, message and note pass through as
        // given, null included.
        mQosReporter.reportMetric(eventName, subtype, duration, errorMessage, note);
    }

    @Override
    public void reportMetric(final MetricsBuilder metricsBuilder) {
        // The caller's builder is changed in place, so any session ids it already held are
        // overwritten with the current ones before forwarding.
        metricsBuilder.streamingSessionId = getPrimitiveSessionId();
        metricsBuilder.userWatchSessionId = mClientContext.mUserWatchSessionId;
        mPlaybackEventReporter.reportMetric(metricsBuilder);
    }

    @Override
    public PlaybackInfo getPlaybackInfo() {
        // Takes the QoS reporter's current bitrate and max bitrate at call time.
        return new PlaybackInfo(mQosReporter.mBitrate, mQosReporter.mMaxBitrate);
    }
}
