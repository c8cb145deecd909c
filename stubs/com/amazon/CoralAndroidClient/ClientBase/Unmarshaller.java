// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.ClientBase;

import com.amazon.CoralAndroidClient.Exception.CoralException;
import com.amazon.CoralAndroidClient.Exception.NativeException;

/** Reads a reply body: a success body into the output, an error body into its exception. */
public interface Unmarshaller {
    ClientOutput UnmarshalOutput(String body) throws NativeException;

    CoralException UnmarshalException(String body) throws NativeException;
}
