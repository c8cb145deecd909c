/*
 * Maps a JSON error body to a typed exception. '__type' picks the class by suffix (InvalidRequest,
 * InvalidApplicationIdentification or DependencyException), and 'message', when present, becomes
 * its text; any other type becomes CoralUnknownException. Parsing failures surface as
 * NativeException, and UnmarshalOutput yields no output object.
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

public class SetSubscriptionsUnmarshaller implements Unmarshaller {
    public ClientOutput UnmarshalOutput(String responseContent) throws NativeException {
        return null;
    }

    public CoralException UnmarshalException(String responseContent) throws NativeException {
        try {
            JSONObject json = new JSONObject(responseContent);
            String exceptionName;
            String message = "";
            // getString throws if '__type' is absent, so a body without it ends in NativeException
            // rather than in an unknown exception.
            exceptionName = json.getString("__type");
            if (json.has("message")) {
                message = json.getString("message");
            }

            // endsWith lets prefixed names match. For example, 'svc#DependencyException' falls
            // through the first two checks and returns DependencyException with the sent message,
            // or with an empty one if none was sent.
            if (exceptionName.endsWith("InvalidRequest")) {
                return new InvalidRequest(message);
            } else if (exceptionName.endsWith("InvalidApplicationIdentification")) {
                return new InvalidApplicationIdentification(message);
            } else if (exceptionName.endsWith("DependencyException")) {
                return new DependencyException(message);
            }

            // The raw body is kept in full, so an unmapped error still carries everything the
            // service returned.
            return new CoralUnknownException(exceptionName, responseContent);
        } catch (JSONException jsonException) {
            throw new NativeException(jsonException);
        }
    }

    private final Gson gson;

    private SetSubscriptionsUnmarshaller() {
        gson =  null;
    }

    public SetSubscriptionsUnmarshaller(Gson gson) {
        this.gson = gson;
    }
}
