/*
 * Keeps the application locale, read once from a context. Until that read, the device OS locale
 * from the tracker is returned instead. The latch marks the start and end of initialize.
 */
package com.amazon.avod.locale;

import android.content.Context;

import com.amazon.avod.locale.internal.SystemLocaleTracker;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The locale of the application's strings and of the device OS.
 */
public class Localization {

    public static class SingletonHolder {
        public static volatile Localization sInstance = new Localization();
    }

    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    public final SystemLocaleTracker mSystemLocaleTracker = SystemLocaleTracker.SingletonHolder.sInstance;
    public volatile Locale mApplicationLocale;

    /**
     * Reads the application locale from the context's configuration.
     */
    public void initialize(final Context context) {
        Preconditions.checkNotNull(context, "context");
        // start and complete bracket the read, with 30 seconds given to the latch as its limit.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        // Takes the first locale of the context's configuration, so a list of en-GB then fr-FR
        // gives en-GB.
        mApplicationLocale = context.getResources().getConfiguration().getLocales().get(0);
        mInitializationLatch.complete();
    }

    /**
     * @return the application locale; the device OS locale until {@link #initialize} has run.
     */
    public Locale getCurrentApplicationLocale() {
        // The volatile field is read once into a local so the null check and the return use the
        // same value.
        final Locale applicationLocale = mApplicationLocale;
        return applicationLocale != null ? applicationLocale : mSystemLocaleTracker.getDeviceOSLocale();
    }
}
