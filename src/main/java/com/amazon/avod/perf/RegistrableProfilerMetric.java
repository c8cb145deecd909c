package com.amazon.avod.perf;

/**
 * Base class of profiler metric batches.
 */
public abstract class RegistrableProfilerMetric {
}
