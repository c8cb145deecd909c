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
import com.google.gson.DefaultDateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.TypeAdapters;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MobilePushFrontendExternalServiceClientImp extends ClientBase implements MobilePushFrontendExternalService {
    private final Gson gson;

    /**
     * Builds the Gson by hand from a fresh builder's settings, assembling the adapter factory list
     * itself. The list capacity covers both factory lists plus the three date factories that may
     * be appended, so it never has to grow.
     */
    public MobilePushFrontendExternalServiceClientImp() {
        GsonBuilder builder = new GsonBuilder();
        List<TypeAdapterFactory> factories = builder.factories;
        List<TypeAdapterFactory> hierarchyFactories = builder.hierarchyFactories;
        // Reversed factories, then reversed hierarchy factories, then date adapters if both styles are set
        List<TypeAdapterFactory> arrayList = new ArrayList<>(factories.size() + hierarchyFactories.size() + 3);
        // Gson uses the first factory in the list that handles a type. Reversing the list lets the
        // most recently registered factory win.
        arrayList.addAll(factories);
        Collections.reverse(arrayList);
        List<TypeAdapterFactory> reversed = new ArrayList<>(hierarchyFactories);
        Collections.reverse(reversed);
        // Hierarchy factories go after the exact-type factories, so an adapter registered for one
        // exact class overrides one registered for a whole class hierarchy.
        arrayList.addAll(reversed);
        int dateStyle = builder.dateStyle;
        int timeStyle = builder.timeStyle;
        // Adapters for java.util.Date and its two java.sql subclasses are appended only when
        // neither style equals 2. They share the same style pair, so all three types format dates
        // the same way.
        if (!(dateStyle == 2 || timeStyle == 2)) {
            TypeAdapter dateTypeAdapter = new DefaultDateTypeAdapter(Date.class, dateStyle, timeStyle);
            TypeAdapter dateTypeAdapter2 = new DefaultDateTypeAdapter(Timestamp.class, dateStyle, timeStyle);
            TypeAdapter dateTypeAdapter3 = new DefaultDateTypeAdapter(java.sql.Date.class, dateStyle, timeStyle);
            TypeAdapter typeAdapter = TypeAdapters.CLASS;
            arrayList.add(TypeAdapters.newFactory(Date.class, dateTypeAdapter));
            arrayList.add(TypeAdapters.newFactory(Timestamp.class, dateTypeAdapter2));
            arrayList.add(TypeAdapters.newFactory(java.sql.Date.class, dateTypeAdapter3));
        }
        // This one Gson instance is shared by every marshaller and unmarshaller the client
        // creates. Any change here alters every request body and every parsed response.
        this.gson = new Gson(builder.excluder, builder.fieldNamingPolicy, builder.instanceCreators, false, false, false, builder.escapeHtmlChars, false, false, false, builder.longSerializationPolicy, null, builder.dateStyle, builder.timeStyle, builder.factories, builder.hierarchyFactories, arrayList);
    }

    /**
     * Each call builds a new marshaller and unmarshaller around the shared Gson. A null handler
     * selects the blocking path. The cast holds because this unmarshaller produces only this
     * response type.
     */
    public GetNotificationSubscriptionsResponse getNotificationSubscriptions(GetNotificationSubscriptionsRequest getNotificationSubscriptionsRequest) throws NativeException, CoralException {
        return (GetNotificationSubscriptionsResponse) invoke(getNotificationSubscriptionsRequest, new GetNotificationSubscriptionsRequestMarshaller(this.gson), new GetNotificationSubscriptionsUnmarshaller(this.gson), null);
    }

    /**
     * Returns without a result. The outcome, including service errors, is delivered to
     * resultHandler.
     */
    public void getNotificationSubscriptionsAsync(GetNotificationSubscriptionsRequest getNotificationSubscriptionsRequest, ResultHandler resultHandler) {
        invokeAsync(getNotificationSubscriptionsRequest, new GetNotificationSubscriptionsRequestMarshaller(this.gson), new GetNotificationSubscriptionsUnmarshaller(this.gson), resultHandler);
    }

    public GetNotificationSubscriptionsResponse getSubscriptions(GetSubscriptionsRequest getSubscriptionsRequest) throws NativeException, CoralException {
        // The cast target matches what GetSubscriptionsUnmarshaller produces, not a
        // GetSubscriptions-specific type.
        return (GetNotificationSubscriptionsResponse) invoke(getSubscriptionsRequest, new GetSubscriptionsRequestMarshaller(this.gson), new GetSubscriptionsUnmarshaller(this.gson), null);
    }

    public void getSubscriptionsAsync(GetSubscriptionsRequest getSubscriptionsRequest, ResultHandler resultHandler) {
        invokeAsync(getSubscriptionsRequest, new GetSubscriptionsRequestMarshaller(this.gson), new GetSubscriptionsUnmarshaller(this.gson), resultHandler);
    }

    public MShopToggleMarketplaceNotificationsResponse mShopToggleMarketplaceNotifications(MShopToggleMarketplaceNotificationsRequest mShopToggleMarketplaceNotificationsRequest) throws NativeException, CoralException {
        return (MShopToggleMarketplaceNotificationsResponse) invoke(mShopToggleMarketplaceNotificationsRequest, new MShopToggleMarketplaceNotificationsRequestMarshaller(this.gson), new MShopToggleMarketplaceNotificationsUnmarshaller(this.gson), null);
    }

    public void mShopToggleMarketplaceNotificationsAsync(MShopToggleMarketplaceNotificationsRequest mShopToggleMarketplaceNotificationsRequest, ResultHandler resultHandler) {
        invokeAsync(mShopToggleMarketplaceNotificationsRequest, new MShopToggleMarketplaceNotificationsRequestMarshaller(this.gson), new MShopToggleMarketplaceNotificationsUnmarshaller(this.gson), resultHandler);
    }

    public void reportEvent(ReportEventRequest reportEventRequest) throws NativeException, CoralException {
        invoke(reportEventRequest, new ReportEventRequestMarshaller(this.gson), new ReportEventUnmarshaller(this.gson), null);
    }

    public void reportEventAsync(ReportEventRequest reportEventRequest, ResultHandler resultHandler) {
        invokeAsync(reportEventRequest, new ReportEventRequestMarshaller(this.gson), new ReportEventUnmarshaller(this.gson), resultHandler);
    }

    public void setNotificationSubscriptions(SetNotificationSubscriptionsRequest setNotificationSubscriptionsRequest) throws NativeException, CoralException {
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
     * The caller's Gson is used unchanged for every marshaller and unmarshaller. If it is null,
     * the first marshalled request with a body throws NullPointerException.
     */
    public MobilePushFrontendExternalServiceClientImp(Gson gson) {
        this.gson = gson;
    }
}
