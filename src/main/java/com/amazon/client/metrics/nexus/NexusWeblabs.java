/*
 * Lazy process-wide singleton: the first getInstance call creates it, and later calls return it
 * whatever context they pass.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

/** The experiments of the event library; one per process. */
public final class NexusWeblabs {
    private static NexusWeblabs sInstance;
    private final Context mContext;

    private NexusWeblabs(final Context context) {
        mContext = context;
    }

    public static synchronized NexusWeblabs getInstance(final Context context) {
        if (sInstance == null) {
            // Keeps the application context, so the singleton does not hold on to a shorter-lived
            // context.
            sInstance = new NexusWeblabs(context.getApplicationContext());
        }
        return sInstance;
    }
}
