/*
 * Callback contract for profiler events: reporters such as FileReporter and LogcatReporter
 * implement it to receive trace boundaries, markers, timer metrics and counter metrics.
 */
package com.amazon.avod.perf.internal;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;

public interface ProfilerListener {
    void onTraceBegin(Trace trace);
    void onTraceEnd(Trace trace);
    void onMarker(Marker marker, Extra extra);
    void onTimerMetric(TimerMetric timerMetric);
    void onCounterMetric(CounterMetric counterMetric);
}
