/*
 * Picks the charset for decoding an HTTP body from its Content-Type header and falls back to UTF-8
 * when the header gives none.
 */
package com.amazon.avod.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

import okhttp3.Headers;
import okhttp3.MediaType;

/**
 * Charset of an HTTP body, from its Content-Type header.
 */
public final class CharsetUtils {
    private CharsetUtils() {}

    /**
     * @return the charset the Content-Type names, or UTF-8 when it names none.
     */
    @Nonnull
    public static Charset getCharset(@Nonnull final Headers headers) {
        final String contentType = headers.get("Content-Type");
        // OkHttp's MediaType.parse returns null for a malformed header, so a bad value falls back
        // just like a missing one.
        final MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        // The UTF-8 argument is returned when the type has no charset parameter; for example,
        // "text/html" gives UTF-8.
        return mediaType == null ? StandardCharsets.UTF_8 : mediaType.charset(StandardCharsets.UTF_8);
    }
}
