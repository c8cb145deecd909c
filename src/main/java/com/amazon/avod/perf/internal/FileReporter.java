/*
 * Keeps a bounded in-memory history of profiler output. Counter and timer metrics are copied into
 * CounterRecord and MetricRecord objects, while ended traces are stored as the Trace objects
 * themselves, all in one shared queue that drops its oldest entry once full. Metrics with an empty
 * type list are ignored, which keeps the record constructors from indexing an empty list.
 * Additions go through a synchronized wrapper, and a warning is logged once, the first time a
 * trace arrives while the queue is already full.
 */
package com.amazon.avod.perf.internal;

import com.amazon.avod.fileio.MediaStoreFileUtil;
import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;
import com.amazon.avod.util.DLog;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stores metrics and traces up to a certain storage limit in memory.
 */
public final class FileReporter implements ProfilerListener {

    public final int mMemoryStorageMaxSize;
    /**
     * Holds mixed entry types; EvictingQueue removes its head when an add finds it full, and
     * create throws IllegalArgumentException for a negative size.
     */
    public final Collection<Object> mMemoryStorage;
    public final MediaStoreFileUtil mMediaStoreFileUtil;
    /**
     * Flips to true at most once, so the size warning is logged only for the first trace that
     * finds the queue full.
     */
    public AtomicBoolean mHasHitMemoryStorageSizeLimit = new AtomicBoolean(false);

    /**
     * Allocates a limited queue cache to store metrics.
     *
     * @param memoryStorageMaxSize
     *         the maximum number of metrics stored in memory before dropping older metrics.
     */
    public FileReporter(final int memoryStorageMaxSize) {
        mMemoryStorageMaxSize = memoryStorageMaxSize;
        mMemoryStorage = Collections.synchronizedCollection(EvictingQueue.create(memoryStorageMaxSize));
        mMediaStoreFileUtil = new MediaStoreFileUtil();
    }

    @Override
    public void onCounterMetric(final CounterMetric counterMetric) {
        if (counterMetric.getTypeList().isEmpty()) {
            return;
        }

        mMemoryStorage.add(new CounterRecord(counterMetric));
    }

    @Override
    public void onTimerMetric(final TimerMetric metric) {
        if (metric.getTypeList().isEmpty()) {
            return;
        }

        mMemoryStorage.add(new MetricRecord(metric));
    }

    @Override
    public void onTraceBegin(Trace trace) {
    }

    @Override
    public void onTraceEnd(Trace trace) {
        // Checked before the add: with a limit of 3 and 3 stored items, this trace triggers the
        // warning and its own add evicts the oldest entry.
        if (mMemoryStorage.size() >= mMemoryStorageMaxSize) {
            if (mHasHitMemoryStorageSizeLimit.compareAndSet(false, true)) {
                DLog.warnf("Memory storage maximum size reached while profiling enabled");
            }
        }

        mMemoryStorage.add(trace);
    }

    @Override
    public void onMarker(final Marker marker, final Extra extra) {
    }


    public static class MetricRecord {
        public final String name;
        public final String type;
        public final long startTimeMillis;
        public final long durationMillis;
        
        public MetricRecord(final TimerMetric metric) {
            name = metric.getName();
            startTimeMillis = metric.getStartTimeMillis();
            durationMillis = metric.getDurationMillis();

            final ImmutableList<String> types = metric.getTypeList();
            // Keeps only the last type label, which is safe because callers skip empty lists; for
            // example ["Metric", "Startup"] gives "Startup".
            this.type = types.get(types.size() - 1);
        }
    }

    public static class CounterRecord {
        public final String name;
        public final String type;
        public final long incrementValue;

        public CounterRecord(final CounterMetric metric) {
            name = metric.getName();
            incrementValue = metric.getIncrementValue();

            final ImmutableList<String> types = metric.getTypeList();
            this.type = types.get(types.size() - 1);
        }
    }
}
