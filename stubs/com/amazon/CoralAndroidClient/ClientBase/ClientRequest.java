// Stand-in for the RPC client runtime (CoralAndroidClient), which no public registry serves.
package com.amazon.CoralAndroidClient.ClientBase;

import com.amazon.CoralAndroidClient.Model.Value;
import com.amazon.CoralAndroidClient.Exception.NativeException;

import org.json.JSONException;

/** The operation name and JSON body of one call; the body is a Value tree or text already serialized. */
public class ClientRequest {
    public final String mOperation;
    public final Value mBody;
    public final String mSerializedBody;

    public ClientRequest(String operation, Value body) {
        mOperation = operation;
        mBody = body;
        mSerializedBody = null;
    }

    public ClientRequest(String operation, String serializedBody) {
        mOperation = operation;
        mBody = null;
        mSerializedBody = serializedBody;
    }

    /** The JSON text to send; no body at all is sent as an empty object. */
    public String toJson() throws NativeException {
        try {
            return mBody != null ? mBody.toJsonInternal().toString()
                    : mSerializedBody != null ? mSerializedBody : "{}";
        } catch (JSONException e) {
            throw new NativeException(e);
        }
    }
}
