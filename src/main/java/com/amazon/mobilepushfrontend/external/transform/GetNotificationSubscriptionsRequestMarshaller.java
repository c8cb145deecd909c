/*
 * Turns a GetNotificationSubscriptionsRequest into a ClientRequest that carries the fully
 * qualified operation name and the request serialized to JSON by the injected Gson.
 */
package com.amazon.mobilepushfrontend.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientRequest;
import com.amazon.CoralAndroidClient.ClientBase.Marshaller;
import com.amazon.mobilepushfrontend.GetNotificationSubscriptionsRequest;
import com.google.gson.Gson;

public class GetNotificationSubscriptionsRequestMarshaller implements Marshaller<GetNotificationSubscriptionsRequest> {
    private final Gson gson;

    /**
     * Private, so outside code must supply a Gson.
     */
    private GetNotificationSubscriptionsRequestMarshaller() {
        this.gson = null;
    }

    public GetNotificationSubscriptionsRequestMarshaller(Gson gson) {
        this.gson = gson;
    }

    public ClientRequest marshal(GetNotificationSubscriptionsRequest getNotificationSubscriptionsRequest) {
        // A null request is sent with a null body rather than Gson's JSON text null.
        return new ClientRequest("com.amazon.mobilepushfrontendexternal.MobilePushFrontendExternalService.GetNotificationSubscriptions", getNotificationSubscriptionsRequest != null ? this.gson.toJson(getNotificationSubscriptionsRequest) : null);
    }
}
