// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.Exception;

/** A failure on the client side: no connection, unreadable reply, bad JSON. */
public class NativeException extends Exception {
    public NativeException(String message) {
        super(message);
    }

    public NativeException(Throwable cause) {
        super(cause);
    }
}
