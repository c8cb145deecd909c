/*
 * Wraps each parse of a PlaybackResources service type in a ServiceTypesProxy trace named after
 * the target class. Subclasses supply the two parseInternal methods. The public parse methods open
 * a trace, delegate to parseInternal, and close the trace in a finally block, so the trace ends
 * even when parsing throws.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Base parser class for PlaybackResources service types, tracing each parse with the parsed class name.
 */
public abstract class PlaybackResourcesParserBase<T> extends JacksonJsonParserBase<T> {

    /**
     * Used only to build the simple class name in trace labels.
     */
    private final Class<T> mTClass;

    public PlaybackResourcesParserBase(final ObjectMapper objectMapper, final Class<T> tclass) {
        super(objectMapper);
        Preconditions.checkNotNull(tclass, "tClass");
        this.mTClass = tclass;
    }

    @Override
    public T parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
        final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
        // The "%s:Parse" format is filled with the simple class name, so a PlaybackData parser
        // opens a trace labelled "PlaybackData:Parse".
        final Object startTrace = serviceTypesProxy.beginTrace("%s:Parse", mTClass.getSimpleName());
        try {
            return parseInternal(jsonParser);
        } finally {
            serviceTypesProxy.endTrace(startTrace);
        }
    }

    @Override
    public T parse(final JsonNode jsonNode) throws IOException, JsonParseException, JsonContractException {
        final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
        // Tree parsing uses a separate suffix, so the same class traces as
        // "PlaybackData:ParseTree".
        final Object startTrace = serviceTypesProxy.beginTrace("%s:ParseTree", mTClass.getSimpleName());
        try {
            return parseInternal(jsonNode);
        } finally {
            serviceTypesProxy.endTrace(startTrace);
        }
    }

    /**
     * Receives the parser exactly as it was passed to parse, positioned wherever the caller left
     * it.
     */
    public abstract T parseInternal(final JsonParser jsonParser) throws IOException, JsonContractException;

    public abstract T parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException;

}
