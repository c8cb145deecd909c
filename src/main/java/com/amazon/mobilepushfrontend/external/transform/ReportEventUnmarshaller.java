/*
 * Turns a service error body into a typed client exception. UnmarshalException reads the JSON
 * '__type' and the optional 'message', maps two known type suffixes to InvalidRequest or
 * DependencyException, and otherwise returns CoralUnknownException carrying the raw body.
 * UnmarshalOutput produces no output object.
 */
package com.amazon.mobilepushfrontend.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Unmarshaller;
import com.amazon.CoralAndroidClient.Exception.CoralException;
import com.amazon.CoralAndroidClient.Exception.CoralUnknownException;
import com.amazon.CoralAndroidClient.Exception.NativeException;
import com.amazon.mobilepushfrontend.DependencyException;
import com.amazon.mobilepushfrontend.InvalidRequest;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportEventUnmarshaller implements Unmarshaller {
    public ClientOutput UnmarshalOutput(String responseContent) throws NativeException {
        return null;
    }

    public CoralException UnmarshalException(String responseContent) throws NativeException {
        try {
            JSONObject json = new JSONObject(responseContent);
            String exceptionName;
            String message = "";
            // '__type' is required: if it is missing, or the body is not a JSON object, the
            // JSONException is rewrapped as NativeException by the catch below. A missing
            // 'message' keeps the empty default.
            exceptionName = json.getString("__type");
            if (json.has("message")) {
                message = json.getString("message");
            }

            // Matching uses endsWith, so a namespaced name such as 'ns#InvalidRequest' still maps
            // to InvalidRequest.
            if (exceptionName.endsWith("InvalidRequest")) {
                return new InvalidRequest(message);
            } else if (exceptionName.endsWith("DependencyException")) {
                return new DependencyException(message);
            }

            return new CoralUnknownException(exceptionName, responseContent);
        } catch (JSONException jsonException) {
            throw new NativeException(jsonException);
        }
    }

    private final Gson gson;

    private ReportEventUnmarshaller() {
        gson =  null;
    }

    public ReportEventUnmarshaller(Gson gson) {
        this.gson = gson;
    }
}
