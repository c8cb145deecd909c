/*
 * Sends one map of lifecycle profiler timings in two ways. First, as a single Information event
 * whose note is a sorted, comma-joined key:value string. Second, as one REX report per entry. The
 * REX extension is required at construction, but the playback reporter is not checked.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.playback.LifecycleProfilerReporter;
import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Emits lifecycle profiler traces to QoS pipeline.
 */
public class QosLifecycleProfilerReporter implements LifecycleProfilerReporter {

    public final com.amazon.avod.playback.PlaybackEventReporter mReporter;
    public final AloysiusReportingExtensions mREX;

    public QosLifecycleProfilerReporter(final com.amazon.avod.playback.PlaybackEventReporter reporter, final AloysiusReportingExtensions rex) {
        mReporter = reporter;

        Preconditions.checkNotNull(rex, "rex");
        mREX = rex;
    }

    @Override
    public void reportMetric(final Map<LifecycleProfilerMetrics, Long> metricsMap) {
        //Report traces to QoS pipeline
        mReporter.reportMetric(
                QOSEventName.Information.toString(),
                "PlayersTTFFTraces",
                TimeSpan.ZERO,
                concatTraces(metricsMap),
                null);

        //Report metrics to REX
        for (final Map.Entry<LifecycleProfilerMetrics, Long> entry : metricsMap.entrySet()) {
            // Each metric key must have a REX type. A null type throws NullPointerException
            // partway through the loop, after the QoS event and any earlier entries have already
            // been reported.
            final AloysiusReportingExtensions.REXType rexType = entry.getKey().mREXType;
            Preconditions.checkNotNull(rexType, "rexType");
            // Null timings are sent to REX as 0 but appear as Invalid in the trace string.
            mREX.report(rexType, entry.getValue() == null ? 0 : entry.getValue().longValue());
        }
    }

    private String concatTraces(final Map<LifecycleProfilerMetrics, Long> metricsMap) {
        final List<String> stringArray = new ArrayList<String>(metricsMap.size());
        for (final Map.Entry<LifecycleProfilerMetrics, Long> entry : metricsMap.entrySet()) {
            final String key = entry.getKey().mReportableString;
            final Long value = entry.getValue();
            final String valueStr = value == null ? "Invalid" : Long.toString(value.longValue());
            stringArray.add(String.format(Locale.US, "%s:%s", key, valueStr));
        }

        // Sorting the formatted strings gives a stable order regardless of map iteration order;
        // for example, entries B with 5 and A with null become "A:Invalid,B:5".
        Collections.sort(stringArray);
        return Joiner.on(",").useForNull("")
                              .join(stringArray);
    }
}
