/*
 * Supplies a StoredValue for a key, or throws DeviceDataStoreException when the read fails.
 */
package com.amazon.identity.auth.device;

import com.amazon.identity.auth.device.api.DeviceDataStoreException;

public interface DeviceDataReader {
    StoredValue read(String key) throws DeviceDataStoreException;
}
