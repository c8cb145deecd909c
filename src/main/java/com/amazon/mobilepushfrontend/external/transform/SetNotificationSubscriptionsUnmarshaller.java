/*
 * Converts a JSON error body into a typed client exception. It reads '__type' and the optional
 * 'message', maps three known type suffixes (InvalidRequest, InvalidApplicationIdentification,
 * DependencyException), and falls back to CoralUnknownException. UnmarshalOutput returns no output
 * object.
 */
package com.amazon.mobilepushfrontend.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Unmarshaller;
import com.amazon.CoralAndroidClient.Exception.CoralException;
import com.amazon.CoralAndroidClient.Exception.CoralUnknownException;
import com.amazon.CoralAndroidClient.Exception.NativeException;
import com.amazon.mobilepushfrontend.DependencyException;
import com.amazon.mobilepushfrontend.InvalidApplicationIdentification;
import com.amazon.mobilepushfrontend.InvalidRequest;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNotificationSubscriptionsUnmarshaller implements Unmarshaller {
    public ClientOutput UnmarshalOutput(String responseContent) throws NativeException {
        return null;
    }

    public CoralException UnmarshalException(String responseContent) throws NativeException {
        try {
            JSONObject json = new JSONObject(responseContent);
            String exceptionName;
            String message = "";
            // A missing '__type', or a body that is not a JSON object, raises JSONException, which
            // the catch rewraps as NativeException. A missing 'message' leaves the message as the
            // empty string.
            exceptionName = json.getString("__type");
            if (json.has("message")) {
                message = json.getString("message");
            }

            // Suffix matching accepts namespaced names; for example,
            // 'x.y#InvalidApplicationIdentification' yields InvalidApplicationIdentification. The
            // checks run in order and the first match wins.
            if (exceptionName.endsWith("InvalidRequest")) {
                return new InvalidRequest(message);
            } else if (exceptionName.endsWith("InvalidApplicationIdentification")) {
                return new InvalidApplicationIdentification(message);
            } else if (exceptionName.endsWith("DependencyException")) {
                return new DependencyException(message);
            }

            // Unrecognised types keep both the type name and the entire raw body for the caller.
            return new CoralUnknownException(exceptionName, responseContent);
        } catch (JSONException jsonException) {
            throw new NativeException(jsonException);
        }
    }

    private final Gson gson;

    private SetNotificationSubscriptionsUnmarshaller() {
        gson =  null;
    }

    public SetNotificationSubscriptionsUnmarshaller(Gson gson) {
        this.gson = gson;
    }
}
