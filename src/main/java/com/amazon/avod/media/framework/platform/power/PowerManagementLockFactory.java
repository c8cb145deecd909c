package com.amazon.avod.media.framework.platform.power;

/**
 * Creates {@link PowerManagementLock}s.
 */
public interface PowerManagementLockFactory {
    /**
     * @param name the name for the lock
     * @return a lock keeping the wifi radio in high performance mode while held
     */
    PowerManagementLock newWifiLock(String name);
}
