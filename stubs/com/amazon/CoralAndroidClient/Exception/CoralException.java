// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.Exception;

/** An error reply of the service. */
public class CoralException extends Exception {
    public CoralException() {
    }

    public CoralException(String message) {
        super(message);
    }
}
