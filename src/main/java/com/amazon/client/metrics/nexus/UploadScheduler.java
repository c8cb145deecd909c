/*
 * Base upload scheduler whose configure checks isScheduled and, only when that is false, cancels
 * the producer's previous schedule before scheduling again. Subclasses supply the three abstract
 * operations.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;
import android.util.Log;

public abstract class UploadScheduler {
    /**
     * Passed to isScheduled by configure.
     */
    public SchedulerConfig mConfig;

    public UploadScheduler(final SchedulerConfig config) {
        mConfig = config;
    }

    public synchronized void configure(Context context, String producerId) {
        if (!isScheduled(context, producerId, mConfig)) {
            cancelPreviousSchedule(context, producerId);
            schedule(context, producerId);
        } else {
            Log.i(Constants.TAG, "Upload scheduler already correctly configured for " + producerId);
        }
    }

    public abstract boolean isScheduled(final Context context, final String producerId, SchedulerConfig config);

    public abstract void schedule(Context context, String producerId);

    public abstract void cancelPreviousSchedule(Context context, String producerId);
}
