/*
 * Supplies raw key bytes by Base64-decoding an encryption key string from DeviceConfig. The
 * decoded result is cached in a static field shared by every instance, and getKey is synchronized
 * around it.
 */
package com.amazon.identity.auth.device.framework.crypto;

import android.content.Context;
import android.util.Base64;

import com.amazon.identity.auth.device.framework.ContextHelper;
import com.amazon.identity.auth.device.framework.DeviceConfig;
import com.amazon.identity.auth.device.storage.KeyProvider;
import com.amazon.identity.auth.device.utils.AppLogger;

public class MapKeyProvider extends KeyProvider {

    private static final String TAG = "com.amazon.identity.auth.device.framework.crypto.a";
    private final Context context;
    /**
     * Static, so the first successful decode serves all instances in the process, whatever context
     * they were built with.
     */
    private static byte[] cachedKey;

    public MapKeyProvider(Context context) {
        // Keeps the application context rather than the caller's context.
        this.context = ContextHelper.wrap(context.getApplicationContext());
    }

    @Override
    public synchronized byte[] getKey() {
        byte[] key = null;
        // A null result is cached as null too, so the next call queries DeviceConfig again.
        if (cachedKey == null) {
            String encodedKey = DeviceConfig.getInstance(context).getEncryptionKey();
            if (encodedKey == null) {
                AppLogger.e(TAG, "Could not generate a MAP only encryption key. Aborting.");
            } else {
                // Flag 0 is Base64.DEFAULT.
                key = Base64.decode(encodedKey, 0);
            }
            cachedKey = key;
        }
        return cachedKey;
    }
}
