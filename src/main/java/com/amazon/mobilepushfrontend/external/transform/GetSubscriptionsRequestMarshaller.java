/*
 * Encodes a GetSubscriptionsRequest as JSON with the injected Gson and wraps it in a ClientRequest
 * addressed to the GetSubscriptions operation.
 */
package com.amazon.mobilepushfrontend.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientRequest;
import com.amazon.CoralAndroidClient.ClientBase.Marshaller;
import com.amazon.mobilepushfrontend.GetSubscriptionsRequest;
import com.google.gson.Gson;

public class GetSubscriptionsRequestMarshaller implements Marshaller<GetSubscriptionsRequest> {
    private final Gson gson;

    private GetSubscriptionsRequestMarshaller() {
        this.gson = null;
    }

    public GetSubscriptionsRequestMarshaller(Gson gson) {
        this.gson = gson;
    }

    public ClientRequest marshal(GetSubscriptionsRequest getSubscriptionsRequest) {
        // A null request yields a null body instead of Gson's JSON text null.
        return new ClientRequest("com.amazon.mobilepushfrontendexternal.MobilePushFrontendExternalService.GetSubscriptions", getSubscriptionsRequest != null ? this.gson.toJson(getSubscriptionsRequest) : null);
    }
}
