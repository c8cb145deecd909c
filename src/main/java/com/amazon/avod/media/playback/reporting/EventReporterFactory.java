package com.amazon.avod.media.playback.reporting;

import com.amazon.avod.playback.PlaybackEventReporter;

/**
 * An interface for configuring and creating event reporters.
 */
public interface EventReporterFactory {
    /**
     * Create a new Event Reporter for a stand alone presentation.
     *
     * @param eventReporterType The event reporter type to be used in the metric name.
     * @return A new instance of event reporter for a stand alone presentation.
     */
    PlaybackEventReporter newStandaloneEventReporter(String eventReporterType);
}
