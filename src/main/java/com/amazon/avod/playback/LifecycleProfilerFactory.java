/*
 * Picks a profiler implementation from a flag, returning a new LifecycleProfilerImpl when micro
 * traces are on and a NoopLifecycleProfiler otherwise.
 */
package com.amazon.avod.playback;

/**
 * A factory to create instances of Lifecycle Profiler according to its microTracesEnabled flag.
 */
public class LifecycleProfilerFactory {

    public static LifecycleProfiler createLifecycleProfiler(final boolean microTracesEnabled){
        LifecycleProfiler lifecycleProfiler;
        if (microTracesEnabled) {
            lifecycleProfiler = new LifecycleProfilerImpl();
        } else {
            lifecycleProfiler = new NoopLifecycleProfiler();
        }

        return lifecycleProfiler;
    }

    public static LifecycleProfiler createLifecycleProfiler() {
        // The no-argument form reads the flag from ProfilingConfig on every call.
        final boolean microTracesEnabled = ProfilingConfig.SINGLETON_HOLDER.mAreMicroTracesEnabled.getValue();
        return createLifecycleProfiler(microTracesEnabled);
    }
}
