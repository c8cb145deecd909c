/*
 * Implements the push-notification client by pairing each operation with its marshaller and
 * unmarshaller and handing the call to the ClientBase invoke or invokeAsync methods. A single
 * Gson, fixed at construction, is passed to every marshaller and unmarshaller, so request encoding
 * and response decoding follow the same Gson settings. New marshaller and unmarshaller objects are
 * made on each call, and the Gson is the only thing calls share. Blocking methods pass null where
 * the async methods pass the caller's ResultHandler, and cast the value invoke returns to the
 * operation's response type.
 */
package com.amazon.mobilepushfrontend.external.api;

import com.amazon.CoralAndroidClient.ClientBase.ClientBase;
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
import com.amazon.mobilepushfrontend.external.transform.GetNotificationSubscriptionsRequestMarshaller;
import com.amazon.mobilepushfrontend.external.transform.GetNotificationSubscriptionsUnmarshaller;
import com.amazon.mobilepushfrontend.external.transform.GetSubscriptionsRequestMarshaller;
import com.amazon.mobilepushfrontend.external.transform.GetSubscriptionsUnmarshaller;
import com.amazon.mobilepushfrontend.external.transform.MShopToggleMarketplaceNotificationsRequestMarshaller;
import com.amazon.mobilepushfrontend.external.transform.MShopToggleMarketplaceNotificationsUnmarshaller;
import com.amazon.mobilepushfrontend.external.transform.ReportEventRequestMarshaller;
import com.amazon.mobilepushfrontend.external.transform.ReportEventUnmarshaller;
import com.amazon.mobilepushfrontend.external.transform.SetNotificationSubscriptionsRequestMarshaller;
import com.amazon.mobilepushfrontend.external.transform.SetNotificationSubscriptionsUnmarshaller;
import com.amazon.mobilepushfrontend.external.transform.SetSubscriptionsRequestMarshaller;
import com.amazon.mobilepushfrontend.external.transform.SetSubscriptionsUnmarshaller;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class MobilePushFrontendExternalServiceClientImp extends ClientBase implements MobilePushFrontendExternalService {
    /**
     * Shared by all marshallers and unmarshallers this client creates; final, so the serialization
     * settings cannot change after construction.
     */
    private final Gson gson;

    /**
     * Uses a Gson with the default settings of a fresh GsonBuilder.
     */
    public MobilePushFrontendExternalServiceClientImp() {
        this.gson = new GsonBuilder().create();
    }

    public GetNotificationSubscriptionsResponse getNotificationSubscriptions(GetNotificationSubscriptionsRequest getNotificationSubscriptionsRequest) throws NativeException, CoralException {
        // The cast must match the type GetNotificationSubscriptionsUnmarshaller builds in
        // UnmarshalOutput; a new operation added here needs the same pairing of marshaller,
        // unmarshaller and cast.
        return (GetNotificationSubscriptionsResponse) invoke(getNotificationSubscriptionsRequest, new GetNotificationSubscriptionsRequestMarshaller(this.gson), new GetNotificationSubscriptionsUnmarshaller(this.gson), null);
    }

    public void getNotificationSubscriptionsAsync(GetNotificationSubscriptionsRequest getNotificationSubscriptionsRequest, ResultHandler resultHandler) {
        // Uses the same marshaller and unmarshaller pair as the blocking form, so both forms send
        // and decode identical JSON; only the handler argument differs.
        invokeAsync(getNotificationSubscriptionsRequest, new GetNotificationSubscriptionsRequestMarshaller(this.gson), new GetNotificationSubscriptionsUnmarshaller(this.gson), resultHandler);
    }

    public GetNotificationSubscriptionsResponse getSubscriptions(GetSubscriptionsRequest getSubscriptionsRequest) throws NativeException, CoralException {
        // Casts to GetNotificationSubscriptionsResponse because GetSubscriptionsUnmarshaller
        // decodes into that type rather than into a response class of its own.
        return (GetNotificationSubscriptionsResponse) invoke(getSubscriptionsRequest, new GetSubscriptionsRequestMarshaller(this.gson), new GetSubscriptionsUnmarshaller(this.gson), null);
    }

    public void getSubscriptionsAsync(GetSubscriptionsRequest getSubscriptionsRequest, ResultHandler resultHandler) {
        invokeAsync(getSubscriptionsRequest, new GetSubscriptionsRequestMarshaller(this.gson), new GetSubscriptionsUnmarshaller(this.gson), resultHandler);
    }

    public MShopToggleMarketplaceNotificationsResponse mShopToggleMarketplaceNotifications(MShopToggleMarketplaceNotificationsRequest mShopToggleMarketplaceNotificationsRequest) throws NativeException, CoralException {
        // Its unmarshaller maps InternalErrorException in addition to InvalidRequest,
        // InvalidApplicationIdentification and DependencyException, which the two get
        // unmarshallers do not.
        return (MShopToggleMarketplaceNotificationsResponse) invoke(mShopToggleMarketplaceNotificationsRequest, new MShopToggleMarketplaceNotificationsRequestMarshaller(this.gson), new MShopToggleMarketplaceNotificationsUnmarshaller(this.gson), null);
    }

    public void mShopToggleMarketplaceNotificationsAsync(MShopToggleMarketplaceNotificationsRequest mShopToggleMarketplaceNotificationsRequest, ResultHandler resultHandler) {
        invokeAsync(mShopToggleMarketplaceNotificationsRequest, new MShopToggleMarketplaceNotificationsRequestMarshaller(this.gson), new MShopToggleMarketplaceNotificationsUnmarshaller(this.gson), resultHandler);
    }

    public void reportEvent(ReportEventRequest reportEventRequest) throws NativeException, CoralException {
        // Whatever invoke returns is dropped because the operation declares no result.
        invoke(reportEventRequest, new ReportEventRequestMarshaller(this.gson), new ReportEventUnmarshaller(this.gson), null);
    }

    public void reportEventAsync(ReportEventRequest reportEventRequest, ResultHandler resultHandler) {
        // ReportEventRequestMarshaller is built with the same Gson here; unlike the other
        // marshallers it has no no-argument constructor, and it adds the event's class name to the
        // JSON.
        invokeAsync(reportEventRequest, new ReportEventRequestMarshaller(this.gson), new ReportEventUnmarshaller(this.gson), resultHandler);
    }

    public void setNotificationSubscriptions(SetNotificationSubscriptionsRequest setNotificationSubscriptionsRequest) throws NativeException, CoralException {
        // Like reportEvent, any value invoke returns is dropped.
        invoke(setNotificationSubscriptionsRequest, new SetNotificationSubscriptionsRequestMarshaller(this.gson), new SetNotificationSubscriptionsUnmarshaller(this.gson), null);
    }

    public void setNotificationSubscriptionsAsync(SetNotificationSubscriptionsRequest setNotificationSubscriptionsRequest, ResultHandler resultHandler) {
        invokeAsync(setNotificationSubscriptionsRequest, new SetNotificationSubscriptionsRequestMarshaller(this.gson), new SetNotificationSubscriptionsUnmarshaller(this.gson), resultHandler);
    }

    public void setSubscriptions(SetSubscriptionsRequest setSubscriptionsRequest) throws NativeException, CoralException {
        invoke(setSubscriptionsRequest, new SetSubscriptionsRequestMarshaller(this.gson), new SetSubscriptionsUnmarshaller(this.gson), null);
    }

    public void setSubscriptionsAsync(SetSubscriptionsRequest setSubscriptionsRequest, ResultHandler resultHandler) {
        invokeAsync(setSubscriptionsRequest, new SetSubscriptionsRequestMarshaller(this.gson), new SetSubscriptionsUnmarshaller(this.gson), resultHandler);
    }

    /**
     * Lets the caller supply a Gson with custom settings, such as registered type adapters, which
     * then applies to every request and response of this client. No null check is made here;
     * ReportEventRequestMarshaller rejects a null Gson with requireNonNull when it marshals.
     */
    public MobilePushFrontendExternalServiceClientImp(Gson gson) {
        this.gson = gson;
    }
}
