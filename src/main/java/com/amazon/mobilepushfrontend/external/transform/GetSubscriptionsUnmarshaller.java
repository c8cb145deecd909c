/*
 * Decodes GetSubscriptions replies with the same logic as
 * GetNotificationSubscriptionsUnmarshaller. Success bodies become
 * GetNotificationSubscriptionsResponse through Gson, and error bodies become typed exceptions
 * chosen from the __type field. Parse failures in either path turn into NativeException.
 */
package com.amazon.mobilepushfrontend.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Unmarshaller;
import com.amazon.CoralAndroidClient.Exception.CoralException;
import com.amazon.CoralAndroidClient.Exception.CoralUnknownException;
import com.amazon.CoralAndroidClient.Exception.NativeException;
import com.amazon.mobilepushfrontend.DependencyException;
import com.amazon.mobilepushfrontend.GetNotificationSubscriptionsResponse;
import com.amazon.mobilepushfrontend.InvalidApplicationIdentification;
import com.amazon.mobilepushfrontend.InvalidRequest;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionsUnmarshaller implements Unmarshaller {
    private final Gson gson;

    private GetSubscriptionsUnmarshaller() {
        this.gson = null;
    }

    public GetSubscriptionsUnmarshaller(Gson gson) {
        this.gson = gson;
    }

    public CoralException UnmarshalException(String json) throws NativeException {
        String message = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing __type makes getString throw JSONException, which is rethrown as
            // NativeException; a missing message leaves it as the empty string.
            String type = jsonObject.getString("__type");
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            // Suffix matching accepts namespaced names, so "svc#InvalidRequest" maps to
            // InvalidRequest. Unmatched types fall through to CoralUnknownException, which keeps
            // the type and the full JSON.
            if (type.endsWith("InvalidRequest")) {
                return new InvalidRequest(message);
            }
            if (type.endsWith("InvalidApplicationIdentification")) {
                return new InvalidApplicationIdentification(message);
            }
            if (type.endsWith("DependencyException")) {
                return new DependencyException(message);
            }
            return new CoralUnknownException(type, json);
        } catch (JSONException e) {
            throw new NativeException(e);
        }
    }

    public ClientOutput UnmarshalOutput(String json) throws NativeException {
        try {
            // Shares its response type with GetNotificationSubscriptions, which is why the client
            // casts getSubscriptions results to GetNotificationSubscriptionsResponse.
            return (GetNotificationSubscriptionsResponse) this.gson.fromJson(json, GetNotificationSubscriptionsResponse.class);
        } catch (Exception e) {
            throw new NativeException(e);
        }
    }
}
