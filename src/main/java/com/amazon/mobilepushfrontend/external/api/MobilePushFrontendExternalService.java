/*
 * Declares the client contract for six remote operations on push-notification subscriptions and
 * events, each offered twice. The blocking form returns the decoded response or throws
 * NativeException or CoralException. The Async form takes a ResultHandler, returns nothing and
 * declares no checked exception. The two get operations share GetNotificationSubscriptionsResponse
 * as their result type, the toggle operation has its own response type, and the report and set
 * operations return nothing.
 */
package com.amazon.mobilepushfrontend.external.api;

import com.amazon.CoralAndroidClient.ClientBase.ResultHandler;
import com.amazon.CoralAndroidClient.Exception.CoralException;
import com.amazon.CoralAndroidClient.Exception.NativeException;
import com.amazon.mobilepushfrontend.GetNotificationSubscriptionsRequest;
import com.amazon.mobilepushfrontend.GetNotificationSubscriptionsResponse;
import com.amazon.mobilepushfrontend.GetSubscriptionsRequest;
import com.amazon.mobilepushfrontend.MShopToggleMarketplaceNotificationsRequest;
import com.amazon.mobilepushfrontend.MShopToggleMarketplaceNotificationsResponse;
import com.amazon.mobilepushfrontend.ReportEventRequest;
import com.amazon.mobilepushfrontend.SetNotificationSubscriptionsRequest;
import com.amazon.mobilepushfrontend.SetSubscriptionsRequest;

public interface MobilePushFrontendExternalService {
    GetNotificationSubscriptionsResponse getNotificationSubscriptions(GetNotificationSubscriptionsRequest getNotificationSubscriptionsRequest) throws NativeException, CoralException;

    void getNotificationSubscriptionsAsync(GetNotificationSubscriptionsRequest getNotificationSubscriptionsRequest, ResultHandler resultHandler);

    /**
     * Takes its own request type but answers with the same response type as
     * getNotificationSubscriptions.
     */
    GetNotificationSubscriptionsResponse getSubscriptions(GetSubscriptionsRequest getSubscriptionsRequest) throws NativeException, CoralException;

    void getSubscriptionsAsync(GetSubscriptionsRequest getSubscriptionsRequest, ResultHandler resultHandler);

    MShopToggleMarketplaceNotificationsResponse mShopToggleMarketplaceNotifications(MShopToggleMarketplaceNotificationsRequest mShopToggleMarketplaceNotificationsRequest) throws NativeException, CoralException;

    void mShopToggleMarketplaceNotificationsAsync(MShopToggleMarketplaceNotificationsRequest mShopToggleMarketplaceNotificationsRequest, ResultHandler resultHandler);

    /**
     * Void like the two set operations, so a caller learns of success only by the absence of an
     * exception.
     */
    void reportEvent(ReportEventRequest reportEventRequest) throws NativeException, CoralException;

    /**
     * The async forms return nothing, so their outcome reaches the caller only through the
     * ResultHandler.
     */
    void reportEventAsync(ReportEventRequest reportEventRequest, ResultHandler resultHandler);

    void setNotificationSubscriptions(SetNotificationSubscriptionsRequest setNotificationSubscriptionsRequest) throws NativeException, CoralException;

    void setNotificationSubscriptionsAsync(SetNotificationSubscriptionsRequest setNotificationSubscriptionsRequest, ResultHandler resultHandler);

    void setSubscriptions(SetSubscriptionsRequest setSubscriptionsRequest) throws NativeException, CoralException;

    void setSubscriptionsAsync(SetSubscriptionsRequest setSubscriptionsRequest, ResultHandler resultHandler);
}
