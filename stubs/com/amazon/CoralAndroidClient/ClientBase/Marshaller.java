// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.ClientBase;

/** Turns a request object into the operation name and body to send. */
public interface Marshaller<T> {
    ClientRequest marshal(T input);
}
