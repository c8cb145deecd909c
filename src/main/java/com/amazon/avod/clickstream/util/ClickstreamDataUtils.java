package com.amazon.avod.clickstream.util;

import com.amazon.avod.util.DLog;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

/**
 * Utilities for interacting with clickstream data.
 */
public class ClickstreamDataUtils {

    /**
     * Adds the string {@code value} to the specified immutable map builder, under the entry {@code key} if and only if
     * {@code value} is not null or empty.
     */
    @SuppressWarnings("deprecation")
    public static void optAddValue(final ImmutableMap.Builder<String, String> mapBuilder, final String key,
                                   final String value) {
        // Null and "" are both skipped, so no entry is added and ImmutableMap.Builder never sees a
        // null value. A whitespace-only value is still added.
        if (!Strings.isNullOrEmpty(value)) {
            // Two calls with the same key and non-empty values make the later build() throw on the
            // duplicate key.
            mapBuilder.put(key, value);
        }
    }

    /**
     * Logs a warning to {@link DLog} if the specified {@code value} is not null and its length exceeds {@code maxLength}.
     */
    public static void warnLength(final String value, final String name, final int maxLength) {
        // This only warns; the value is never truncated, and a null value is ignored.
        if (value != null && value.length() > maxLength) {
            DLog.warnf("Parameter %s (with value \"%s\") has length %d, longer than the allowed %d characters.", name, value, value.length(), maxLength);
        }
    }
}
