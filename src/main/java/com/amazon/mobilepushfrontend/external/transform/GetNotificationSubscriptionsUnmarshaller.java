/*
 * Decodes replies for the GetNotificationSubscriptions call. UnmarshalOutput turns a success body
 * into a GetNotificationSubscriptionsResponse with the injected Gson, and UnmarshalException turns
 * an error body into a typed CoralException. Both turn parse failures into NativeException.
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

public class GetNotificationSubscriptionsUnmarshaller implements Unmarshaller {
    private final Gson gson;

    private GetNotificationSubscriptionsUnmarshaller() {
        this.gson = null;
    }

    public GetNotificationSubscriptionsUnmarshaller(Gson gson) {
        this.gson = gson;
    }

    public CoralException UnmarshalException(String json) throws NativeException {
        String message = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getString throws JSONException when __type is absent, and the catch below turns that
            // into a NativeException; message, by contrast, is optional and stays empty.
            String type = jsonObject.getString("__type");
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            // Matched by suffix, so a namespaced name works:
            // {"__type":"ns#DependencyException","message":"down"} yields
            // DependencyException("down"). Any other type becomes a CoralUnknownException holding
            // the type and the raw JSON.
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
            return (GetNotificationSubscriptionsResponse) this.gson.fromJson(json, GetNotificationSubscriptionsResponse.class);
        } catch (Exception e) {
            throw new NativeException(e);
        }
    }
}
