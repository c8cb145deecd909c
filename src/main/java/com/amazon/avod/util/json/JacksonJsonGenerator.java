package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

/**
 * Writes objects of a type as json.
 *
 * @param <T> the type that is written
 */
public interface JacksonJsonGenerator<T> {

    /**
     * Converts an object reference to json and writes that json to the stream.
     * 
     * @param writeMe the object to write
     * @param jsonGenerator the generator to write to
     */
    void generate(final T writeMe, final JsonGenerator jsonGenerator) throws IOException;
}
