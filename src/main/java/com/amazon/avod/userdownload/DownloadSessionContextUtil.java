package com.amazon.avod.userdownload;

import com.amazon.avod.json.JacksonCache;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to convert
 * Map<String, String> into string instances and vice versa
 */
public class DownloadSessionContextUtil {

    /**
     * Converts a stringified json into a map object
     */
    public static Map<String, String> JSONToMap(final String json) {
        // Null json throws NullPointerException. Malformed JSON becomes IllegalArgumentException
        // with the parse error as its cause.
        try {
            return JacksonCache.OBJECT_MAPPER
                .readValue(Preconditions.checkNotNull(json, "json"),
                    new TypeReference<HashMap<String, String>>() {});
        } catch (final IOException e) {
            throw new IllegalArgumentException("json", e);
        }
    }

    /**
     * Converts the map into a stringified json
     */
    public static String mapToJSON(final Map<String, String> sessionContext) {
        try {
            // A null map throws NullPointerException directly, outside the JsonProcessingException
            // wrapping.
            Preconditions.checkNotNull(sessionContext, "sessionContext");
            return JacksonCache.OBJECT_MAPPER.writeValueAsString(sessionContext);
        } catch (final JsonProcessingException e) {
            throw new IllegalArgumentException("sessionContext", e);
        }
    }
}
