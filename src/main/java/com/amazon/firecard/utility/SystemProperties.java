package com.amazon.firecard.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility class to read Android system properties through the getprop command.
 */
public class SystemProperties {

    /**
     * Entries are never removed, so a cached value lasts for the life of the process.
     * ConcurrentHashMap rejects null keys, so a null key with cache set to true throws
     * NullPointerException.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    private static final String GETPROP = "getprop";

    private SystemProperties() {
        // not used
    }

    /**
     * Get the value of the system property specified
     *
     * @param key key of system property to return value from
     * @param cache whether to read the value from and store it in the cache
     * @return the trimmed value of the system property
     * @throws RuntimeException if the property is not available or cannot be read
     */
    public static String get(String key, boolean cache) {

        if (cache && CACHE.containsKey(key)) {
            return CACHE.get(key);
        }

        final String value;
        try {
            // Pass the key as a single argument so it cannot add further arguments
            final Process process = Runtime.getRuntime().exec(new String[] {GETPROP, String.valueOf(key)});
            try (BufferedReader bufferedReader =
                         new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Only the first line of output is used. No output at all counts as an unavailable
                // property.
                final String line = bufferedReader.readLine();

                if (line == null) {
                    throw new RuntimeException(String.format(
                            "System property with key %s not available.", key));
                }

                // The trimmed value may be empty, and an empty value is cached like any other.
                value = line.trim();

                if (cache) {
                    CACHE.put(key, value);
                }

            }
        } catch (final IOException e) {
            throw new RuntimeException("Failed to read system property", e);
        }

        return value;
    }
}
