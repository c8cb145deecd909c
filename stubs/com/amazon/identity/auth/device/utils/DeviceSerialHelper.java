// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.utils;

import android.content.Context;

import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;

/** The device serial number, from the device data. */
public final class DeviceSerialHelper {
    private DeviceSerialHelper() {
    }

    public static String getDeviceSerialNumber(Context context) throws DeviceDataStoreException {
        return DeviceDataStore.getInstance(context).getValue("Device Serial Number");
    }
}
