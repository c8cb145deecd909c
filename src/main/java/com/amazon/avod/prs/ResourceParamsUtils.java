/*
 * Serializes a ResourceParams into a JSON string with one shared Jackson ObjectMapper, so the
 * mapper's default settings decide which fields appear and how. A failure to serialize reaches the
 * caller as JsonProcessingException.
 */
package com.amazon.avod.prs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.Nonnull;

/**
 * Writes {@link ResourceParams} as the JSON body of a request.
 */
public final class ResourceParamsUtils {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private ResourceParamsUtils() {
    }

    @Nonnull
    public static String formatParamsToJsonString(@Nonnull final ResourceParams params) throws JsonProcessingException {
        return OBJECT_MAPPER.writeValueAsString(params);
    }
}
