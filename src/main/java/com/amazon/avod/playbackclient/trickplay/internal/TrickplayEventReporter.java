package com.amazon.avod.playbackclient.trickplay.internal;

import com.amazon.avod.playbackclient.reporting.MetricEventReporter;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Trickplay Metric/Event Reporter for scrubbing sessions.
 */
public class TrickplayEventReporter {
    /** The component used to generate content specific events from event data. */
    public final TrickplayEventDataBuilder mBuilder;

    /** The reporter used for metric events. */
    @Nullable
    public MetricEventReporter mEventReporter;

    /**
     * Class used as a POJO Data struct for serializing Trickplay Scrubbing Data.
     */
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class ScrubbingMetrics {
        /**
         * These field names become the JSON keys, so renaming a field changes the reported output.
         * All values are fixed at construction.
         */
        private final long scrubbingDurationMillis;
        private final long playbackPositionChangeMillis;
        private final long medianImageFidelityMillis;
        private final long medianImageLatencyMillis;
        private final long finalImageFidelityMillis;
        /**
         * A percentage, unlike the millisecond fields above.
         */
        private final long imageUpdateFailurePct;

        @Nonnull
       private String toJsonString() {
            // A new mapper is built on every call.
            final ObjectMapper om = new ObjectMapper();

            // Serialize all fields regardless of visibility
            om.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

            try {
                return om.writeValueAsString(this);
            } catch (final JsonProcessingException e) {
                DLog.warnf("TrickplayEventReporter ScrubbingMetrics toJsonString Exception: %s", e.getMessage());
                // Falls back to the toString form, so this never returns null.
                return this.toString();
            }
        }
        @Override
        @Nonnull
        public String toString() {
            final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("scrubbingDurationMillis", scrubbingDurationMillis);
            helper.add("playbackPositionChangeMillis", playbackPositionChangeMillis);
            helper.add("medianImageFidelityMillis", medianImageFidelityMillis);
            helper.add("medianImageLatencyMillis", medianImageLatencyMillis);
            helper.add("finalImageFidelityMillis", finalImageFidelityMillis);
            helper.add("imageUpdateFailurePct", imageUpdateFailurePct);
            return helper.toString();
        }

        /**
         * Private, so only code inside TrickplayEventReporter can create instances.
         */
        private ScrubbingMetrics(final long scrubbingDurationMillis,
                final long playbackPositionChangeMillis,
                final long medianImageFidelityMillis,
                final long medianImageLatencyMillis,
                final long finalImageFidelityMillis,
                final long imageUpdateFailurePct) {
            this.scrubbingDurationMillis = scrubbingDurationMillis;
            this.playbackPositionChangeMillis = playbackPositionChangeMillis;
            this.medianImageFidelityMillis = medianImageFidelityMillis;
            this.medianImageLatencyMillis = medianImageLatencyMillis;
            this.finalImageFidelityMillis = finalImageFidelityMillis;
            this.imageUpdateFailurePct = imageUpdateFailurePct;
        }
    }

    /**
     * Used to indicate the result of the Scrubbing Session.
     */
   public enum Result {
        UNKNOWN,
        CANCELLED,
        FAILED,
        SUCCEEDED
    }

    /**
     * Instantiates a new event reporter.
     */
    public TrickplayEventReporter(final TrickplayEventDataBuilder builder) {

        mBuilder = builder;
        // Null until a reporter is assigned to the public field, so readers must handle null.
        mEventReporter = null;

        // Singletons
        PlaybackPmetMetricReporter pmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
        TrickplayEventReporterConfig config = TrickplayEventReporterConfig.SingletonHolder.INSTANCE;
        // The result of each read is not kept. booleanValue() throws NullPointerException if
        // getValue() returns null.
        config.mReportTrickplayEventsToQos.getValue().booleanValue();
        config.mReportTrickplayEventsToPmet.getValue().booleanValue();
        config.mReportTrickplayEventsToAloysius.getValue().booleanValue();
        // Amount of time (in msec) taken for the current image to be loaded from local storage
        config.mReportTrickplayImageLatencyToPmet.getValue().booleanValue();
        // Image fidelity (current trickplay time to requested image timecode) in msec.
        config.mReportTrickplayImageFidelityToPmet.getValue().booleanValue();
        // Percentage of image updates that failed
        config.mReportTrickplayImageUpdateFailurePctToPmet.getValue().booleanValue();
        // Number of image qualty changes (hi -> low, low-> high)
        config.mReportSyeTrickplayNumImageQualityFlipToPmet.getValue().booleanValue();
        // Average image width as we scrub
        config.mReportSyeTrickplayAvgImageWidthToPmet.getValue().booleanValue();
        // Time spent in trickplay
        config.mReportTrickplayScrubbingDurationToPmet.getValue().booleanValue();
        // Playback position change while in trickplay
        config.mReportTrickplayPlaybackPositionChangeToPmet.getValue().booleanValue();
        // Time between trickplay start and first seek
        config.mReportTrickplayTimeToFirstSeekToPmet.getValue().booleanValue();
    }
}
