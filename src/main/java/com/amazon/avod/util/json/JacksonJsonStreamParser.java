package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 * A parser that reads its type from a Jackson token stream.
 *
 * @param <T> the type that is parsed
 */
public interface JacksonJsonStreamParser<T> {
    /**
     * Parses an object starting at the parser's current token.
     *
     * @param parser the stream to read
     * @return the parsed object
     */
    T parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException;
}
