package com.amazon.avod.locale.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * Provide helper methods to access information about the locale.
 */
public class ContextLocaleHelper {

    /**
     * Update the locale for the given context.
     * This will do nothing if the new locale is the same as the previous locale.
     * @param context the context to update.
     * @param locale the display locale that should be assigned to the {@code context}.
     */
    public static void updateContextLocale(final Context context, final Locale locale) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(locale, "locale");

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // A null current locale counts as different and triggers the update, while a matching
        // locale skips the resource update entirely.
        if (!locale.equals(configuration.locale)) {
            configuration.setLocale(locale);
            // The configuration is changed in place, and this call applies it to the resources,
            // keeping the current display metrics.
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
} //class ContextLocaleHelper
