package com.amazon.firecard.utility.weblab;

import android.content.Context;

import java.util.Objects;

public final class WeblabUtils {

    /**
     * {@code WeblabUtils} is uninstantiable, it is just a collection of static utility functions
     */
    private WeblabUtils() {}

    /**
     * Yields the singleton WeblabController instance
     * @param context the context used to open the WeblabController
     * @return the singleton WeblabController instance
     */
    public static WeblabController getWeblabController(Context context) {
        Objects.requireNonNull(context);
        // Resolved through the application context, so any context gives the same instance. The
        // cast does not guard against a null result.
        return (WeblabController) context.getApplicationContext()
                .getSystemService(WeblabController.SERVICE_NAME);
    }

}
