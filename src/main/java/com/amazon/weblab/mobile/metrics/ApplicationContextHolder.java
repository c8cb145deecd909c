/*
 * Keeps one process-wide application context in a static field, which callers must assign before
 * getApplicationContext, or that call throws.
 */
package com.amazon.weblab.mobile.metrics;

import android.content.Context;

/**
 * Holds the application context.
 *
 */
public class ApplicationContextHolder {
    public static Context sApplicationContext;

    public static Context getApplicationContext() throws IllegalStateException {
        if (sApplicationContext == null) {
            throw new IllegalStateException("application context has not been set");
        }

        return sApplicationContext;
    }
}
