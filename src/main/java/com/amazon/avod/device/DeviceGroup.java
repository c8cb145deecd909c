package com.amazon.avod.device;

/**
 * Could be used to get deviceGroup corresponding to device.
 */
public final class DeviceGroup {
    /**
     * Shared instance; the value it returns lives in a static field.
     */
    public static final DeviceGroup INSTANCE = new DeviceGroup();

    /**
     * Holds -1 until a device group has been assigned.
     */
    public static volatile int mDeviceGroupInt = -1;

    /**
     * Reads a static volatile field, so every caller sees the latest value set by any thread.
     */
    public final int getDeviceGroupInt() {
        return mDeviceGroupInt;
    }
}
