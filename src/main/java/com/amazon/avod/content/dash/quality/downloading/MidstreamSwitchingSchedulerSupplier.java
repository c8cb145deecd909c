/*
 * Builds a two-thread scheduled executor for midstream quality switching in the DASH fragment
 * downloader, each time get is called. The executor is named after that downloader with a
 * MidstreamSwitchingScheduler suffix and profiled at debug level.
 */
package com.amazon.avod.content.dash.quality.downloading;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.google.common.base.Supplier;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Raw Supplier, so get returns Object and callers cast it to ScheduledExecutorService.
 */
public final class MidstreamSwitchingSchedulerSupplier implements Supplier {
    public static final MidstreamSwitchingSchedulerSupplier INSTANCE = new MidstreamSwitchingSchedulerSupplier();

    @Override // com.google.common.base.Supplier
    public final Object get() {
        Supplier<ScheduledExecutorService> supplier = ConcurrentFragmentDownloaderDash.SCHEDULED_EXECUTOR_SUPPLIER;
        ScheduledExecutorBuilder executorBuilder = ScheduledExecutorBuilder.newBuilderFor(ConcurrentFragmentDownloaderDash.class.getName(), "MidstreamSwitchingScheduler");
        // Unlike the callback scheduler, no core-thread expiry is requested here.
        executorBuilder.withFixedThreadPoolSize(2);
        executorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        return executorBuilder.build();
    }
}
