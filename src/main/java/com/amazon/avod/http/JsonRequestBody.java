/*
 * Serializes one request object as a JSON HTTP body. toRequestBody runs the given Jackson
 * generator over the object into an in-memory UTF-8 buffer and wraps the bytes as an OkHttp body
 * of type application/json. Serialization happens on each toRequestBody call, not at construction.
 */
package com.amazon.avod.http;

import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class JsonRequestBody<T> extends Request.Body {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
    public final JacksonJsonGenerator<? super T> mRequestGenerator;
    public final JsonFactory mFactory;
    public final T mRequest;

    public JsonRequestBody(JacksonJsonGenerator<? super T> requestGenerator, JsonFactory factory, T request) {
        this.mRequestGenerator = requestGenerator;
        this.mFactory = factory;
        this.mRequest = request;
    }

    public RequestBody toRequestBody() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JsonGenerator generator = this.mFactory.createGenerator(bos, JsonEncoding.UTF8);
        this.mRequestGenerator.generate(this.mRequest, generator);
        // Closing the generator flushes its buffered output into the stream; reading the bytes
        // before this could miss data.
        generator.close();
        return RequestBody.create(JSON_MEDIA_TYPE, bos.toByteArray());
    }
}
