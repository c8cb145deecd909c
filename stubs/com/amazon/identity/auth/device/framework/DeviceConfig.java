// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/** Settings of this device for the sign-in library: the key for local data, made once per install. */
public final class DeviceConfig {
    private static DeviceConfig sInstance;
    private final SharedPreferences mPrefs;

    private DeviceConfig(Context context) {
        mPrefs = context.getSharedPreferences("map_device_config", Context.MODE_PRIVATE);
    }

    public static synchronized DeviceConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceConfig(context.getApplicationContext());
        }
        return sInstance;
    }

    /** A Base64 AES-256 key. */
    public synchronized String getEncryptionKey() {
        String key = mPrefs.getString("encryption_key", null);
        if (key == null) {
            final byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            mPrefs.edit().putString("encryption_key", key).apply();
        }
        return key;
    }
}
