/*
 * Reads server config from two SharedPreferences stores, a server store and an override store. The
 * override store wins for single-key string reads and in the snapshot from getAll. Both suppliers
 * are memoized, so each store is fetched once. Only server reads are profiled, and only until the
 * shared mFirstReadComplete flag is set.
 */
package amazon.android.config.internal;

import android.content.SharedPreferences;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

/**
 * Container for 2 SharedPreferences: a primary server container and an override container.
 * Entries from the override container take precedence over those of the primary container.
 */
public final class OverrideServerConfigEditor extends ServerConfigEditor {

    public final Supplier<SharedPreferences> mConfigOverridePrefSupplier;

    public OverrideServerConfigEditor(final Supplier<SharedPreferences> serverSharedPrefSupplier,
                           final Supplier<SharedPreferences> overrideSharedPrefSupplier) {
        super(serverSharedPrefSupplier);
        mConfigOverridePrefSupplier = Suppliers.memoize(overrideSharedPrefSupplier);
    }

    @Override
    public Map<String, Object> getAll() {
        TraceKey traceKey = null;
        if (!mFirstReadComplete) {
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, String.format("SharedPreferences:FirstRead:Server"));
        }
        final Map<String, Object> result;
        try {
            result = (Map<String, Object>) getSharedPreferences().getAll();
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
        // Override entries are copied in after the server entries, so a key present in both ends
        // up with the override value.
        result.putAll(mConfigOverridePrefSupplier.get().getAll());
        return result;
    }

    @Override
    public String getStringConfig(final String key, final String defaultValue) {
        try {
            // contains is checked first because getString alone cannot tell a missing override
            // from one whose value equals the default.
            if (mConfigOverridePrefSupplier.get().contains(key)) {
                return mConfigOverridePrefSupplier.get().getString(key, defaultValue);
            }
        }
        catch (final Exception e) {
            // A failed override read is logged, and the lookup falls through to the server store
            // rather than returning the default.
            handleReadException(e, key, defaultValue);
        }

        TraceKey traceKey = null;
        if (!mFirstReadComplete) {
            traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, String.format("SharedPreferences:FirstRead:Server"));
        }
        try {
            return mSharedPrefSupplier.get().getString(key, defaultValue);
        } catch (final Exception e) {
            handleReadException(e, key, defaultValue);
        } finally {
            Profiler.endTrace(traceKey);
            mFirstReadComplete = true;
        }
        // Reached only when the server read threw; the error has already been logged.
        return defaultValue;
    }
}
