/*
 * Serializes a SetSubscriptionsRequest with the injected Gson into the body of a ClientRequest
 * that targets the SetSubscriptions operation.
 */
package com.amazon.mobilepushfrontend.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientRequest;
import com.amazon.CoralAndroidClient.ClientBase.Marshaller;
import com.amazon.mobilepushfrontend.SetSubscriptionsRequest;
import com.google.gson.Gson;

public class SetSubscriptionsRequestMarshaller implements Marshaller<SetSubscriptionsRequest> {
    public ClientRequest marshal(SetSubscriptionsRequest input) {
        String serialized = null;

        // With a null input the body stays null, but a request for the operation is still
        // returned. A non-null input needs a non-null Gson.
        if (input != null) {
            serialized = gson.toJson(input);
        }

        return new ClientRequest("com.amazon.mobilepushfrontendexternal.MobilePushFrontendExternalService.SetSubscriptions", serialized);
    }

    private final Gson gson;

    private SetSubscriptionsRequestMarshaller() {
        gson =  null;
    }

    public SetSubscriptionsRequestMarshaller(Gson gson) {
        this.gson = gson;
    }
}
