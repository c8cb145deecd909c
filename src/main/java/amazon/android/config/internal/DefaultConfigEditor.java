/*
 * Reads and writes typed entries of one SharedPreferences file, fetching the file lazily through a
 * memoized supplier so it is only opened on first use. Each typed getter uses mFirstReadComplete
 * so that only the first read is profiled. On a read failure it logs through handleReadException
 * and falls back to the caller's default. The numeric and boolean setters parse their string input
 * before opening an editor and commit with apply(). A parse failure is logged through
 * handleWriteException and leaves the file untouched.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import android.content.SharedPreferences;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This allows editing a generic {@link SharedPreferences} file by mapping the
 * arbitrary strings with specific types.
 */
public final class DefaultConfigEditor implements ConfigEditor
{
    /**
     * Memoized wrapper around the caller's supplier; the instance it returns is reused for every
     * later read and write.
     */
    public final Supplier<SharedPreferences> mSharedPreferences;

    /**
     * Label put into the first-read trace name, so "SERVER" gives
     * SharedPreferences:FirstRead:SERVER.
     */
    public final String mName;
    /**
     * Set after the first read attempt of any kind, whether it succeeded or not. It is volatile so
     * later reads on other threads stop starting traces, though two threads racing on the very
     * first read can each begin one.
     */
    public volatile boolean mFirstReadComplete = false;

    /**
     * Creates an instance of {@link SharedPreferences} to wrap using a supplier.
     *
     * @param sharedPreferences A lazy supplier of {@link SharedPreferences}.
     * @param name The name used when tracing the first read.
     */
    public DefaultConfigEditor(@Nonnull final Supplier<SharedPreferences> sharedPreferences,
                               @Nonnull final String name) {
        // Guava's memoize delays the supplier's work, such as opening the file, until the first
        // get(), and hands back that same instance afterwards.
        mSharedPreferences = Suppliers.memoize(sharedPreferences);
        mName = Preconditions.checkNotNull(name, "name");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(@Nonnull final String key) {
        // The trace key is null once an earlier read has finished, so only the first read on this
        // editor is profiled; each read method repeats this pattern.
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO,
                "SharedPreferences:FirstRead:%s", mName);
        try {
            // There is no catch here, so an exception from the supplier or from contains reaches
            // the caller, unlike in the typed getters.
            return mSharedPreferences.get().contains(key);
        } finally {
            // The finally block ends the trace and marks the first read done even when the read
            // throws.
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
    }

    /**
     * Get internal map of all preferences.
     * Warning! Since secure storage is lazily initialized, this could cause the initialization to be forced!
     * @return underlying map.
     */
    @Override
    @Nonnull
    public Map<String, Object> getAll() {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO,
                "SharedPreferences:FirstRead:%s", mName);
        try {
            // Unchecked cast of the Map<String, ?> from getAll; getSharedPreferences returns the
            // same memoized instance used by the other methods.
            return (Map<String, Object>) getSharedPreferences().getAll();
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBooleanConfig(@Nonnull final String key, final boolean defaultValue) {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO,
                "SharedPreferences:FirstRead:%s", mName);
        try {
            return mSharedPreferences.get().getBoolean(key, defaultValue);
        } catch (Exception e) {
            // On failure, such as a ClassCastException when the key holds a non-boolean value, the
            // error is logged and control falls through to return defaultValue once finally has
            // run.
            handleReadException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
         return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloatConfig(@Nonnull final String key, final float defaultValue) {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO,
                "SharedPreferences:FirstRead:%s", mName);
        try {
            return mSharedPreferences.get().getFloat(key, defaultValue);
        } catch (Exception e) {
            handleReadException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
        return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntConfig(@Nonnull final String key, final int defaultValue) {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO,
                "SharedPreferences:FirstRead:%s", mName);
        try {
            // getInt throws ClassCastException if the key was stored as a string, for example by
            // setStringConfig. That ends up in the catch, and the default is returned.
            return mSharedPreferences.get().getInt(key, defaultValue);
        } catch (Exception e) {
            handleReadException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }

        return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLongConfig(@Nonnull final String key, final long defaultValue) {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO,
                "SharedPreferences:FirstRead:%s", mName);
        try {
            return mSharedPreferences.get().getLong(key, defaultValue);
        } catch (Exception e) {
            handleReadException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
        return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences.get();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    @Nonnull
    public String getStringConfig(@Nonnull final String key, @Nonnull final String defaultValue) {
        final TraceKey traceKey = mFirstReadComplete ? null : Profiler.beginTrace(Profiler.TraceLevel.INFO,
                "SharedPreferences:FirstRead:%s", mName);
        String value;
        try {
            // A null default passes straight through, so a missing key yields null.
            // CachingConfigurationValue passes null here to tell a missing key from a stored one.
            value = mSharedPreferences.get().getString(key, defaultValue);
        } catch (Exception e) {
            handleReadException(e, key, defaultValue);
            // Assigned here because this method returns after the try block, not inside it as the
            // other getters do.
            value = defaultValue;
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
        return value;
    }

    /**
     * Helper for handling exceptions when read operation is called.
     *
     * @param e The underlying exception which occurred.
     * @param key The key used to fetch the secure string.
     * @param defaultValue The original value we tried to fetch.
     */
    public final void handleReadException(@Nonnull final Throwable e, @Nonnull final String key, final Object defaultValue) {
        // this is formatted through toString, so the log shows the editor as Prefs[...].
        DLog.exceptionf(e, "Exception %s caught in %s while reading secure storage for key=[%s]. Returning defaultValue=[%s].",
                e.getLocalizedMessage(),
                this,
                key,
                defaultValue);
    }

    /**
     * Helper to handle other exceptions.
     *
     * @param e The underlying exception which occurred.
     * @param key The key used to fetch the string value.
     */
    public final void handleWriteException(@Nonnull final Throwable e, @Nonnull final String key) {
        DLog.exceptionf(e, "Exception %s caught in %s while writing secure storage for key=[%s].",
                e.getLocalizedMessage(),
                this,
                key);
    }

    /**
     * Removes an entry from the underlying {@link SharedPreferences}.
     *
     * @param key The key of the entry to remove.
     */
    @Override
    public void remove(@Nonnull final String key) {
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.remove(key);
        editor.apply();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBooleanConfig(@Nonnull final String key, @Nonnull final String value) {
        try {
            // Boolean.parseBoolean never throws; any text other than "true" in any letter case,
            // such as "yes", stores false.
            final boolean booleanValue = Boolean.parseBoolean(value);
            final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
            editor.putBoolean(key, booleanValue);
            editor.apply();
        } catch (NumberFormatException nfe) {
            handleWriteException(nfe, key);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFloatConfig(@Nonnull final String key, @Nonnull final String value) {
        try {
            // Parsing comes before edit(), so malformed text such as "1.2.3" throws before
            // anything is written. An out-of-range value like "1e40" parses to Infinity instead of
            // failing.
            final float floatValue = Float.parseFloat(value);
            final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
            editor.putFloat(key, floatValue);
            editor.apply();
        } catch (NumberFormatException nfe) {
            handleWriteException(nfe, key);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIntConfig(@Nonnull final String key, @Nonnull final String value) {
        try {
            // For example, "42" stores 42, while "12a" or "3000000000" (outside int range) throw
            // NumberFormatException and leave the stored value unchanged.
            final int intValue = Integer.parseInt(value);
            final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
            editor.putInt(key, intValue);
            editor.apply();
        } catch (NumberFormatException nfe) {
            handleWriteException(nfe, key);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLongConfig(@Nonnull final String key, @Nonnull final String value) {
        try {
            // Same rule as for int, with the long range as the limit, so "9223372036854775808" is
            // rejected.
            final long longValue = Long.parseLong(value);
            final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
            editor.putLong(key, longValue);
            editor.apply();
        } catch (NumberFormatException nfe) {
            handleWriteException(nfe, key);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStringConfig(@Nonnull final String key, @Nonnull final String value) {
        // There is no parsing, so nothing is caught. Under SharedPreferences.Editor, a null value,
        // which CachingConfigurationValue.updateValue sends for a null object, removes the key.
        final SharedPreferences.Editor editor = mSharedPreferences.get().edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public String toString() {
        // Locale.US keeps the formatting independent of the device locale; the memoized supplier's
        // own toString fills the brackets.
        return String.format(Locale.US, "Prefs[%s]", mSharedPreferences);
    }
}
