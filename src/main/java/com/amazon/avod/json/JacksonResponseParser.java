package com.amazon.avod.json;

import com.amazon.avod.http.Parser;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Preconditions;

import okhttp3.Headers;

/**
 * {@link JacksonResponseParser} is a response parser specialized for Jackson-specific key attributes.
 * @param <T> The type of the object to be parsed by the {@link Parser}
 */
public class JacksonResponseParser<T> implements Parser<T> {

    public final ObjectReader mObjectReader;

    public final Class<T> mTClass;

    /**
     * @param tClass The class of the parsed field object being deserialized
     */
    public JacksonResponseParser(final Class<T> tClass) {
        mTClass = tClass;
        // The reader is built once per parser, not on each parse call.
        mObjectReader = JacksonCache.OBJECT_MAPPER.readerFor(tClass);
    }

    @Override
    public T parse(final Request<T> request, final Headers headers, final byte[] body) throws Exception {
        // Request and headers are ignored. A null body throws NullPointerException.
        return mObjectReader.readValue(Preconditions.checkNotNull(body, "body"));
    }
}
