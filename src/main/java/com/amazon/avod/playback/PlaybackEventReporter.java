package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.metrics.MetricsBuilder;

/**
 * Interface by which playback can report UIE metrics and errors.
 */
public interface PlaybackEventReporter {
    /**
     * Takes a fully populated builder, such as one from createMetricsBuilder.
     */
    void reportMetric(MetricsBuilder metricsBuilder);
    /**
     * Report a metric that looks like: 'UIE:metricName:eventType'
     */
    void reportMetric(String metricName, String eventType, TimeSpan timeSpanNanoSeconds, String timespanType, String message);

    MetricsBuilder createMetricsBuilder();
    void reportError(String referrerTag, String errorCode, String errorDetails);
    /**
     * Overload that sends device manufacturer and model with the error code, without a referrer
     * tag or details.
     */
    void reportError(String errorCode,
            String manufacturer,
            String model,
            String playbackReporterVersionInfo,
            boolean playbackLive);
    void reportFeatureAvailability(String featureName, boolean supported);

    void appendReportingTag(String parameterName, String serializedJsonString, String cacheKey);

    String getPrimitiveSessionId();

    String getUserWatchSessionId();
}
