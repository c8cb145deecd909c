package com.amazon.avod.content.dash.quality.downloading;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.google.common.base.Supplier;

import java.util.concurrent.ScheduledExecutorService;

public final class _$$Lambda$ConcurrentFragmentDownloaderDash$NXcBxgVj_5OGLmlD95K2S81fJP4 implements Supplier {
    public static final _$$Lambda$ConcurrentFragmentDownloaderDash$NXcBxgVj_5OGLmlD95K2S81fJP4 INSTANCE = new _$$Lambda$ConcurrentFragmentDownloaderDash$NXcBxgVj_5OGLmlD95K2S81fJP4();

    @Override // com.google.common.base.Supplier
    public final Object get() {
        Supplier<ScheduledExecutorService> supplier = ConcurrentFragmentDownloaderDash.SCHEDULED_EXECUTOR_SUPPLIER;
        ScheduledExecutorBuilder newBuilderFor = ScheduledExecutorBuilder.newBuilderFor(ConcurrentFragmentDownloaderDash.class.getName(), "MidstreamSwitchingScheduler");
        // Unlike the callback scheduler, no core-thread expiry is requested here.
        newBuilderFor.withFixedThreadPoolSize(2);
        newBuilderFor.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        return newBuilderFor.build();
    }
}
