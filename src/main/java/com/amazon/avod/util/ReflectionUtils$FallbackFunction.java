package com.amazon.avod.util;

/**
 * FallbackFunction used in case a MethodWrapper fails so that no-op fallback code can be run
 */
public interface ReflectionUtils$FallbackFunction<F,T> {
    /**
     * Receives the same instance and arguments as the call that failed.
     */
    T run(Object instance, F parameters);
}
