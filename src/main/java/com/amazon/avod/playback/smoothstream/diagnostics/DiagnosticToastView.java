/*
 * Shows a long-duration toast naming the restart type each time a diagnostic update arrives with a
 * playback restart event queued. One Toast is built at construction and reused, so each new
 * message replaces the text of the same toast.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;
import android.widget.Toast;

import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Shows a toast whenever a playback restart event is queued.
 */
public class DiagnosticToastView implements DiagnosticUpdateListener {
    public final Toast mToast;

    public DiagnosticToastView(@Nonnull Context context) {
        Preconditions.checkNotNull(context, "context");

        mToast = Toast.makeText(context, "", Toast.LENGTH_LONG);
    }

    @Override
    public void diagnosticDataUpdated(@Nonnull DiagnosticDataCollector collector) {
        Preconditions.checkNotNull(collector, "collector");

        // The cast assumes the default collector, so any other implementation passed in throws
        // ClassCastException.
        final DefaultDiagnosticDataCollector defaultDataCollector = (DefaultDiagnosticDataCollector) collector;
        final PlaybackEvent event = defaultDataCollector.getQueuedPlaybackEvent();
        // instanceof is false for null, so an empty queue or any other event type shows nothing.
        if (event instanceof PlaybackRestartEvent) {
            final PlaybackRestartEvent playbackRestartEvent = (PlaybackRestartEvent) event;

            final String text = String.format(Locale.US, "Restart on %s event", playbackRestartEvent.getTypeString());
            mToast.setText(text);
            mToast.show();
        }
    }
}
