/*
 * Exposes a SharedPreferences store as a read-only ConfigEditor: every setter and remove throws
 * UnsupportedOperationException, while reads go to the memoized store. The int, long, float and
 * boolean getters turn the default into a string, pass it through getStringConfig and parse the
 * result. A subclass that overrides getStringConfig, such as OverrideServerConfigEditor, therefore
 * decides where values come from. Reads before the first one finishes are wrapped in a profiler
 * trace.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import android.content.SharedPreferences;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Locale;

/**
 * An implementation of {@link ConfigEditor} for server configs, backed by SharedPreferences.
 * Server config values cannot be modified.
 */
public class ServerConfigEditor implements ConfigEditor {

    public final Supplier<SharedPreferences> mSharedPrefSupplier;

    /**
     * Set in the finally blocks after a traced read, whether it succeeded or threw, so only the
     * earliest reads get a trace. It is volatile so that reads on other threads see it.
     */
    public volatile boolean mFirstReadComplete = false;

    /**
     * @param sharedPrefSupplier supplier of the SharedPreferences holding the server config; memoized
     */
    public ServerConfigEditor(final Supplier<SharedPreferences> sharedPrefSupplier) {
        mSharedPrefSupplier = Suppliers.memoize(sharedPrefSupplier);
    }


    @Override
    public void remove(final String key) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }

    @Override
    public boolean contains(final String key) {

        TraceKey traceKey = null;
        if (!mFirstReadComplete) {
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, String.format("SharedPreferences:FirstRead:Server"));
        }
        try {
            return mSharedPrefSupplier.get().contains(key);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
    }

    @Override
    public void setStringConfig(final String key, final String newValue) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }


    @Override
    public String getStringConfig(final String key, final String defaultValue) {
        // Throws unconditionally here; the typed getters below get values only through a subclass
        // override of this method.
        throw new NullPointerException();
    }

    @Override
    public void setBooleanConfig(final String key, final String boolToSet) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }


    @Override
    public boolean getBooleanConfig(final String key, final boolean defaultValue) {
        // Boolean.parseBoolean never throws: anything other than a case-insensitive "true", such
        // as "yes" or "1", reads as false, so no parse handler is needed.
        return Boolean.parseBoolean(getStringConfig(key, Boolean.toString(defaultValue)));
    }


    @Override
    public void setIntConfig(final String key, final String intToSet) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }


    @Override
    public int getIntConfig(final String key, final int defaultValue) {
        TraceKey traceKey = null;
        if (!mFirstReadComplete) {
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, String.format("SharedPreferences:FirstRead:Server"));
        }

        try {
            // The default is passed in string form so that a missing key parses back to it: with
            // defaultValue 5, a missing key yields "5" and then 5.
            return Integer.parseInt(getStringConfig(key, Integer.toString(defaultValue)));
        } catch (final NumberFormatException e) {
            // A stored value that is not an int, such as "abc" or "2147483648" (one past
            // Integer.MAX_VALUE), lands here. It is logged, and the method returns defaultValue.
            handleParseException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
        return defaultValue;
    }


    @Override
    public void setLongConfig(final String key, final String longToSet) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }


    @Override
    public long getLongConfig(final String key, final long defaultValue) {
        TraceKey traceKey = null;
        if (!mFirstReadComplete) {
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, String.format("SharedPreferences:FirstRead:Server"));
        }
        try {
            // Follows the same pattern as getIntConfig; values beyond the long range also throw
            // NumberFormatException and yield the default.
            return Long.parseLong(getStringConfig(key, Long.toString(defaultValue)));
        } catch (final NumberFormatException e) {
            handleParseException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
        return defaultValue;
    }


    @Override
    public void setFloatConfig(final String key, final String floatToSet) {
        throw new UnsupportedOperationException("Cannot modify a server config value");
    }


    @Override
    public float getFloatConfig(final String key, final float defaultValue) {
        TraceKey traceKey = null;
        if (!mFirstReadComplete) {
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, String.format("SharedPreferences:FirstRead:Server"));
        }
        try {
            // Float.parseFloat accepts forms like "1e3" and "NaN" and turns out-of-range
            // magnitudes such as "1e50" into infinity rather than throwing, so only unparsable
            // text reaches the handler.
            return Float.parseFloat(getStringConfig(key, Float.toString(defaultValue)));
        } catch (final NumberFormatException e) {
            handleParseException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
        return defaultValue;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return mSharedPrefSupplier.get();
    }

    /**
     * Prints error message when exception happened to logcat for debugging
     */
    public final void handleParseException(final NumberFormatException e, final String key, final Object defaultValue) {
        // Only logs; each caller returns the default itself after the catch.
        DLog.errorf(
                "%s Exception %s caught in %s while parsing key=[%s] from a string. "
                        + "Returning defaultValue=[%s].",
                this.getClass().getSimpleName(), e.getLocalizedMessage(), this, key, defaultValue);
    }

    public void handleReadException(final Throwable e, final String key, final Object defaultValue) {
        // Called from OverrideServerConfigEditor's read paths, which also fall back to the default
        // after logging.
        DLog.errorf(
                "%s Exception %s caught in %s while reading secure storage for key=[%s]. "
                        + "Returning defaultValue=[%s].",
                this.getClass().getSimpleName(), e.getLocalizedMessage(), this, key, defaultValue);
    }

    @Override
    public String toString() {
        // Formatted with Locale.US so the text does not vary with the device locale.
        return String.format(Locale.US, "Prefs[%s]", mSharedPrefSupplier);
    }
}
