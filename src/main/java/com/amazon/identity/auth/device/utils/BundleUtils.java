/*
 * Static helpers for Android Bundles that substitute an empty bundle for null, copy String values
 * into a map, build a bracketed key=value debug string, or turn enum values into strings in place.
 */
package com.amazon.identity.auth.device.utils;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility functions for dealing with bundles.
 */
public final class BundleUtils {
    public static Bundle nonNullBundle(final Bundle bundle) {
        return (bundle == null) ? new Bundle() : bundle;
    }

    public static Map<String, String> toStringMap(final Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        final Map<String, String> map = new HashMap<String, String>();
        for (final String key : bundle.keySet()) {
            Object object = bundle.get(key);
            // Values of other types, and null values, are skipped, so the map can have fewer
            // entries than the bundle.
            if (object instanceof String) {
                map.put(key, (String)object);
            }
        }
        return map;
    }

    public static String toDebugString(final Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        StringBuilder b = new StringBuilder("[");
        for (final String key : bundle.keySet()) {
            b.append(key);
            b.append("=");
            b.append(bundle.get(key));
            // A separator follows every entry, so one entry gives "[a=1, ]" and an empty bundle
            // gives "[]".
            b.append(", ");
        }
        b.append("]");

        return b.toString();
    }

    /**
     * There is no null check here, so the bundle must not be null.
     */
    public static void convertEnumsToStrings(final Bundle bundle) {
        for (final String key : bundle.keySet()) {
            final Object value = bundle.get(key);

            if (value instanceof Enum<?>) {
                // Rewrites the entry under the same key with the enum's toString() text.
                bundle.putString(key, value.toString());
            }
        }
    }
}
