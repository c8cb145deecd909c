package com.amazon.avod.json;

import com.amazon.avod.http.Parser;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.File;

import okhttp3.Headers;

/**
 * Parses service responses as JSON and provides a thin wrapper around the {@link JacksonJsonStreamParser} for
 * parsing data.
 */
public class StreamableJsonParser<T> implements Parser<T> {

    private final JacksonJsonStreamParser<T> mParser;

    public final JsonFactory mJsonFactory;

    public StreamableJsonParser(final JacksonJsonStreamParser<T> parser) {
        mParser = parser;
        // All parsers share one cached JsonFactory.
        mJsonFactory = JacksonJsonFactoryCache.JSON_FACTORY;
    }

    /**
     * Parses a file from disk as JSON and returns the interpreted object.
     */
    public final T parse(final File file) throws Exception {
        // The parser is closed once parsing ends, even when it fails.
        return parse(mJsonFactory.createParser(file));
    }

    public final T parse(final byte[] response) throws Exception {
        return parse(mJsonFactory.createParser(response));
    }

    private T parse(final JsonParser jp) throws Exception {
        try {
            // Move onto the first token before handing over to the stream parser.
            jp.nextToken();
            return mParser.parse(jp);
        } finally {
            // Runs on both success and failure, so the file or buffer is released.
            jp.close();
        }
    }

    @Override
    public T parse(final Request<T> request, final Headers headers, final byte[] body) throws Exception {
        return parse(body);
    }
}
