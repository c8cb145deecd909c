/*
 * Serializes a MShopToggleMarketplaceNotificationsRequest with the injected Gson into a
 * ClientRequest addressed to the MShopToggleMarketplaceNotifications operation by its fully
 * qualified name.
 */
package com.amazon.mobilepushfrontend.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientRequest;
import com.amazon.CoralAndroidClient.ClientBase.Marshaller;
import com.amazon.mobilepushfrontend.MShopToggleMarketplaceNotificationsRequest;
import com.google.gson.Gson;

public class MShopToggleMarketplaceNotificationsRequestMarshaller implements Marshaller<MShopToggleMarketplaceNotificationsRequest> {
    private final Gson gson;

    /**
     * Private; instances need a Gson from the caller.
     */
    private MShopToggleMarketplaceNotificationsRequestMarshaller() {
        this.gson = null;
    }

    public MShopToggleMarketplaceNotificationsRequestMarshaller(Gson gson) {
        this.gson = gson;
    }

    public ClientRequest marshal(MShopToggleMarketplaceNotificationsRequest mShopToggleMarketplaceNotificationsRequest) {
        // The conditional keeps a null request as a null body instead of Gson's text null.
        return new ClientRequest("com.amazon.mobilepushfrontendexternal.MobilePushFrontendExternalService.MShopToggleMarketplaceNotifications", mShopToggleMarketplaceNotificationsRequest != null ? this.gson.toJson(mShopToggleMarketplaceNotificationsRequest) : null);
    }
}
