/*
 * Opens a Profiler trace on start and ends it on stop, holding each open trace key in a per-thread
 * map by name. Because the map is thread-local, stop only finds keys started on the same thread.
 */
package com.amazon.avod.media.profiling;

import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;

import java.util.HashMap;
import java.util.Map;

/**
 * MediaProfiler that records traces through Profiler, keeping the open trace keys per thread.
 */
public class PerfTracerMediaProfiler implements MediaProfiler {
    public final ThreadLocal<Map<String, TraceKey>> mTraceKeys = new ThreadLocal<>();

    public final Map<String, TraceKey> getTraceKeyMap() {
        // Each thread gets its own map lazily, on its first call.
        if (mTraceKeys.get() == null) {
            mTraceKeys.set(new HashMap<String, TraceKey>());
        }

        return mTraceKeys.get();
    }

    @Override
    public void start(final String key) {
        // Starting a key already open on this thread replaces the stored trace key.
        getTraceKeyMap().put(key, Profiler.beginTrace(Profiler.TraceLevel.INFO, key));
    }

    @Override
    public void stop(final String key) {
        Profiler.endTrace(getTraceKeyMap().remove(key));
    }
}
