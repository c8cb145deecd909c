// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Device data. The stand-in knows the device serial number (made once per install and kept) and
 * a placeholder device type (keys "DeviceType" and "DeviceType.<package>"); other keys have no value.
 */
public final class DeviceDataStore {
    static final String KEY_DSN = "Device Serial Number";
    static final String DEVICE_TYPE = "A0STANDINDEVTYPE";
    private static DeviceDataStore sInstance;
    private final SharedPreferences mPrefs;

    private DeviceDataStore(Context context) {
        mPrefs = MAPAccountManager.prefs(context);
    }

    public static synchronized DeviceDataStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceDataStore(context);
        }
        return sInstance;
    }

    public synchronized String getValue(String key) throws DeviceDataStoreException {
        if (key == null) {
            throw new DeviceDataStoreException("key is null");
        }
        if (KEY_DSN.equals(key) && !mPrefs.contains(KEY_DSN)) {
            mPrefs.edit().putString(KEY_DSN, UUID.randomUUID().toString().replace("-", "")).apply();
        }
        if (key.equals("DeviceType") || key.startsWith("DeviceType.")) {
            return DEVICE_TYPE;
        }
        return mPrefs.getString(key, null);
    }
}
