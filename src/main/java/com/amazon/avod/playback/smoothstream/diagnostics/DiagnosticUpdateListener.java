/*
 * Single callback that hands a view the whole collector, annotated @Nonnull, to read what it
 * shows.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import javax.annotation.Nonnull;

/**
 * A view of the diagnostics overlay, told when the collector has new data to show.
 */
public interface DiagnosticUpdateListener {
    void diagnosticDataUpdated(@Nonnull DiagnosticDataCollector diagnosticDataCollector);
}
