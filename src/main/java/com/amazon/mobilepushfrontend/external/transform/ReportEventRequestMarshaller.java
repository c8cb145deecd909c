/*
 * Builds the ReportEvent request in three steps. It serializes the request into a Gson tree,
 * stamps the nested event object with a __type field naming the event's concrete class, and sends
 * the edited tree as JSON text. Editing the tree rather than a string lets the type field be
 * inserted without reparsing.
 */
package com.amazon.mobilepushfrontend.external.transform;

import com.amazon.CoralAndroidClient.ClientBase.ClientRequest;
import com.amazon.CoralAndroidClient.ClientBase.Marshaller;
import com.amazon.mobilepushfrontend.ReportEventRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.bind.JsonTreeWriter;

import java.util.Objects;

public class ReportEventRequestMarshaller implements Marshaller<ReportEventRequest> {
    private static final String CORAL_ASSEMBLY_TYPE_KEY = "__type";
    private static final String EVENT_KEY = "event";
    private static final String PUSH_NOTIFICATION_EVENT_ASSEMBLY_TYPE_PREFIX = "com.amazon.mobilepushfrontend#";
    private final Gson gson;

    public ReportEventRequestMarshaller(Gson gson) {
        this.gson = gson;
    }

    public ClientRequest marshal(ReportEventRequest reportEventRequest) {
        JsonElement jsonElement;
        Gson gson = this.gson;
        Objects.requireNonNull(gson);
        if (reportEventRequest == null) {
            jsonElement = JsonNull.INSTANCE;
        } else {
            // Serializing with the runtime class keeps fields declared on a subclass of
            // ReportEventRequest.
            Class cls = reportEventRequest.getClass();
            JsonTreeWriter jsonTreeWriter = new JsonTreeWriter();
            gson.toJson(reportEventRequest, cls, jsonTreeWriter);
            jsonElement = jsonTreeWriter.get();
        }
        // The event member must serialize to a JSON object, or the cast fails; a missing member
        // leaves eventObject null.
        JsonObject eventObject = (JsonObject) jsonElement.getAsJsonObject().get(EVENT_KEY);
        // The event is polymorphic, so its concrete type is sent along for the service
        String eventType = PUSH_NOTIFICATION_EVENT_ASSEMBLY_TYPE_PREFIX + reportEventRequest.getEvent().getClass().getSimpleName();
        if (eventObject != null) {
            // For an event whose class is named Foo, the event object gains "__type":
            // "com.amazon.mobilepushfrontend#Foo".
            eventObject.add(CORAL_ASSEMBLY_TYPE_KEY, eventType == null ? JsonNull.INSTANCE : new JsonPrimitive(eventType));
            String requestJson = jsonElement.toString();
            return new ClientRequest("com.amazon.mobilepushfrontendexternal.MobilePushFrontendExternalService.ReportEvent", requestJson);
        }
        throw new NullPointerException();
    }
}
