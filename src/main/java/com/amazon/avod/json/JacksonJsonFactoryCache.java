package com.amazon.avod.json;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.fasterxml.jackson.core.JsonFactory;

/**
 * Caches a {@link JsonFactory} instance so that every class that wants to use a JsonFactory may simply get one from this cache
 * instead of caching its own.
 */
public class JacksonJsonFactoryCache {
    public static final JsonFactory JSON_FACTORY;

    static {
        // The single shared factory is built once during class initialization, inside an INFO
        // profiler trace so that one-time cost is visible.
        final TraceKey creationTrace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "JacksonJsonFactoryCache:CreateJsonFactory");
        JSON_FACTORY = new JsonFactory();
        Profiler.endTrace(creationTrace);
    }
}
