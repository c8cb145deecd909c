/*
 * A callback interface with one method, called once for each low-storage broadcast received.
 */
package com.amazon.avod.qos.internal;

/**
 * Takes the low-memory notices that {@link LowMemoryReceiver} receives.
 */
public interface LowMemoryReporter {
    void reportLowMemory();
}
