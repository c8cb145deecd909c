package com.amazon.avod.media.framework;

import android.content.SharedPreferences;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Shared disk prefs used by the media system.
 */
public class MediaSystemSharedPrefs {
    /**
     * Actual SharedPreferences, updated when initialize() is called.
     */
    public SharedPreferences mSharedPreferences;

    /**
     * @return The stored value for the given key, or null if there is none.
     */
    public synchronized String readFromPrefs(@Nonnull final String key) {
        // Synchronized on the singleton, so reads and writes through this class do not interleave.
        Preconditions.checkState(mSharedPreferences != null,
                "Cannot call readFromPrefs() until initialize() is called.");
        Preconditions.checkNotNull(key, "key");
        // Returns null when the key is absent.
        return mSharedPreferences.getString(key, null);
    }

    public synchronized void writeToPrefs(@Nonnull final String key, @Nonnull final String value) {
        Preconditions.checkState(mSharedPreferences != null,
                "Cannot call writeToPrefs() until initialize() is called.");
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(value, "value");
        final SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(key, value);
        // apply() persists asynchronously, but later reads in the same process see the new value
        // immediately.
        prefsEditor.apply();
    }

    /**
     * Holder for the singleton instance.
     */
    public static class SingletonHolder {
        public static final MediaSystemSharedPrefs INSTANCE = new MediaSystemSharedPrefs();
    }

    /**
     * Private constructor since this is a singleton.
     */
    private MediaSystemSharedPrefs() {}
}
