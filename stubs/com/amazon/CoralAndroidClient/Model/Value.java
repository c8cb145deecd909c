// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.Model;

import org.json.JSONException;

/** A node of a request body; it turns itself into the org.json value it stands for. */
public interface Value {
    Object toJsonInternal() throws JSONException;
}
