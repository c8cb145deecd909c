package com.amazon.firecard.utility;

import android.content.Context;
import android.provider.Settings;

public class FtueFlag {
    private static final String UNREGISTERED_ACCOUNT_ID = "unregistered";
    private final String name;
    private final Context context;

    public FtueFlag(final Context context, final String name) {
        this.name = name;
        // Holding the application context keeps this flag from retaining an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Get the state of this flag. Returns true if the flag is unset, or if the expected value is
     * nonnull and differs from the stored value; false otherwise.
     *
     * @param expectedValue The value that is expected to be stored in this flag.
     * @return Whether the flag is unset or set to a different value than the passed in one.
     */
    public boolean get(final String expectedValue) {
        final String value = Settings.Secure.getString(context.getContentResolver(), name);

        // Unset returns true. With a null expected value, any stored value returns false.
        return value == null || (expectedValue != null && !expectedValue.equals(value));
    }

    /**
     * Get the state of this flag and if it does not match, sets it so that it does for future reads.
     *
     * @param expectedValue The value that is expected to be stored in this flag.
     * @return The same as get when get is called directly.
     * @see #get(String)
     */
    public boolean getAndClear(final String expectedValue) {
        if (get(expectedValue)) {
            // A null expected value stores "unregistered", so the next get(null) returns false.
            // Writing secure settings needs the WRITE_SECURE_SETTINGS permission.
            Settings.Secure.putString(context.getContentResolver(), name,
                    expectedValue == null ? UNREGISTERED_ACCOUNT_ID : expectedValue);
            return true;
        }
        return false;
    }
}
