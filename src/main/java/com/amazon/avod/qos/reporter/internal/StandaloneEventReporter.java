/*
 * Reports client-side events that have no playback session, sending each through the QoS sender
 * with the application session id. Every report starts from createMetricsBuilder, which fills in
 * the common metrics, the session ids and a snapshot of the custom tags. Custom tags are held in a
 * concurrent map that appendReportingTag and reportFeatureAvailability write to. Because each
 * builder copies the map when it is created, a tag added later only appears in builders made after
 * it. The primitive session id is a random UUID fixed for each reporter instance, and it is also
 * used as the streaming and download session ids.
 */
package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackEventReporterBase;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metadata.QOSMetaData;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.QosCommonMetricsContext;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports events that don't stem from a playback session, but rather purely from a client.
 */
public class StandaloneEventReporter extends PlaybackEventReporterBase {
    /**
     * Keyed by tag key, so a repeated key replaces the earlier tag.
     */
    public final Map<String, QosReportingTag<?>> mCustomTags = new ConcurrentHashMap<>();
    @Nonnull
    public final String mUserWatchSessionId;
    @Nonnull
    public final String mPrimitiveSessionId;

    /**
     * Create an instance of {@link StandaloneEventReporter} with the specified parameters.
     * @param commonMetricsContext the common metrics context for this reporter
     * @param userWatchSessionId the user watch session id
     * @param qoSMetricEventSender the QoS metric event sender
     */
    public StandaloneEventReporter(@Nonnull final QosCommonMetricsContext commonMetricsContext,
                                   @Nonnull final String userWatchSessionId,
                                   @Nonnull final QoSMetricEventSender qoSMetricEventSender) {
        super(commonMetricsContext, qoSMetricEventSender);
        mUserWatchSessionId = userWatchSessionId;
        // Each reporter instance draws its own random id once, and every builder it creates reuses
        // that id.
        mPrimitiveSessionId = UUID.randomUUID().toString();
    }

    @Override
    public void appendReportingTag(@Nonnull final String key, @Nonnull final String value, @Nullable final String category) {
        // A null category, key or value throws NullPointerException before the map is touched, so
        // no partial tag is stored.
        Objects.requireNonNull(category);
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);
        mCustomTags.put(key, new QosReportingTag<>(key, value, category));
    }

    @Override
    @Nonnull
    public MetricsBuilder createMetricsBuilder() {
        final MetricsBuilder metricsBuilder = new MetricsBuilder();
        // The fields below are assigned after buildCommonMetrics, so they replace any value it
        // wrote to the same fields.
        mCommonMetricsContext.buildCommonMetrics(metricsBuilder);
        metricsBuilder.primitiveSessionId = mPrimitiveSessionId;
        // Copying takes a snapshot: tags put into mCustomTags afterwards do not change this
        // builder.
        metricsBuilder.customTags = ImmutableMap.copyOf(mCustomTags);
        // The streaming and download session ids are both set to the primitive session id.
        metricsBuilder.downloadSessionId = metricsBuilder.streamingSessionId = mPrimitiveSessionId;
        metricsBuilder.userWatchSessionId = mUserWatchSessionId;
        return metricsBuilder;
    }

    @Override
    @Nonnull
    public String getPrimitiveSessionId() {
        return mPrimitiveSessionId;
    }

    @Override
    @Nonnull
    public String getUserWatchSessionId() {
        return mUserWatchSessionId;
    }

    @Override
    public void reportMetric(final String metricName, final String eventSubtype, final TimeSpan duration, final String metricNote, final String captionLanguage) {
        Preconditions.checkNotNull(metricName, "metricName");
        // A null duration leaves eventDuration null, which the send task later treats as 0. For
        // example, 1.5 seconds becomes 1500.
        final Long millis = (duration != null) ? Long.valueOf(duration.getTotalMilliseconds()) : null;
        final MetricsBuilder metricsBuilder = createMetricsBuilder();
        metricsBuilder.eventSubtype = eventSubtype;
        metricsBuilder.eventDuration = millis;
        metricsBuilder.language = captionLanguage;
        metricsBuilder.note = metricNote;
        mQoSMetricEventSender.send(metricName, mCommonMetricsContext.getApplicationSessionId(), metricsBuilder);
    }

    /**
     * The caller's builder is sent unchanged. It gets common metrics, tags and session ids only if
     * it came from createMetricsBuilder.
     */
    public void reportMetric(@Nonnull final String metricName, @Nonnull MetricsBuilder metricsBuilder) {
        Preconditions.checkNotNull(metricName, "metricName");
        mQoSMetricEventSender.send(metricName, mCommonMetricsContext.getApplicationSessionId(), metricsBuilder);
    }

    @Override
    public void reportError(@Nonnull final String eventSubtype, @Nonnull final String errorMessage, final String note) {
        final MetricsBuilder metricsBuilder = createMetricsBuilder();
        // A null errorMessage or eventSubtype throws NullPointerException before anything is sent.
        Objects.requireNonNull(errorMessage);
        metricsBuilder.errorMessage = errorMessage;
        Objects.requireNonNull(eventSubtype);
        metricsBuilder.eventSubtype = eventSubtype;
        // This overload always uses severity 3. The five-argument overload uses 2 for severe
        // errors.
        metricsBuilder.errorSeverity = 3;
        metricsBuilder.note = note;
        mQoSMetricEventSender.send(QOSEventName.Error.name(), mCommonMetricsContext.getApplicationSessionId(), metricsBuilder);
    }

    @Override
    public void reportError(@Nonnull final String eventSubtype, @Nonnull final String errorMessage, final String note, final String titleId, final boolean isSevere) {
        final MetricsBuilder metricsBuilder = createMetricsBuilder();
        Objects.requireNonNull(errorMessage);
        metricsBuilder.errorMessage = errorMessage;
        Objects.requireNonNull(eventSubtype);
        metricsBuilder.eventSubtype = eventSubtype;
        // isSevere true gives 2 and false gives 3. Only this overload sets titleId.
        metricsBuilder.errorSeverity = isSevere ? 2 : 3;
        metricsBuilder.titleId = titleId;
        metricsBuilder.note = note;
        mQoSMetricEventSender.send(QOSEventName.Error.name(), mCommonMetricsContext.getApplicationSessionId(), metricsBuilder);
    }

    @Override
    public void reportFeatureAvailability(final String pluginName, final boolean isCapabilitySupported) {
        // An unmapped name falls back to itself, so plugin "Foo" with no entry is stored under
        // "Foo". If the name is null and has no mapping, firstNonNull throws NullPointerException.
        final String pluginAttribute =
                MoreObjects.firstNonNull(QOSMetaData.PLUGIN_NAME_TO_AVAILABILITY_ATTRIBUTES_MAP.get(pluginName), pluginName);
        final String attributeValue = Boolean.toString(isCapabilitySupported);
        // The value is "true" or "false", stored with a null category, and appears only in
        // builders created after this call.
        mCustomTags.put(pluginAttribute, new QosReportingTag<String>(pluginAttribute, attributeValue, null));
    }
}
