package com.amazon.avod.qos.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Custom object for BroadcastReceiver. It simplifies the onReceive() method but have to register and unregister manually in the client class.
 */
public abstract class ReportingBroadcastReceiver<T> extends BroadcastReceiver {

    @Nonnull
    public final Context mContext;

    /**
     * Null until register() sets it, so subclasses must check it before use.
     */
    @Nullable
    public T mReporter;

    @Nonnull
    public final String mIntentFilter;
    
    /**
     * Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered. This flag lets unregister() be called before register() or called twice.
     */
    public boolean mIsRegistered = false;

    /**
     * Initializes the BroadcastReceiver
     *
     * @param context Android context for receiver
     * @param intentFilter The intent action to filter for
     */
    public ReportingBroadcastReceiver(@Nonnull final Context context, @Nonnull final String intentFilter) {
        mContext = context;
        mIntentFilter = intentFilter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Null intents are dropped here so that subclass handlers always receive a non-null
        // intent.
        if (intent == null) {
            return;
        }

        onReceive(intent);
    }

    /**
     * Override this method to handle the event and report events with the reporter.
     *
     * @param intent Intent
     */
    public abstract void onReceive(@Nonnull final Intent intent);

    /**
     * Registers the BroadcastReceiver and sets the reporter.
     * 
     * @param reporter Event reporter to report the event.
     */
    public void register(@Nonnull final T reporter) {
        // The reporter is set before registering, so any broadcast delivered after registration
        // already finds it.
        mReporter = reporter;
        mContext.registerReceiver(this, new IntentFilter(mIntentFilter));
        mIsRegistered = true;
    }

    /**
     * Unregisters the BroadcastReceiver. You must call this to clear the receiver from memory.
     */
    public void unregister() {
        if (mIsRegistered) {
            // mReporter keeps its value after unregistering.
            mContext.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }
}
