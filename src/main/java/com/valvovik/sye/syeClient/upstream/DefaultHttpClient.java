/*
 * Passes HTTP requests from native code to an asynchronous task. Each response goes back to native
 * code through one native method, tagged with the callback name the request arrived with.
 */
package com.valvovik.sye.syeClient.upstream;

import app.http.HttpAsyncTask;

import java.util.HashMap;

/**
 * The {@link HttpClient} the native client makes its HTTP requests through. Each request runs on
 * an {@link HttpAsyncTask}; its body and status (-1 when no HTTP status came back) go back to the
 * native callback named by {@code callback}. The protocol {@code version} is carried by the
 * native client in the request itself.
 */
public final class DefaultHttpClient implements HttpClient {
    @Override
    public void execute(String url, String method, String dataText, String callback, long timeout, int version) {
        // Requests go out with no extra headers and the timeout narrowed to int. The callback name
        // is handed back unchanged so the native side can match the response to its request.
        new HttpAsyncTask(new HashMap<>(), (int) timeout,
                (responseBody, responseCode) -> onResponse(callback, responseBody, responseCode))
                .execute(method, url, dataText);
    }

    private static native void onResponse(String callback, String responseBody, int responseCode);
}
