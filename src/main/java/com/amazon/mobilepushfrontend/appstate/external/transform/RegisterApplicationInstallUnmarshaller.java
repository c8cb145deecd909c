/*
 * Turns the service's JSON replies to RegisterApplicationInstall into either a response object or
 * an exception object, using org.json for parsing. Both methods catch JSONException and rethrow it
 * wrapped in NativeException. As a result, text that is not valid JSON, or that lacks a key read
 * with getString, reaches the caller as NativeException instead of a result.
 */
package com.amazon.mobilepushfrontend.appstate.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Unmarshaller;
import com.amazon.CoralAndroidClient.Exception.CoralException;
import com.amazon.CoralAndroidClient.Exception.CoralUnknownException;
import com.amazon.CoralAndroidClient.Exception.NativeException;
import com.amazon.KiangService.RegisterApplicationInstallResponse;
import com.amazon.mobilepushfrontend.DependencyException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterApplicationInstallUnmarshaller implements Unmarshaller {
    @Override
    public ClientOutput UnmarshalOutput(final String arg) throws NativeException {
        try {
            JSONObject json = new JSONObject(arg);
            RegisterApplicationInstallResponse output = new RegisterApplicationInstallResponse();
            if (json.has("applicationInstallId")) {
                String _applicationInstallId = json.getString("applicationInstallId");
                output.applicationInstallId = _applicationInstallId;

            }
            return output;
        } catch (JSONException e) {
            throw new NativeException(e);
        }
    }

    @Override
    public CoralException UnmarshalException(final String arg) throws NativeException {
        try {
            JSONObject json = new JSONObject(arg);
            String type = json.getString("__type");
            String message = "";
            if (json.has("message")) {
                message = json.getString("message");
            }
            // The match is by suffix, so any type string ending in "DependencyException", with or
            // without a namespace prefix, becomes a DependencyException carrying the message.
            if (type.endsWith("DependencyException")) {
                return new DependencyException(message);
            }
            // Every other type is reported as CoralUnknownException, which gets the type and the
            // whole raw reply text rather than only the message.
            return new CoralUnknownException(type, arg);
        } catch (JSONException e) {
            throw new NativeException(e);
        }
    }
}
