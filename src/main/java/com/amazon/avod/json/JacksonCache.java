/*
 * One static mapper is shared by every caller, so a change to its configuration affects them all.
 */
package com.amazon.avod.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The shared Jackson {@link ObjectMapper}; it is thread-safe once configured, and costly to build.
 */
public final class JacksonCache {
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JacksonCache() {}
}
