/*
 * Forwards every playback reporting call to one wrapped PlaybackEventReporter, so code that
 * expects a PlaybackEventReporterBase can report through an existing reporter. Each override
 * passes its arguments straight through and returns the delegate's result, so tags, metrics
 * builders, session ids and error and metric reports all come from or go to that single instance.
 * The only state kept here is the delegate reference.
 */
package com.amazon.avod.playbackclient.reporting;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackEventReporterBase;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class MetricEventReporter extends PlaybackEventReporterBase {
    /**
     * Set once in the constructor and never null after it, since every method below calls through
     * it without a check.
     */
    public final PlaybackEventReporter mPlaybackEventReporter;

    public MetricEventReporter(@Nonnull final PlaybackEventReporter playbackEventReporter) {
        // Fails at construction with a NullPointerException naming the parameter, rather than
        // later at the first forwarded call.
        Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mPlaybackEventReporter = playbackEventReporter;
    }

    @Override
    public void appendReportingTag(
            @Nonnull final String name,
            @Nonnull final String value,
            @Nonnull final String groupName) {
        mPlaybackEventReporter.appendReportingTag(name, value, groupName);
    }

    @Override
    public MetricsBuilder createMetricsBuilder() {
        // No builder is made here; the delegate's builder is returned as is.
        return mPlaybackEventReporter.createMetricsBuilder();
    }

    @Override
    public String getPrimitiveSessionId() {
        return mPlaybackEventReporter.getPrimitiveSessionId();
    }

    @Override
    public String getUserWatchSessionId() {
        return mPlaybackEventReporter.getUserWatchSessionId();
    }

    @Override
    public void reportError(
            @Nonnull final String message,
            @Nonnull final String file,
            @Nonnull final String method) {
        mPlaybackEventReporter.reportError(message, file, method);
    }

    @Override
    public void reportFeatureAvailability(
            @Nonnull final String name,
            final boolean isAvailable) {
        mPlaybackEventReporter.reportFeatureAvailability(name, isAvailable);
    }

    @Override
    public void reportMetric(
            @Nonnull final String message,
            @Nonnull final String file,
            @Nonnull final TimeSpan duration,
            @Nonnull final String method,
            @Nonnull final String tag) {
        mPlaybackEventReporter.reportMetric(message, file, duration, method, tag);
    }

    /**
     * Differs from the three-string reportError above only by its signature, and goes to the
     * delegate's matching overload.
     */
    @Override
    public void reportError(final String errorCode, final String manufacturer, final String model, final String playbackReporterVersionInfo, final boolean playbackLive) {
        mPlaybackEventReporter.reportError(errorCode, manufacturer, model, playbackReporterVersionInfo, playbackLive);
    }

    public static class Factory {
    }
}
