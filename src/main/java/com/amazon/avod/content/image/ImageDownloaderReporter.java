/*
 * Turns image downloader lifecycle callbacks into diagnostic reports: ready, started, cancelled,
 * error, quality selected and disposed. Reports go to up to three sinks: a QOS metric through the
 * playback event reporter, a discrete Aloysius diagnostic event posted on the content management
 * event bus, and PMET counter or timer metrics. Which sinks run is decided by boolean flags copied
 * once in the constructor from a shared singleton config. A reporter therefore keeps the settings
 * it was built with. Disposal stats go into a nested holder that serializes them to JSON, falling
 * back to a toString form if serialization fails.
 */
package com.amazon.avod.content.image;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.ImageDownloader;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.pmet.LiveTrickplayMetrics;
import com.amazon.avod.pmet.PlaybackPmetMetric;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class ImageDownloaderReporter implements ImageDownloader.ImageDownloaderListener {

    /**
     * Event names for reports that have no LiveTrickplayMetrics constant; each is used both as the
     * QOS metric name and as the Aloysius event key.
     */
    private static final String IMAGE_DOWNLOADER_STARTED = "ImageDownloaderStarted";
    private static final String IMAGE_DOWNLOADER_ERROR = "ImageDownloaderError";
    private static final String IMAGE_DOWNLOADER_CANCELLED = "ImageDownloaderCancelled";

    /**
     * QOS sink; every call here passes the Information event name, a metric name, an optional
     * TimeSpan and a string value.
     */
    public final PlaybackEventReporter mReporter;
    public final ContentManagementEventBus mContentManagementEventBus;
    /**
     * PMET sink, used for every PMET report except the image width in reportQualitySelected, which
     * goes straight to Profiler.
     */
    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;

    // Config values relating to downloader QOS events and metrics
    public final boolean mReportToQos;
    public final boolean mReportToAloysius;
    public final boolean mReportToPmet;
    /**
     * Per-metric gates read only by reportDisposed, and only when mReportToPmet is also true.
     */
    public final boolean mReportTotalDownloadToPmet;
    public final boolean mReportFailedDownloadToPmet;
    public final boolean mReportCancelledDownloadToPmet;
    public final boolean mReportThroughputToPmet;
    public final boolean mReportDownloadTimeToPmet;
    public final boolean mReportLatencyToPmet;

    /**
     * Null-checks the three sinks, then snapshots every config flag into a final field, so config
     * changes made after construction do not affect this instance.
     */
    public ImageDownloaderReporter(@Nonnull final PlaybackEventReporter playbackEventReporter,
                                   @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                   @Nonnull final PlaybackPmetMetricReporter playbackPmetMetricReporter) {
        mReporter = checkNotNull(playbackEventReporter, "playbackEventReporter");
        mContentManagementEventBus = checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mPlaybackPmetMetricReporter = checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");

        // Config values for downloader reporting
        final ImageDownloaderReporterConfig config = ImageDownloaderReporterConfig.SingletonHolder.INSTANCE;
        mReportToQos = config.mReportImageDownloaderEventsToQos.getValue();
        mReportToAloysius = config.mReportImageDownloaderEventsToAloysius.getValue();
        mReportToPmet = config.mReportImageDownloaderEventsToPmet.getValue();
        mReportTotalDownloadToPmet = config.mReportImageDownloaderTotalDownloadToPmet.getValue();
        mReportFailedDownloadToPmet = config.mReportImageDownloaderFailedDownloadToPmet.getValue();
        mReportCancelledDownloadToPmet = config.mReportImageDownloaderCancelledDownloadToPmet.getValue();
        mReportThroughputToPmet = config.mReportImageDownloaderThroughputToPmet.getValue();
        mReportDownloadTimeToPmet = config.mReportImageDownloaderDownloadTimeToPmet.getValue();
        mReportLatencyToPmet = config.mReportImageDownloaderLatencyToPmet.getValue();
    }

    /**
     * Reports the time the downloader took to become ready.
     */
    @Override
    public void onStatusUpdated(final boolean ready,
                                @Nullable final TimeSpan timeToReady,
                                @Nonnull final ImageDownloadStrategy imageDownloadStrategy) {
        // Not-ready updates are dropped entirely, so timeToReady may be null only when ready is
        // false; a ready update with a null timeToReady throws NullPointerException here.
        if (ready) {
            checkNotNull(timeToReady, "timeToReady");

            final LiveTrickplayMetrics.ImageDownloaderTimerMetrics liveTrickplayMetrics =
                    LiveTrickplayMetrics.ImageDownloaderTimerMetrics.TIME_TO_READY;

            // The strategy is checked only on the ready path, before its name() is used for
            // logging and the PMET tag.
            checkNotNull(imageDownloadStrategy, "imageDownloadStrategy");

            DLog.logf("ImageDownloader %s ready in %s milliseconds",
                    imageDownloadStrategy.name(),
                    timeToReady.getTotalMilliseconds());

            // Report event to QOS
            if (mReportToQos) {
                // The TimeSpan is passed as-is and its millisecond total also as the string value;
                // for example, a 1.5 second span gives the value "1500".
                mReporter.reportMetric(QOSEventName.Information.toString(), liveTrickplayMetrics.name(), timeToReady,
                        String.valueOf(timeToReady.getTotalMilliseconds()), null);
            }

             // Report event to Aloysius
            if (mReportToAloysius) {
                mContentManagementEventBus.postEvent(new AloysiusDiagnosticEvent(
                        liveTrickplayMetrics.name(),
                        String.valueOf(timeToReady.getTotalMilliseconds()),
                        AloysiusDiagnosticsState.Discrete));
            }

            // Report metric to PMET
            if (mReportToPmet) {
                // The same TIME_TO_READY timer is tagged with the strategy name, so PMET can tell
                // apart the ready times of each strategy.
                mPlaybackPmetMetricReporter.reportImageDownloaderTimerMetric(liveTrickplayMetrics,
                        imageDownloadStrategy.name(), timeToReady.getTotalMilliseconds());
            }
        }
    }

    /**
     * Sends only to QOS and Aloysius, with the cause's enum name as the value (for example
     * "ZERO_IMAGE_DURATION"); cancellations produce no PMET metric.
     */
    public void reportCancelled(@Nonnull final LiveTrickplayCancellationCause liveTrickplayCancellationCause) {

        // Report event to QOS
        if (mReportToQos) {
            mReporter.reportMetric(QOSEventName.Information.toString(), IMAGE_DOWNLOADER_CANCELLED, null,
                    liveTrickplayCancellationCause.name(), null);
        }

        // Report event to Aloysius
        if (mReportToAloysius) {
            mContentManagementEventBus.postEvent(new AloysiusDiagnosticEvent(
                    IMAGE_DOWNLOADER_CANCELLED,
                    liveTrickplayCancellationCause.name(),
                    AloysiusDiagnosticsState.Discrete));
        }
    }

    /**
     * Reports the aggregate download stats of a disposed downloader.
     */
    public void reportDisposed(final int downloadCount,
                               final int failedCount,
                               final int cancelledCount,
                               final int downloadThroughputKbps,
                               final long downloadTimeMillis,
                               final long latencyMillis,
                               @Nonnull final ImageDownloadStrategy imageDownloadStrategy) {
        // The summary is reported under the IMAGE_DOWNLOAD_SUMMARY name; the individual PMET
        // metrics below use their own constants.
        final LiveTrickplayMetrics.ImageDownloaderTimerMetrics liveTrickplayMetrics =
                LiveTrickplayMetrics.ImageDownloaderTimerMetrics.IMAGE_DOWNLOAD_SUMMARY;

        checkNotNull(imageDownloadStrategy, "imageDownloadStrategy");

        // One JSON string is built and then reused for the log, QOS and Aloysius. Its keys are the
        // holder's field names, so downloadTimeMillis and latencyMillis appear as
        // medianDownloadTimeMillis and medianDownloadLatencyMillis. Counts 10, 1 and 2 give
        // downloadCount 10, failedCount 1 and cancelledCount 2.
        final String imageDownloaderAggregates = new ImageDownloaderAggregates(
                downloadCount,
                failedCount,
                cancelledCount,
                downloadThroughputKbps,
                downloadTimeMillis,
                latencyMillis)
                .toJsonString();

        DLog.logf("ImageDownloader %s disposed aggregate stats %s", imageDownloadStrategy.name(), imageDownloaderAggregates);

        // Report event to QOS
        if (mReportToQos) {
            mReporter.reportMetric(QOSEventName.Information.toString(), liveTrickplayMetrics.name(), null,
                    imageDownloaderAggregates, null);
        }

        // Report event to Aloysius
        if (mReportToAloysius) {
            mContentManagementEventBus.postEvent(new AloysiusDiagnosticEvent(
                    liveTrickplayMetrics.name(),
                    imageDownloaderAggregates,
                    AloysiusDiagnosticsState.Discrete));
        }

        // Each of the six PMET metrics needs both this master flag and its own flag; with
        // mReportToPmet false, none are sent, whatever the other flags say.
        if (mReportToPmet) {
            // The total adds all three outcomes; for example, 10 successful + 1 failed + 2
            // cancelled reports 13.
            if (mReportTotalDownloadToPmet) {
                // Report total image download count to PMET.
                // Include count for successful, failed and cancelled downloads.
                final int totalDownloadCount = downloadCount + failedCount + cancelledCount;
                mPlaybackPmetMetricReporter.reportImageDownloaderCounterMetric(
                        LiveTrickplayMetrics.ImageDownloaderCounterMetrics.TOTAL_DOWNLOAD,
                        imageDownloadStrategy.name(), totalDownloadCount);
            }

            if (mReportFailedDownloadToPmet) {
                // Report failed image downloads to PMET
                mPlaybackPmetMetricReporter.reportImageDownloaderCounterMetric(
                        LiveTrickplayMetrics.ImageDownloaderCounterMetrics.FAILED_DOWNLOAD, imageDownloadStrategy.name(), failedCount);
            }

            if (mReportCancelledDownloadToPmet) {
                // Report cancelled image downloads to PMET.
                mPlaybackPmetMetricReporter.reportImageDownloaderCounterMetric(
                        LiveTrickplayMetrics.ImageDownloaderCounterMetrics.CANCELLED_DOWNLOAD, imageDownloadStrategy.name(), cancelledCount);
            }

            // The throughput in kbps travels through the timer metric path, next to the
            // millisecond timers below.
            if (mReportThroughputToPmet) {
                // Report thumbnail image downloader throughput.
                mPlaybackPmetMetricReporter.reportImageDownloaderTimerMetric(
                        LiveTrickplayMetrics.ImageDownloaderTimerMetrics.THROUGHPUT, imageDownloadStrategy.name(), downloadThroughputKbps);
            }

            if (mReportDownloadTimeToPmet) {
                // Report download time per thumbnail image to PMET.
                mPlaybackPmetMetricReporter.reportImageDownloaderTimerMetric(
                        LiveTrickplayMetrics.ImageDownloaderTimerMetrics.DOWNLOAD_TIME, imageDownloadStrategy.name(), downloadTimeMillis);
            }

            if (mReportLatencyToPmet) {
                // Report latency for image downloads to PMET.
                mPlaybackPmetMetricReporter.reportImageDownloaderTimerMetric(
                        LiveTrickplayMetrics.ImageDownloaderTimerMetrics.LATENCY, imageDownloadStrategy.name(), latencyMillis);
            }
        }
    }

    /**
     * A null errorNote throws before anything is reported; the note text becomes the value for QOS
     * and Aloysius, and no PMET metric is sent.
     */
    public void reportError(@Nonnull final String errorNote) {
        checkNotNull(errorNote, "errorNote");

        // Report event to QOS
        if (mReportToQos) {
            mReporter.reportMetric(QOSEventName.Information.toString(), IMAGE_DOWNLOADER_ERROR, null,
                    errorNote, null);
        }

        // Report event to Aloysius
        if (mReportToAloysius) {
            mContentManagementEventBus.postEvent(new AloysiusDiagnosticEvent(
                    IMAGE_DOWNLOADER_ERROR,
                    errorNote,
                    AloysiusDiagnosticsState.Discrete));
        }
    }

    /**
     * Records the chosen thumbnail width. Unlike the other methods, its PMET path skips
     * mPlaybackPmetMetricReporter and builds a DurationMetric directly for Profiler, with the
     * width as the duration value.
     */
    public void reportQualitySelected(final long imageWidth, final ImageDownloadStrategy imageDownloadStrategy) {
        final LiveTrickplayMetrics.LiveTrickplayTimerMetrics liveTrickplayMetrics =
                LiveTrickplayMetrics.LiveTrickplayTimerMetrics.IMAGE_WIDTH;

        checkNotNull(imageDownloadStrategy, "imageDownloadStrategy");

        DLog.logf("ImageDownloader %s selected imageWidth %s", imageDownloadStrategy.name(), imageWidth);

        // Report event to QOS
        if (mReportToQos) {
            mReporter.reportMetric(QOSEventName.Information.toString(), liveTrickplayMetrics.name(), null,
                    String.valueOf(imageWidth), null);
        }

        // Report event to Aloysius
        if (mReportToAloysius) {
            mContentManagementEventBus.postEvent(new AloysiusDiagnosticEvent(
                    liveTrickplayMetrics.name(),
                    String.valueOf(imageWidth),
                    AloysiusDiagnosticsState.Discrete));
        }

        // Report metric to PMET
        if (mReportToPmet) {
            // Only MULTIPASS gets the multipass label; every other strategy is reported as
            // LIVE_SERIAL.
            final String trickplayEventType = imageDownloadStrategy == ImageDownloadStrategy.MULTIPASS ? "LIVE_MULTIPASS" : "LIVE_SERIAL";
            final String metricName = PlaybackPmetMetric.LIVE_TRICKPLAY.mMetricName;
            // Locale.US keeps the format stable; for example, MULTIPASS gives
            // "LIVE_MULTIPASS:IMAGE_WIDTH" under the LIVE_TRICKPLAY metric name.
            final String metricType = String.format(Locale.US, "%s:%s", trickplayEventType, liveTrickplayMetrics.name());
            Profiler.reportTimerMetric(new DurationMetric(metricName, ImmutableList.of(metricType), imageWidth));
        }
    }

    /**
     * The free-form start parameters become the value for QOS and Aloysius; a null value throws
     * before anything is reported, and no PMET metric is sent.
     */
    public void reportStarted(@Nonnull final String startParams) {
        checkNotNull(startParams, "startParams");

        // Report event to QOS
        if (mReportToQos) {
            mReporter.reportMetric(QOSEventName.Information.toString(), IMAGE_DOWNLOADER_STARTED, null,
                    startParams, null);
        }

        // Report event to Aloysius
        if (mReportToAloysius) {
            mContentManagementEventBus.postEvent(new AloysiusDiagnosticEvent(
                    IMAGE_DOWNLOADER_STARTED,
                    startParams,
                    AloysiusDiagnosticsState.Discrete));
        }
    }

    /**
     * Holds one downloader's disposal stats for serialization; in this file, instances are created
     * only by reportDisposed, through the private constructor.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageDownloaderAggregates {
        private int downloadCount;
        private int failedCount;
        private int cancelledCount;
        private int downloadThroughputKbps;
        private long medianDownloadTimeMillis;
        private long medianDownloadLatencyMillis;

        private ImageDownloaderAggregates(final int downloadCount,
                                          final int failedCount,
                                          final int cancelledCount,
                                          final int downloadThroughputKbps,
                                          final long medianDownloadTimeMillis,
                                          final long medianDownloadLatencyMillis) {
            this.downloadCount = downloadCount;
            this.failedCount = failedCount;
            this.cancelledCount = cancelledCount;
            this.downloadThroughputKbps = downloadThroughputKbps;
            this.medianDownloadTimeMillis = medianDownloadTimeMillis;
            this.medianDownloadLatencyMillis = medianDownloadLatencyMillis;
        }

        /**
         * A new ObjectMapper is made on each call. Field visibility ANY is needed because the
         * fields are private and have no getters; without it Jackson would find no properties.
         */
        private String toJsonString() {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

            try {
                return mapper.writeValueAsString(this);

            } catch (final JsonProcessingException e) {
                // On failure the warning is logged and the method falls through to toString, so
                // callers always receive a non-null string.
                DLog.warnf("ImageDownloader AggregateMetrics toJsonString Exception: %s", e.getMessage());
            }

            return toString();
        }

        @Override
        public String toString() {
            // The output looks like ImageDownloaderAggregates{cancelledCount=2, downloadCount=10,
            // ...}, with keys in alphabetical order.
            return MoreObjects.toStringHelper(this)
                    .add("cancelledCount", cancelledCount)
                    .add("downloadCount", downloadCount)
                    .add("downloadThroughputKbps", downloadThroughputKbps)
                    .add("failedCount", failedCount)
                    .add("medianDownloadLatencyMillis", medianDownloadLatencyMillis)
                    .add("medianDownloadTimeMillis", medianDownloadTimeMillis)
                    .toString();
        }
    }

    /**
     * Configuration values for image downloader reporting.
     */
    public static class ImageDownloaderReporterConfig extends MediaConfigBase {
        /**
         * The holder class delays creating INSTANCE until it is first accessed, which happens when
         * the first reporter is constructed; the JVM's class initialization makes that creation
         * happen once.
         */
        public static final class SingletonHolder {
            public static final ImageDownloaderReporterConfig INSTANCE = new ImageDownloaderReporterConfig();

            private SingletonHolder() {}  // Prevents instantiation.
        }

        /**
         * Private, so SingletonHolder.INSTANCE is the only way to get the config.
         */
        private ImageDownloaderReporterConfig() {}

        // Image Downloader reporting configs
        public final ConfigurationValue<Boolean> mReportImageDownloaderEventsToQos = newBooleanConfigValue(
                "playback_reportImageDownloaderEventsToQos", true);
        /**
         * All nine flags default to true, so every sink and PMET metric is on unless configuration
         * under the given key turns it off.
         */
        public final ConfigurationValue<Boolean> mReportImageDownloaderEventsToAloysius = newBooleanConfigValue(
                "playback_reportImageDownloaderEventsToAloysius", true);
        public final ConfigurationValue<Boolean> mReportImageDownloaderEventsToPmet = newBooleanConfigValue(
                "playback_reportImageDownloaderEventsToPmet", true);
        public final ConfigurationValue<Boolean> mReportImageDownloaderTotalDownloadToPmet = newBooleanConfigValue(
                "playback_reportImageDownloaderTotalDownloadToPmet", true);
        public final ConfigurationValue<Boolean> mReportImageDownloaderFailedDownloadToPmet = newBooleanConfigValue(
                "playback_reportImageDownloaderFailedDownloadToPmet", true);
        public final ConfigurationValue<Boolean> mReportImageDownloaderCancelledDownloadToPmet = newBooleanConfigValue(
                "playback_reportImageDownloaderCancelledDownloadToPmet", true);
        public final ConfigurationValue<Boolean> mReportImageDownloaderThroughputToPmet = newBooleanConfigValue(
                "playback_reportImageDownloaderThroughputToPmet", true);
        public final ConfigurationValue<Boolean> mReportImageDownloaderDownloadTimeToPmet = newBooleanConfigValue(
                "playback_reportImageDownloaderDownloadTimeToPmet", true);
        public final ConfigurationValue<Boolean> mReportImageDownloaderLatencyToPmet = newBooleanConfigValue(
                "playback_reportImageDownloaderLatencyToPmet", true);

    }

}
