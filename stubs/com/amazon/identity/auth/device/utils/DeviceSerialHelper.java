// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.utils;

import android.content.Context;

import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;

/** The device serial number, from the device data; null when it can't be read. */
public final class DeviceSerialHelper {
    private DeviceSerialHelper() {
    }

    public static String getDeviceSerialNumber(Context context) {
        try {
            return DeviceDataStore.getInstance(context).getValue("Device Serial Number");
        } catch (DeviceDataStoreException e) {
            return null;
        }
    }
}
