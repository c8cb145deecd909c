/*
 * Turns strings into URL objects, either tolerating malformed input by returning null or rejecting
 * it with an unchecked exception. It also splits a request URL's query into a map of decoded
 * name/value pairs, using one UTF-8 decoding helper.
 */
package com.amazon.avod.util;

import com.amazon.bolthttp.Request;
import com.google.common.collect.ImmutableMap;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * URL helpers.
 */
public final class URLUtils {
    private URLUtils() {}

    /**
     * @return the URL, or null if {@code url} is null or malformed.
     */
    @Nullable
    public static URL nullWhenMalformed(@Nullable final String url) {
        if (url == null) {
            return null;
        }
        try {
            // new URL checks only that the protocol is known and the syntax parses; it does not
            // contact the host.
            return new URL(url);
        } catch (final MalformedURLException e) {
            DLog.warnf("Malformed URL %s", url);
            return null;
        }
    }

    /**
     * For URLs known to be valid (constants).
     * @throws IllegalArgumentException if {@code url} is malformed.
     */
    @Nonnull
    public static URL createUrlOrThrow(@Nonnull final String url) {
        try {
            return new URL(url);
        } catch (final MalformedURLException e) {
            // Keeps the MalformedURLException as the cause and the offending string as the
            // message.
            throw new IllegalArgumentException(url, e);
        }
    }

    /**
     * @return the decoded query parameters of the request's URL; a repeated name keeps its last value.
     */
    @Nonnull
    public static ImmutableMap<String, String> getRequestParameters(@Nonnull final Request<?> request) {
        // LinkedHashMap keeps names in first-seen order, and ImmutableMap.copyOf preserves that
        // order.
        final Map<String, String> params = new LinkedHashMap<>();
        final String query = request.mUrl.getQuery();
        if (query != null) {
            // Example: a=1&b&a=%20x gives {a=" x", b=""}; b has no '=', so its value is empty, and
            // the second a overwrites the first.
            for (final String pair : query.split("&")) {
                final int eq = pair.indexOf('=');
                // Only the first '=' splits the pair, so a=b=c maps a to b=c. Name and value are
                // decoded separately, so an encoded '=' or '&' stays inside its part.
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return ImmutableMap.copyOf(params);
    }

    private static String decode(final String s) {
        try {
            // URLDecoder also turns '+' into a space; a malformed percent escape throws
            // IllegalArgumentException to the caller.
            return URLDecoder.decode(s, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // UTF-8 is always supported on the platform, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
