/*
 * Wraps a playback event reporter for download events and exposes the download event type name and
 * the set of event subtypes to report as errors; it holds no other state.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.playback.PlaybackEventReporter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Reporter for client download events.
 */
public class ClientDownloadEventReporter {
    public static final String EVENT_TYPE = "DownloadEvent";

    /**
     * Event subtypes that should be reported as errors.
     */
    public static final ImmutableSet<String> ERROR_SUBTYPES = ImmutableSet.of("Errored",
            "Broken");
    
    public final PlaybackEventReporter mEventReporter;
    
    public ClientDownloadEventReporter(@Nonnull final PlaybackEventReporter eventReporter) {
        // Fails fast with a NullPointerException labelled eventReporter, so the public field is
        // never null once constructed.
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
    }
    
}
