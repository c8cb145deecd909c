/*
 * Turns three ad playback events into reports. Each @Subscribe handler first hands the event to
 * the diagnostics reporter. For skips and out-of-bounds seeks it then also emits an "AdEvent"
 * metric through report. The enable flag is fixed at construction, so a disabled reporter ignores
 * every event for its whole lifetime.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticsReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.AdPlayHeadOutOfBoundsEvent;
import com.amazon.avod.playback.event.playback.AdSkippableEvent;
import com.amazon.avod.playback.event.playback.AdSkippedEvent;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Reports the ad skip and ad play-head events of a stream with a VAST ad timeline, as ad QoS
 * metrics and Aloysius diagnostics, when VAST reporting is enabled. Registered on the playback
 * event transport and the content event bus of a session. The session's live server-inserted flag
 * and PMET reporter are accepted but not used by these reports.
 */
public class VastReporter {
    private final boolean mIsVastReportingEnabled;
    private final PlaybackEventReporter mEventReporter;
    private final AloysiusDiagnosticsReporter mDiagnosticsReporter;

    public VastReporter(final boolean isLiveSSAI,
                        final boolean isVastReportingEnabled,
                        @Nonnull final PlaybackEventReporter eventReporter,
                        @Nonnull final AloysiusDiagnosticsReporter diagnosticsReporter,
                        @Nonnull final PlaybackPmetMetricReporter pmetMetricReporter) {
        mIsVastReportingEnabled = isVastReportingEnabled;
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mDiagnosticsReporter = Preconditions.checkNotNull(diagnosticsReporter, "diagnosticsReporter");
    }

    @Subscribe
    public void handleAdSkippedEvent(@Nonnull final AdSkippedEvent event) {
        if (mIsVastReportingEnabled) {
            mDiagnosticsReporter.handleAdSkipEvent(event);
            // Locale.US keeps the decimal point a dot on every device: 3.456 seconds left becomes
            // "remainingInSeconds:3.46".
            report("AdSkipAction", String.format(Locale.US, "remainingInSeconds:%.2f", event.remainingInSeconds));
        }
    }

    @Subscribe
    public void handleAdSkippableEvent(@Nonnull final AdSkippableEvent event) {
        if (mIsVastReportingEnabled) {
            // Becoming skippable only reaches the diagnostics; no metric is reported for it.
            mDiagnosticsReporter.handleAdSkippableEvent(event);
        }
    }

    @Subscribe
    public void handleAdPlayHeadOutOfBoundsEvent(@Nonnull final AdPlayHeadOutOfBoundsEvent event) {
        if (mIsVastReportingEnabled) {
            mDiagnosticsReporter.handleAdPlayHeadOutOfBoundsEvent(event);
            // The seek time is written as a whole number of milliseconds, for example
            // "seekTimeInMillis:1500".
            report("AdPlayHeadOutOfBounds", String.format(Locale.US, "seekTimeInMillis:%d", event.mSeekTimeInMillis));
        }
    }

    private void report(@Nonnull final String subtype, @Nonnull final String note) {
        // Every metric shares the type "AdEvent". The subtype tells the events apart, the note
        // carries the value, and the remaining two arguments are left null.
        mEventReporter.reportMetric("AdEvent", subtype, null, note, null);
    }
}
