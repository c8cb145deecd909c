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

    /**
     * Reports that playback left an ad break before its end: the position left at, the break's
     * start, the position playback went on from, and the wall-clock times of leaving and going on.
     */
    void sendAdBreakExitEvent(TimeSpan exitPosition, TimeSpan adBreakStart, TimeSpan resumePosition,
            long exitTimeMillis, long resumeTimeMillis);

    /**
     * Reports that playback joined the primary content again after an ad break: the position
     * joined at, the position the break was left at, and the wall-clock times of both.
     */
    void sendAdBreakRejoinEvent(TimeSpan rejoinPosition, TimeSpan exitPosition, long exitTimeMillis,
            long rejoinTimeMillis);

    /**
     * @return the bitrates measured so far for this playback.
     */
    PlaybackInfo getPlaybackInfo();
}
