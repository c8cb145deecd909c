package com.amazon.avod.drm.reporting;

import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.playback.PlaybackEventReporter;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Holds a standalone {@link PlaybackEventReporter} for DRM-related classes. It has no starting,
 * stopping, or cleanup.
 */
public class DrmReporter {
    public final PlaybackEventReporter mEventReporter;

    public DrmReporter(@Nonnull final EventReporterFactory eventReporterFactory,
                       @Nonnull final String rootMethodName) {
        // Fails fast with a NullPointerException if the factory returns no reporter, so
        // mEventReporter is never null after construction.
        mEventReporter = Objects.requireNonNull(
                eventReporterFactory.newStandaloneEventReporter(rootMethodName));
    }

}
