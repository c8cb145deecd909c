// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.ClientBase;

/** Receives the outcome of an asynchronous call. */
public interface ResultHandler {
    void onSuccess(ClientOutput output);

    void onException(Exception exception);
}
