/*
 * Serializes a SetNotificationSubscriptionsRequest to JSON with the injected Gson and wraps it in
 * a ClientRequest addressed to the SetNotificationSubscriptions operation of the external push
 * front-end service.
 */
package com.amazon.mobilepushfrontend.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientRequest;
import com.amazon.CoralAndroidClient.ClientBase.Marshaller;
import com.amazon.mobilepushfrontend.SetNotificationSubscriptionsRequest;
import com.google.gson.Gson;

public class SetNotificationSubscriptionsRequestMarshaller implements Marshaller<SetNotificationSubscriptionsRequest> {
    public ClientRequest marshal(SetNotificationSubscriptionsRequest input) {
        String serialized = null;

        // A null input is not serialized. The request is still built, with a null body, so Gson is
        // only used when an input is given.
        if (input != null) {
            serialized = gson.toJson(input);
        }

        return new ClientRequest("com.amazon.mobilepushfrontendexternal.MobilePushFrontendExternalService.SetNotificationSubscriptions", serialized);
    }

    private final Gson gson;

    private SetNotificationSubscriptionsRequestMarshaller() {
        gson =  null;
    }

    public SetNotificationSubscriptionsRequestMarshaller(Gson gson) {
        this.gson = gson;
    }
}
