// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.Model;

/** A member sent as an explicit JSON null. */
public class NullValue implements Value {
    @Override
    public Object toJsonInternal() {
        return org.json.JSONObject.NULL;
    }
}
