package com.amazon.avod.http;

import com.amazon.bolthttp.Request;

import okhttp3.Headers;

/**
 * Interface used to parse the byte array and/or headers of an HTTP network response into T.
 *
 * @param <T> the return type
 */
public interface Parser<T> {
  /**
   * May throw any exception. Implementations get the raw body bytes along with the response
   * headers and the request.
   */
  T parse(Request<T> request, Headers responseHeaders, byte[] responseBytes)
          throws Exception;
}
