package com.amazon.avod.media.framework.platform.power;

/**
 * A lock that keeps the device from saving power while held.
 */
public interface PowerManagementLock {
    /**
     * Takes the lock.
     */
    void acquire();

    /**
     * Gives the lock back.
     */
    void release();
}
