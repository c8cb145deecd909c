package com.amazon.avod.perf;

import android.os.SystemClock;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.internal.LogcatReporter;
import com.amazon.avod.perf.internal.ProfilerListener;
import com.amazon.avod.perf.internal.Trace;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * Profiler records traces and metrics. Trace simply record the time of an event
 * in execution. Metrics connect multiple traces to signify relations between
 * them. For example, a metric can signify a duration between two different trace
 * events. Note: Metrics can also be emitted without corresponding traces.
 *
 * <p>
 * Events are only passed on to the profiler listeners while recording.</p>
 */
public final class Profiler {
    /** Determines the level at which traces/recording is reported/recorded. */
    public enum TraceLevel {
        /**
         * Lower numbers are more important. TMI at 100 passes only when the level is set to 100 or
         * more.
         */
        CRITICAL(1),
        INFO(2),
        DEBUG(3),
        VERBOSE(4),

        /** To Much Information. */
        TMI(100);

        /**
         * Trace level, each level is a subset of the level above it (lower
         * number equals subset).
         * */
        public final int mTraceLvl;

        private TraceLevel(final int traceLvl) {
            this.mTraceLvl = traceLvl;
        }
    }

    /**
     * List of active traces. Each observer will only see a new trace if it was
     * added through {@link #beginTrace(TraceLevel, String, Object...)} (or related
     * methods).
     */
    public static final Map<TraceKey, Trace> mTraces = new ConcurrentHashMap<TraceKey, Trace>();

    /**
     * Reference time passed to traces when they end while recording.
     */
    public static volatile long mRecordingStartTime;

    /** Whether events are currently reported to the profiler listeners. */
    public static volatile boolean mIsRecording;

    /**
     * Time of the first trace being added. This is never reset once set.
     */
    public static volatile long mFirstTraceTime = Integer.MIN_VALUE;

    /**
     * Trace level used to filter out certain trace calls. Traces with a level
     * above this value are ignored. This does not effect
     * {@link #mCurrentMarker}
     */
    public static int sTraceLevel = 0;

    /**
     * Used by perf framework to indicate lazy formatting is enabled for traces.
     * If component/class unit test requires checking trace format, make sure to disabled
     * this flag in class static setup section to prevent trace format being lazily done.
     */
    public static boolean sIsLazyFormattingEnabled = true;

    /**
     * Used by perf framework to indicate file logging is enabled for traces.
     */
    public static boolean sIsFileLoggingEnabled = false;

    /** Marker used last. */
    public static Marker mCurrentMarker;

    /** Additional information provided with last {@link #mCurrentMarker}. */
    public static Extra mCurrentExtra;

    /**
     * Current metric track. This can be mutated as needed depending on the
     * choice of metrics.
     */
    public static List<MarkerMetric> mMetrics = new LinkedList<MarkerMetric>();

    /**
     * Listener that is notified of trace events.
     */
    public static volatile Set<ProfilerListener> mProfilerListeners = Collections
            .emptySet();

    /** Initialization guard. */
    public static final AtomicBoolean mInitializeCalled = new AtomicBoolean(false);

    /** Initialize the {@link Profiler} with a default logger. */
    static {
        // The default listener set is a single LogcatReporter. It still receives nothing until
        // mIsRecording is set.
        mProfilerListeners = ImmutableSet.<ProfilerListener>of(new LogcatReporter());
    }

    /**
     * Begins a trace of an arbitrary {@code message}.
     *
     * @param traceLevel
     *            The trace level. Only trace levels not above the level set
     *            by {@link #setTraceLevel(int)} will be recorded/reported.
     *            Value CANNOT be null.
     * @param message
     *            The message that identifies the trace
     * @return the key of the started trace, or {@code null} if it was filtered out.
     */
    public static TraceKey beginTrace(final TraceLevel traceLevel, final String message) {
        // A trace passes only when its level number is at most sTraceLevel. That field starts at
        // 0, so nothing is traced until setTraceLevel is called. With level 2, CRITICAL and INFO
        // pass and DEBUG does not. A null message is dropped the same way.
        if (traceLevel.mTraceLvl <= sTraceLevel && message != null) {
            return beginTraceInternal(message);
        } else {
            return null;
        }
    }

    /**
     * @see #beginTrace(TraceLevel, String, Object...)
     */
    public static TraceKey beginTrace(final TraceLevel traceLevel, final String message,
            Object param0) {
        // The fixed-arity overloads build no varargs array at the call site, so a call that is
        // filtered out allocates nothing.
        if (traceLevel.mTraceLvl <= sTraceLevel && message != null) {
            return beginTraceInternal(message, param0);
        } else {
            return null;
        }
    }

    /**
     * @see #beginTrace(TraceLevel, String, Object...)
     */
    public static TraceKey beginTrace(final TraceLevel traceLevel, final String message,
            Object param0, final Object param1) {
        if (traceLevel.mTraceLvl <= sTraceLevel && message != null) {
            return beginTraceInternal(message, param0, param1);
        } else {
            return null;
        }
    }

    /**
     * @see #beginTrace(TraceLevel, String, Object...)
     */
    public static TraceKey beginTrace(final TraceLevel traceLevel, final String message,
            Object param0, final Object param1, final Object param2) {
        if (traceLevel.mTraceLvl <= sTraceLevel && message != null) {
            return beginTraceInternal(message, param0, param1, param2);
        } else {
            return null;
        }
    }

    /**
     * Begins a trace of an arbitrary {@code message}.
     *
     * @param traceLevel
     *            The trace level. Only trace levels not above the level set
     *            by {@link #setTraceLevel(int)} will be recorded/reported.
     *            Value CANNOT be null.
     * @param message
     *            A message that identifies the trace
     * @param params
     *            Optional parameters filling in the placeholders in the message.
     * @return the key of the started trace, or {@code null} if it was filtered out.
     */
    public static TraceKey beginTrace(final TraceLevel traceLevel, final String message,
            Object... params) {
        if (traceLevel.mTraceLvl <= sTraceLevel && message != null) {
            return beginTraceInternal(message, params);
        } else {
            return null;
        }
    }

    /**
     * Begins a trace under a specified thread with the given message format parameters.
     *
     *
     * @param traceLevel
     *            The trace level. Only trace levels not above the level set
     *            by {@link #setTraceLevel(int)} will be recorded/reported.
     *            Value CANNOT be null.
     * @param thread
     *            The thread to divide the message under.
     * @param message
     *            The message to use to identify a trace.
     * @param params
     *            Optional parameters filling in the placeholders in the message.
     * @return the key of the started trace, or {@code null} if it was filtered out.
     */
    public static TraceKey beginTrace(final TraceLevel traceLevel, final Thread thread,
            final String message, final Object... params) {
        if (traceLevel.mTraceLvl <= sTraceLevel && message != null) {
            return beginTraceInternal(thread, message, params);
        } else {
            return null;
        }
    }

    /**
     *
     * @see #beginTrace(TraceLevel, String, Object...)
     */
    public static TraceKey beginTraceInternal(final String message,
            final Object... params) {
        // The calling thread becomes part of the key.
        return beginTraceInternal(Thread.currentThread(), message, params);
    }

    /**
     * Starts a trace on the given thread with the given format parameters.
     *
     * @return the key of the started trace (trace has not ended).
     */
    public static TraceKey beginTraceInternal(final Thread thread, String message,
            Object... params) {
        // If lazy formatting is disabled, format the message right away.
        if (!sIsLazyFormattingEnabled && params != null && params.length != 0) {
            // Eager formatting keeps only the formatted result in the key. A call with no params
            // leaves the message verbatim, so a bare "%" there is never treated as a format code.
            // A message that does not match its params throws here, when the trace begins.
            message = String.format(Locale.US, message, params);
            params = null;
        }

        // A later trace with an equal key replaces the earlier one in mTraces.
        final TraceKey traceKey = new TraceKey(thread, message, params);
        final Trace trace = new Trace(traceKey);
        // The start time is set before the trace becomes visible in mTraces or to listeners.
        trace.mHasExactStartTime = true;
        trace.mStartTime = SystemClock.elapsedRealtime();

        // Traces are stored whether or not recording is on. A trace begun before recording started
        // can still be ended and reported later. Listeners then get onTraceEnd without a matching
        // onTraceBegin.
        mTraces.put(traceKey, trace);

        // Integer.MIN_VALUE marks "not yet set". This is a separate clock read, so it can trail
        // the first trace's start time slightly.
        if (mFirstTraceTime == Integer.MIN_VALUE) {
            mFirstTraceTime = SystemClock.elapsedRealtime();
        }

        if (mIsRecording) {
            for (final ProfilerListener profilerListener : mProfilerListeners) {
                profilerListener.onTraceBegin(trace);
            }
        }

        return traceKey;
    }

    /**
     * Ends the trace identified by the given key.
     *
     * @param traceTimeKey
     *            A reference to the key of the trace being ended.
     */
    public static void endTrace(final TraceKey traceTimeKey) {
        // A null key, as returned by a filtered beginTrace, is ignored, so callers may end traces
        // unconditionally.
        if (traceTimeKey != null) {
            // The trace is removed even when not recording, so unreported traces do not pile up in
            // mTraces. A second end with the same key finds nothing and reports nothing.
            final Trace trace = mTraces.remove(traceTimeKey);
            if (trace != null && mIsRecording) {
                // end is called only while recording. Outside recording the trace is dropped
                // without being ended.
                trace.end(null, mRecordingStartTime);
                for (final ProfilerListener profilerListener : mProfilerListeners) {
                    profilerListener.onTraceEnd(trace);
                }
            }
        }
    }

    /**
     * Triggers the {@link Marker} without any extra's.
     * <p>
     * Essentially a simplified version of calling
     * {@link #trigger(com.amazon.avod.perf.Marker, Extra)} with {@code null}
     * extra.
     */
    public static synchronized void trigger(final Marker marker) {
        trigger(marker, null);
    }

    /**
     * Triggers the {@code marker} and {@code extra} for each recorder. Each
     * marker corresponds to an event recorded by an observer. Different topics
     * can be coupled together by using them both in the list.
     *
     * @param marker
     *            {@code Marker} of interest.
     * @param extra
     *            {@code Extra} to use as additional information for the
     *            {@code marker}.
     */
    public static synchronized void trigger(final Marker marker,
                                            final Extra extra) {
        // Both fields are stored before anyone is notified, and even when not recording, so
        // listeners and metrics see this marker as the current one.
        mCurrentMarker = marker;
        mCurrentExtra = extra;
        if (mIsRecording) {
            for (final ProfilerListener profilerListener : mProfilerListeners) {
                profilerListener.onMarker(mCurrentMarker, mCurrentExtra);
            }
        }
        // Metrics advance on every marker, recording or not. A metric whose onMarker returns true
        // is reset either way, so one that completes while not recording is discarded unreported.
        for (final MarkerMetric metric : mMetrics) {
            if (metric.onMarker()) {
                if (mIsRecording) {
                    reportMetric(metric);
                }
                metric.reset();
            }
        }
    }

    /**
     * Reports collected metrics to all current observers. This will not clear
     * the current trace or metric set.
     */
    public static synchronized void reportMetric(final MarkerMetric timeMetric) {
        // TimerMetric is checked first, so a type implementing both interfaces is reported as a
        // timer. Any other MarkerMetric throws, and the exception propagates out of trigger.
        if (timeMetric instanceof TimerMetric) {
            reportTimerMetric((TimerMetric)timeMetric);
        } else if (timeMetric instanceof CounterMetric) {
            reportCounterMetric((CounterMetric)timeMetric);
        } else {
            throw new IllegalArgumentException("Metric type is invalid.");
        }
    }

    /**
     * Reports collected time metrics to all current observers.
     */
    public static synchronized void reportTimerMetric(final TimerMetric timerMetric) {
        if (mIsRecording) {
            for (final ProfilerListener profilerListener : mProfilerListeners) {
                profilerListener.onTimerMetric(timerMetric);
            }
        }
    }

    /**
     * Reports collected counter metrics to all current observers.
     *
     * @param counterMetric
     *            {@link CounterMetric} to report
     */
    @Deprecated
    public static synchronized void reportCounterMetric(final CounterMetric counterMetric) {
        // Unlike reportCounter, this does not reject a null metric. While recording, a null is
        // handed to the listeners as is.
        if (mIsRecording) {
            for (final ProfilerListener profilerListener : mProfilerListeners) {
                profilerListener.onCounterMetric(counterMetric);
            }
        }
    }

    /**
     * Reports collected counter metrics to all current observers.
     *
     * @param counterMetric
     *            {@link com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric} to report
     */
    public static synchronized void reportCounterFromValidatedCounterMetric(final ValidatedCounterMetric counterMetric) {
        Preconditions.checkNotNull(counterMetric, "metric");

        reportCounter(counterMetric);
    }

    /**
     * Reports collected counter metrics to all current observers.
     *
     * @param counterMetric
     *            {@link CounterMetric} to report
     */
    public static synchronized void reportCounter(final CounterMetric counterMetric) {
        // The null check runs even when not recording, so a null metric always throws.
        Preconditions.checkNotNull(counterMetric, "metric");

        if (mIsRecording) {
            for (final ProfilerListener profilerListener : mProfilerListeners) {
                profilerListener.onCounterMetric(counterMetric);
            }
        }
    }

    /**
     * Increments the counter specified by {@code counterName} by 1
     *
     * @deprecated Please use getMetricsFactory() to construct metrics and
     *             report a CounterMetric.
     * @param counterName
     *            name used to track the counter metric
     */
    @Deprecated
    public static synchronized void incrementCounter(final String counterName) {
        // Recording is checked first, so no metric object is built while idle. Each call counts 1.
        if (mIsRecording) {
            // This is a legacy metric hence the type is always empty with a single metric part which
            // is the metric name itself.
            reportCounterMetric(new SimpleCounterMetric(counterName, SimpleCounterMetric.DEFAULT_TYPE_LIST, 1L));
        }
    }

    /**
     * Produces {@link CounterMetric} based on the given {@link EnumeratedCounterMetricTemplate} without any
     * parameters, and reports it.
     *
     * @param enumeratedCounterMetricTemplate
     *            {@link EnumeratedCounterMetricTemplate} based on which {@link CounterMetric} is constructed.
     */
    public static synchronized void reportCounterWithoutParameters(
            final EnumeratedCounterMetricTemplate enumeratedCounterMetricTemplate) {
        // Reports the template with empty name and type parameter lists.
        reportCounterWithParameters(enumeratedCounterMetricTemplate, ImmutableList.<MetricParameter>of(),
                ImmutableList.<ImmutableList<MetricParameter>>of(ImmutableList.<MetricParameter>of()));
    }

    /**
     * Produces {@link CounterMetric} based on the given {@link EnumeratedCounterMetricTemplate} and parameters, and
     * reports it.
     *
     * @param enumeratedCounterMetricTemplate
     *            {@link EnumeratedCounterMetricTemplate} based on which {@link CounterMetric} is constructed.
     * @param metricTypeParameters
     *            parameters used in {@link CounterMetric#getTypeList()}; cannot be null.
     */
    public static synchronized void reportCounterWithNameParameters(
            final EnumeratedCounterMetricTemplate enumeratedCounterMetricTemplate,
            final ImmutableList<? extends MetricParameter> metricNameParameters) {
        reportCounterWithParameters(enumeratedCounterMetricTemplate, ImmutableList.copyOf(metricNameParameters),
                ImmutableList.<ImmutableList<MetricParameter>>of(ImmutableList.<MetricParameter>of()));
    }

    public static synchronized void reportCounterWithValueParameters(
            final EnumeratedCounterMetricTemplate enumeratedCounterMetricTemplate,
            final ImmutableList<ImmutableList<MetricParameter>> metricTypeParameters) {
        reportCounterWithParameters(enumeratedCounterMetricTemplate, ImmutableList.<MetricParameter>of(),
                metricTypeParameters);
    }

    /**
     * Produces {@link CounterMetric} based on the given {@link EnumeratedCounterMetricTemplate} and parameters, and
     * reports it.
     *
     * @param enumeratedCounterMetricTemplate
     *            {@link EnumeratedCounterMetricTemplate} based on which {@link CounterMetric} is constructed.
     * @param metricNameParameters
     *            parameters used in {@link CounterMetric#getName()}; cannot be null.
     * @param metricTypeParameters
     *            parameters used in {@link CounterMetric#getTypeList()}; cannot be null.
     */
    public static synchronized void reportCounterWithParameters(
            final EnumeratedCounterMetricTemplate enumeratedCounterMetricTemplate,
            final ImmutableList<MetricParameter> metricNameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> metricTypeParameters) {
        Preconditions.checkNotNull(enumeratedCounterMetricTemplate, "metric");
        Preconditions.checkNotNull(metricNameParameters, "nameParameters");
        Preconditions.checkNotNull(metricTypeParameters, "valueParameters");

        // The metric is formatted even when not recording. reportCounter then drops it.
        reportCounter(enumeratedCounterMetricTemplate.format(metricNameParameters, metricTypeParameters));
    }

    /**
     * Produces {@link CounterMetric} based on the given {@link EnumeratedCounterMetricTemplate} and parameters, and
     * reports it.
     *
     * @param enumeratedCounterMetricTemplate
     *            {@link EnumeratedCounterMetricTemplate} based on which {@link CounterMetric} is constructed.
     * @param metricTypeParameters
     *            parameters used in {@link CounterMetric#getTypeList()}; cannot be null.
     * @param value
     *            to be reported as {@link CounterMetric}'s value
     */
    public static synchronized void reportCounterWithValueParameters(
            final EnumeratedCounterMetricTemplate enumeratedCounterMetricTemplate,
            final ImmutableList<ImmutableList<MetricParameter>> metricTypeParameters, final long value) {
        reportCounterWithParameters(enumeratedCounterMetricTemplate, ImmutableList.<MetricParameter>of(),
                metricTypeParameters, value);
    }

    /**
     * Produces {@link CounterMetric} based on the given {@link EnumeratedCounterMetricTemplate}, parameters and value,
     * and reports it.
     *
     * @param enumeratedCounterMetricTemplate
     *            {@link EnumeratedCounterMetricTemplate} based on which {@link CounterMetric} is constructed.
     * @param metricNameParameters
     *            parameters used in {@link CounterMetric#getName()}; cannot be null.
     * @param metricTypeParameters
     *            parameters used in {@link CounterMetric#getTypeList()}; cannot be null.
     * @param value
     *            of the counter metric
     */
    public static synchronized void reportCounterWithParameters(
            final EnumeratedCounterMetricTemplate enumeratedCounterMetricTemplate,
            final ImmutableList<MetricParameter> metricNameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> metricTypeParameters, final long value) {
        Preconditions.checkNotNull(enumeratedCounterMetricTemplate, "metric");
        Preconditions.checkNotNull(metricNameParameters, "nameParameters");
        Preconditions.checkNotNull(metricTypeParameters, "valueParameters");

        // Same as the overload without a value, but the given value is passed to format.
        reportCounter(enumeratedCounterMetricTemplate.format(metricNameParameters, metricTypeParameters, value));
    }

    /**
     * Sets the current level at which trace are to be recorded.
     *
     * @param traceLevel
     *            TraceLevel that is used for recording/report traces. Changing
     *            this value only affects future traces.
     */
    public static final void setTraceLevel(final int traceLevel) {
        // Any int is accepted. Zero or below disables every level, and 100 or above enables all of
        // them, TMI included.
        Profiler.sTraceLevel = traceLevel;
    }

}
