package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * A parser that can read its type both from a stream and from a JsonNode tree.
 * 
 * @param <T> the type that is parsed
 */
public interface JacksonJsonParser<T> extends JacksonJsonStreamParser<T> {
    
    /**
     * Parses an object out of an in-memory json tree.
     * 
     * @param jsonNode the node to parse
     * @return the parsed object
     */
    T parse(final JsonNode jsonNode) throws IOException, JsonParseException, JsonContractException;
}
