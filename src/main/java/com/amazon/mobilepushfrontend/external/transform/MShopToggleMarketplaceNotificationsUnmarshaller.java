/*
 * Decodes MShopToggleMarketplaceNotifications replies. UnmarshalOutput builds a
 * MShopToggleMarketplaceNotificationsResponse with Gson, and UnmarshalException reads the __type
 * and optional message fields of an error body to pick an exception class. Unlike the get
 * unmarshallers, it also recognizes InternalErrorException. Parse failures in either method become
 * NativeException.
 */
package com.amazon.mobilepushfrontend.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Unmarshaller;
import com.amazon.CoralAndroidClient.Exception.CoralException;
import com.amazon.CoralAndroidClient.Exception.CoralUnknownException;
import com.amazon.CoralAndroidClient.Exception.NativeException;
import com.amazon.mobilepushfrontend.DependencyException;
import com.amazon.mobilepushfrontend.InternalErrorException;
import com.amazon.mobilepushfrontend.InvalidApplicationIdentification;
import com.amazon.mobilepushfrontend.InvalidRequest;
import com.amazon.mobilepushfrontend.MShopToggleMarketplaceNotificationsResponse;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class MShopToggleMarketplaceNotificationsUnmarshaller implements Unmarshaller {
    private final Gson gson;

    private MShopToggleMarketplaceNotificationsUnmarshaller() {
        this.gson = null;
    }

    public MShopToggleMarketplaceNotificationsUnmarshaller(Gson gson) {
        this.gson = gson;
    }

    public CoralException UnmarshalException(String json) throws NativeException {
        String message = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            // If __type is missing, getString throws JSONException, and the catch below rethrows
            // it as NativeException.
            String type = jsonObject.getString("__type");
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            // Each check tests a suffix, so "x#InternalErrorException" yields
            // InternalErrorException(message). None of the four suffixes ends with another, so the
            // order of the checks does not change the result.
            if (type.endsWith("InvalidRequest")) {
                return new InvalidRequest(message);
            }
            if (type.endsWith("InternalErrorException")) {
                return new InternalErrorException(message);
            }
            if (type.endsWith("InvalidApplicationIdentification")) {
                return new InvalidApplicationIdentification(message);
            }
            if (type.endsWith("DependencyException")) {
                return new DependencyException(message);
            }
            // Types not listed keep both the type name and the raw JSON for the caller.
            return new CoralUnknownException(type, json);
        } catch (JSONException e) {
            throw new NativeException(e);
        }
    }

    public ClientOutput UnmarshalOutput(String json) throws NativeException {
        try {
            return (MShopToggleMarketplaceNotificationsResponse) this.gson.fromJson(json, MShopToggleMarketplaceNotificationsResponse.class);
        } catch (Exception e) {
            throw new NativeException(e);
        }
    }
}
