/*
 * Wraps another DeviceDataReader, answering the device type and serial number keys from values
 * read once at construction and forwarding every other key to the wrapped reader.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.auth.device.api.DeviceDataStoreException;

public class DeviceInfoDataStore implements DeviceDataReader {
    private final DeviceDataReader delegate;
    private StoredValue serialNumberEntry = null;
    private StoredValue deviceTypeEntry = null;

    public DeviceInfoDataStore(DeviceDataReader deviceDataReader, Context context) {
        delegate = deviceDataReader;
        // cache the device type in memory
        String deviceType = com.amazon.identity.auth.device.utils.DeviceTypeHelper.getDeviceType(context);
        // If a helper returns null, the field stays null and that key falls through to the
        // delegate on each read.
        if (deviceType != null) {
            deviceTypeEntry = new StoredValue(deviceType, true);
        }

        // cache the device serial in memory
        String deviceSerial = com.amazon.identity.auth.device.utils.DeviceSerialHelper.getDeviceSerialNumber(context);
        if (deviceSerial != null) {
            serialNumberEntry = new StoredValue(deviceSerial, true);
        }
    }

    @Override
    public StoredValue read(String key) throws DeviceDataStoreException {
        // Keys match only by exact, case-sensitive equals; a null key skips both checks and
        // reaches the delegate.
        if (deviceTypeEntry != null
                && "DeviceType".equals(key)) {
            return deviceTypeEntry;
        }
        if (serialNumberEntry != null && "Device Serial Number".equals(key)) {
            return serialNumberEntry;
        }
        // Any DeviceDataStoreException from the delegate propagates to the caller unchanged.
        return delegate.read(key);
    }
}
