/*
 * Callback invoked with a request's final response, typed by the request's body type.
 */
package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.Response;

/**
 * Receives the final {@link Response} of a request; every handler registered for a request (see
 * {@link ResponseHandlerMultimap}) gets the same one.
 */
public interface ResponseHandler<T> {
    void handleResponse(Response<T> response);
}
