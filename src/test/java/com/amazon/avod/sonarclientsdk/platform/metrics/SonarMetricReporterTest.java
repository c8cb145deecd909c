/*
 * Checks that the Sonar reporter's counter for a component and method reaches the profiler as one
 * counter with the single type Counter. Its name is Sonar, the component and the method, joined by
 * colons. The profiler's static listener set and recording flag are swapped for the call and put
 * back afterwards.
 */
package com.amazon.avod.sonarclientsdk.platform.metrics;

import static org.junit.Assert.assertEquals;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TimerMetric;
import com.amazon.avod.perf.internal.ProfilerListener;
import com.amazon.avod.perf.internal.Trace;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The Sonar components count their calls as "component:method" counters. */
public class SonarMetricReporterTest {
    @Test
    public void componentCallsAreCountedByComponentAndMethod() {
        final List<CounterMetric> counters = new ArrayList<>();
        // Both static values are saved first so the finally block can restore them for other
        // tests, even if reporting throws.
        final Set<ProfilerListener> listeners = Profiler.mProfilerListeners;
        final boolean isRecording = Profiler.mIsRecording;
        // The only listener keeps counter metrics and ignores traces, markers and timers.
        Profiler.mProfilerListeners = ImmutableSet.<ProfilerListener>of(new ProfilerListener() {
            @Override public void onTraceBegin(final Trace trace) { }
            @Override public void onTraceEnd(final Trace trace) { }
            @Override public void onMarker(final Marker marker, final Extra extra) { }
            @Override public void onTimerMetric(final TimerMetric timerMetric) { }
            @Override public void onCounterMetric(final CounterMetric counterMetric) {
                counters.add(counterMetric);
            }
        });
        Profiler.mIsRecording = true;
        try {
            SonarMetricReporter.Companion.getInstance().reportCounter(MetricComponents.SONAR_CONTROLLER, ComponentMethod.CREATE);
        } finally {
            Profiler.mProfilerListeners = listeners;
            Profiler.mIsRecording = isRecording;
        }

        assertEquals(1, counters.size());
        // SONAR_CONTROLLER shows as SonarController and CREATE as create.
        assertEquals("Sonar:SonarController:create", counters.get(0).getName());
        assertEquals(ImmutableList.of("Counter"), counters.get(0).getTypeList());
    }
}
