/*
 * Turns each broadcast into one call on every registered listener. MEDIA_MOUNTED means mounted,
 * and any other action is treated as unmounted.
 */
package com.amazon.avod.fileio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives the media mount and unmount broadcasts and tells its listeners that external storage
 * (an SD card) was mounted or unmounted.
 */
public class ExternalStorageStatusChangeReceiver extends BroadcastReceiver {
    /**
     * A copy-on-write set, so listeners can be added or removed while a broadcast is being
     * delivered without disturbing the loop. A listener added twice is held once.
     */
    public final Set<ExternalStorageStatusChangeListener> mListeners = new CopyOnWriteArraySet<>();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Registered for MEDIA_MOUNTED and MEDIA_UNMOUNTED only.
        final boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
        for (final ExternalStorageStatusChangeListener listener : mListeners) {
            if (mounted) {
                listener.onExternalStorageMounted();
            } else {
                listener.onExternalStorageUnmounted();
            }
        }
    }
}
