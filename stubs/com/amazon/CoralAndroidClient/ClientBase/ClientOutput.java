// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.ClientBase;

/** Marks a type that can come back as a response. */
public interface ClientOutput {
}
