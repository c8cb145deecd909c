// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.ClientBase;

/** Marks a type that can be sent as a request. */
public interface ClientInput {
}
