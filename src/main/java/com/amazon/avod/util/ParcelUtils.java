package com.amazon.avod.util;

import android.os.Parcel;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains common utility methods relating to the android.os.Parcel class.
 */
public class ParcelUtils {

    /**
     * Use to read from a Parcel into an immutable map. Filters null keys and values, null map (nothing to read) returns null map and
     *  if the map type is not correct, simply does not add the entry back to the map to ensure that we only return
     *  maps that contain specific type <K, V>.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <K, V> ImmutableMap<K, V> readImmutableMap(@Nonnull final Parcel parcel, @Nonnull final Class<K> keyClass, @Nonnull final Class<V> valueClass) {
        // The map from the parcel is unchecked, so types are verified per entry below. A null map
        // in the parcel yields null here and from the method.
        final Map<K, V> unsafeMapFromParcel = parcel.readHashMap(null);
        final Map<K, V> validatedMapFromParcel = unsafeMapFromParcel == null ? null : Maps.<K, V>newHashMapWithExpectedSize(unsafeMapFromParcel.size());

        if (unsafeMapFromParcel != null) {
            for (final Map.Entry<K, V> entry : unsafeMapFromParcel.entrySet()) {
                // isAssignableFrom admits subclasses; for example, an Integer value passes when
                // valueClass is Number. Null keys or values skip these checks and are removed
                // later.
                if (entry.getKey() != null && ! keyClass.isAssignableFrom(entry.getKey().getClass())) {
                    DLog.warnf("Expected key type %s, got %s. Skipping.", keyClass, entry.getKey().getClass());
                } else if (entry.getValue() != null && ! valueClass.isAssignableFrom(entry.getValue().getClass())) {
                    DLog.warnf("Expected value type %s, got %s. Skipping.", valueClass, entry.getValue().getClass());
                } else {
                    // HashMap accepts null keys and values, so they can sit here until
                    // NON_NULL_ENTRIES filters them.
                    validatedMapFromParcel.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // The filter must run before copyOf, which throws on nulls. If every entry was skipped,
        // the result is an empty map, not null.
        return validatedMapFromParcel == null ? null : ImmutableMap.copyOf(Maps.filterEntries(validatedMapFromParcel, NON_NULL_ENTRIES));
    }

    public static final NonNullEntries NON_NULL_ENTRIES = new NonNullEntries();

    public static class NonNullEntries implements Predicate<Map.Entry<?, ?>> {
        @Override
        public boolean apply(final Map.Entry<?, ?> entry) {
            return entry.getKey() != null && entry.getValue() != null;
        }
    }
}
