package com.amazon.avod.util;

import com.amazon.avod.json.JacksonCache;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper functions for building JSON messages.
 */
public class JSONUtils {
    /**
     * Generate a string to be sent inside a JSON message by truncating the given string. If
     * the length of a string is not more than the given maxLength, the same string will be returned.
     * Otherwise, the first maxLength characters are returned. Returns null if input is null.
     *
     * Truncation counts UTF-16 code units, so multiple Java "characters" may represent a single
     * Unicode character. Sometimes, when this method truncates a string, it will cut between a
     * surrogate pair - removing the last Unicode character of a string.
     *
     * @param value       the input string
     * @param maxLength   maximum length allowed for the string
     * @return            the truncated string
     */
    public static String truncateString(final String value, final int maxLength) {
        // The negative check comes first, so a null value with a negative maxLength still throws.
        if (maxLength < 0) {
            throw new IllegalArgumentException("maxLength");
        }

        if (value == null) {
            return null;
        }

        // For example, "abcdef" with 3 gives "abc", and with 10 it gives the whole string. A
        // maxLength of 0 always gives an empty string.
        return value.substring(0, Math.min(maxLength, value.length()));
    }

    /**
     * @return the map as a JSON object of strings.
     */
    public static String getMapAsJsonString(final Map<String, String> map) {
        try {
            return JacksonCache.OBJECT_MAPPER.writeValueAsString(map);
        } catch (final JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads a JSON object of strings, as written by {@link #getMapAsJsonString(Map)}.
     *
     * @return its entries; empty (and logged) if the body is not such an object.
     */
    public static HashMap<String, String> transformStringBodyToHash(final String body) {
        try {
            return JacksonCache.OBJECT_MAPPER.readValue(body, new TypeReference<HashMap<String, String>>() {});
        } catch (final Exception e) {
            DLog.exceptionf(e, "Event body is not a JSON object of strings");
            return new HashMap<>();
        }
    }
}
