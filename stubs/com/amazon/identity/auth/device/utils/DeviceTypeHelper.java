// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.utils;

import android.content.Context;

import com.amazon.identity.auth.device.api.DeviceDataKeys;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;

/** The device type of the app, from the device data; null when it has none. */
public final class DeviceTypeHelper {
    private DeviceTypeHelper() {
    }

    public static String getDeviceType(Context context) {
        try {
            return DeviceDataStore.getInstance(context).getValue(DeviceDataKeys.getDeviceTypeKeyForPackage(context.getPackageName()));
        } catch (DeviceDataStoreException e) {
            return null;
        }
    }
}
