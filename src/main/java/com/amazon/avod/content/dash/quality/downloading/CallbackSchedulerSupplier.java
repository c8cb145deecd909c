/*
 * Builds a scheduled executor of four threads for the callbacks of the DASH fragment downloader,
 * profiled at debug level, each time get is called. Its core threads may expire after the download
 * service's keep-alive time, so an idle pool can shrink.
 */
package com.amazon.avod.content.dash.quality.downloading;

import com.amazon.avod.media.downloadservice.internal.DownloadServiceConfig;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.google.common.base.Supplier;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements the raw Supplier, so get returns Object and callers cast the result to
 * ScheduledExecutorService; every call runs the builder again.
 */
public final class CallbackSchedulerSupplier implements Supplier {
    public static final CallbackSchedulerSupplier INSTANCE = new CallbackSchedulerSupplier();

    @Override // com.google.common.base.Supplier
    public final Object get() {
        Supplier<ScheduledExecutorService> supplier = ConcurrentFragmentDownloaderDash.SCHEDULED_EXECUTOR_SUPPLIER;
        // Executors built here are told apart by the downloader class name plus the
        // "CallbackScheduler" suffix.
        ScheduledExecutorBuilder executorBuilder = ScheduledExecutorBuilder.newBuilderFor(ConcurrentFragmentDownloaderDash.class.getName(), "CallbackScheduler");
        // A fixed pool of four threads, twice the size of the midstream switching pool.
        executorBuilder.withFixedThreadPoolSize(4);
        executorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        DownloadServiceConfig downloadServiceConfig = DownloadServiceConfig.INSTANCE;
        // Core threads may expire after the configured keep-alive. The value is read once in
        // seconds when the executor is built, so later changes do not affect an executor already
        // built.
        executorBuilder.allowCoreThreadExpiry(downloadServiceConfig.mDownloadServiceThreadPoolCoreThreadKeepAliveTime.getValue().getTotalSeconds(), TimeUnit.SECONDS);
        return executorBuilder.build();
    }
}
