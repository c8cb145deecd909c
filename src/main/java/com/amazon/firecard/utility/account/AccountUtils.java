package com.amazon.firecard.utility.account;

import android.content.Context;

import java.util.Objects;

/**
 * Utility methods for use with the {@link MapAccess}.
 */
public final class AccountUtils {

    private AccountUtils() {}

    /**
     * Get the preferred {@link MapAccess}.
     *
     * @param context The {@link Context} to work within.
     * @return The map access object.
     */
    public static MapAccess getMapAccess(Context context) {
        Objects.requireNonNull(context);
        final Context appContext = context.getApplicationContext();
        // A system service registered under SERVICE_NAME takes precedence over the stock
        // implementation. If it is some other type, the cast throws ClassCastException.
        MapAccess mapAccess = (MapAccess) appContext.getSystemService(MapAccess.SERVICE_NAME);
        if (mapAccess == null) {
            // Falls back to the process-wide FireMapAccess singleton.
            mapAccess = FireMapAccess.getInstance(appContext);
        }
        return mapAccess;
    }

}
