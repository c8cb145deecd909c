/*
 * Writes each marker, timer metric and counter metric as one info-level log line under a fixed
 * tag, using their toString output; trace begin and end events are received but ignored.
 */
package com.amazon.avod.perf.internal;

import android.util.Log;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;

import java.util.Locale;

/**
 * Reports profiler markers and metrics into LogCat.
 * Every message from this class is tagged with {@code AmazonVideo.profiler}.
 */
public final class LogcatReporter implements ProfilerListener {
    private static final String LOG_TAG = "AmazonVideo.profiler";

    @Override
    public void onTraceBegin(final Trace trace) {
    }

    @Override
    public void onTraceEnd(final Trace trace) {
    }

    @Override
    public void onMarker(final Marker marker, final Extra extra) {
        // Marker and extra are joined with a space; a null extra prints as "null" through %s.
        Log.i(LOG_TAG, String.format(Locale.US, "%s %s", marker, extra));
    }

    @Override
    public void onTimerMetric(final TimerMetric metric) {
        Log.i(LOG_TAG, metric.toString());
    }

    @Override
    public void onCounterMetric(final CounterMetric counterMetric) {
        Log.i(LOG_TAG, counterMetric.toString());
    }
}
