/*
 * Listens for the platform's device-storage-low broadcast, registered through its
 * ReportingBroadcastReceiver base with the Context given at construction, and forwards each
 * broadcast to the reporter that the base holds. If no reporter has been set, the broadcast is
 * logged as a warning and dropped, so no low-memory report is made for it.
 */
package com.amazon.avod.qos.internal;

import android.content.Context;
import android.content.Intent;

import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Reports the device running low on storage memory to its {@link LowMemoryReporter}.
 */
public class LowMemoryReceiver extends ReportingBroadcastReceiver<LowMemoryReporter> {

    /**
     * @param context Android Application context. Be sure to unregister this receiver to release the Context.
     */
    public LowMemoryReceiver(@Nonnull final Context context) {
        super(context, Intent.ACTION_DEVICE_STORAGE_LOW);
    }

    @Override
    public void onReceive(@Nonnull final Intent intent) {
        // mReporter comes from the base class and may still be unset when a broadcast arrives.
        if (mReporter != null) {
            mReporter.reportLowMemory();
        } else {
            DLog.warnf("Reporter is null, not sending low memory event.");
        }
    }
}
