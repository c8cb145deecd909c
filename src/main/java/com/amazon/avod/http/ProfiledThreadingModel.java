/*
 * Builds four executors when the model is constructed and hands them out by executor type. Each
 * one comes from an ExecutorBuilder with a fixed thread count, a priority-based FIFO work queue,
 * critical-level profiler tracing and core thread expiry. The overlord pool gets one thread, the
 * network pool four, and the CPU and disk pools two each. Only the network, CPU and disk builders
 * turn on mTraceRunnableNames. getExecutor reads the map the constructor filled, so the pools
 * exist as soon as the object is constructed.
 */
package com.amazon.avod.http;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.bolthttp.ThreadingModel;

import java.util.EnumMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A threading model that uses ExecutorBuilder to configure one executor per executor type, each backed by a
 * fixed-size thread pool with a priority based FIFO work queue and profiler tracing.
 */
public class ProfiledThreadingModel implements ThreadingModel {
    /**
     * The map's contents can be changed by any caller, and a replaced or removed entry changes
     * what getExecutor returns.
     */
    public final EnumMap<ExecutorType, ThreadPoolExecutor> mExecutors = new EnumMap<>(ExecutorType.class);

    /**
     * Initialize the ProfiledThreadingModel with a set of executors.
     */
    public ProfiledThreadingModel() {
        // A single Overlord thread
        final ExecutorBuilder overlordBuilder = ExecutorBuilder.newBuilder("Http", "Overlord");
        // The overlord pool is the only one sized to a single thread; the others use two or four.
        overlordBuilder.withFixedThreadPoolSize(1);
        overlordBuilder.withWorkerQueueType(ExecutorBuilder.WorkerQueueType.PRIORITY_BASED_FIFO);
        overlordBuilder.withProfilerTraceLevel(Profiler.TraceLevel.CRITICAL);
        overlordBuilder.allowCoreThreadExpiry();
        mExecutors.put(ExecutorType.OVERLORD, overlordBuilder.build());

        final ExecutorBuilder networkBuilder = ExecutorBuilder.newBuilder("Http", "Network");
        networkBuilder.withFixedThreadPoolSize(4);
        networkBuilder.withWorkerQueueType(ExecutorBuilder.WorkerQueueType.PRIORITY_BASED_FIFO);
        networkBuilder.withProfilerTraceLevel(Profiler.TraceLevel.CRITICAL);
        // The flag is set on the builder before build(), so build() can read it when it creates
        // the executor.
        networkBuilder.mTraceRunnableNames = true;
        networkBuilder.allowCoreThreadExpiry();
        mExecutors.put(ExecutorType.NETWORK, networkBuilder.build());

        final ExecutorBuilder cpuBuilder = ExecutorBuilder.newBuilder("Http", "CPU");
        cpuBuilder.withFixedThreadPoolSize(2);
        cpuBuilder.withWorkerQueueType(ExecutorBuilder.WorkerQueueType.PRIORITY_BASED_FIFO);
        cpuBuilder.withProfilerTraceLevel(Profiler.TraceLevel.CRITICAL);
        cpuBuilder.mTraceRunnableNames = true;
        cpuBuilder.allowCoreThreadExpiry();
        mExecutors.put(ExecutorType.CPU, cpuBuilder.build());

        final ExecutorBuilder diskBuilder = ExecutorBuilder.newBuilder("Http", "Disk");
        diskBuilder.withFixedThreadPoolSize(2);
        diskBuilder.withWorkerQueueType(ExecutorBuilder.WorkerQueueType.PRIORITY_BASED_FIFO);
        diskBuilder.withProfilerTraceLevel(Profiler.TraceLevel.CRITICAL);
        diskBuilder.mTraceRunnableNames = true;
        diskBuilder.allowCoreThreadExpiry();
        mExecutors.put(ExecutorType.DISK, diskBuilder.build());
    }

    @Override
    public ThreadPoolExecutor getExecutor(ExecutorType type) {
        // EnumMap.get returns null for any type the constructor did not put.
        return mExecutors.get(type);
    }
}
