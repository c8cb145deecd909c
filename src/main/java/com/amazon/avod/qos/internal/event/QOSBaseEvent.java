package com.amazon.avod.qos.internal.event;

import android.net.Uri;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.insights.InsightsBatchedEventRequest;
import com.amazon.avod.qos.internal.QOSEventConfig;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base class for events in the QoSEvent hierarchy.
 */
public abstract class QOSBaseEvent extends ServiceCallV2Event<Void> {
    public final QOSEventConfig mEventConfig;

    /**
     * Event data and send policy go to ServiceCallV2Event, whose type argument here is Void.
     */
    public QOSBaseEvent(@Nonnull final EventData eventData, @Nonnull EventPolicy eventPolicy,  @Nonnull final QOSEventConfig qosEventConfig) {
        super(eventData, eventPolicy);
        mEventConfig = Preconditions.checkNotNull(qosEventConfig, "qosEventConfig");
    }

    /**
     * The QoS events this event sends: itself; a batch sends its children.
     */
    public List<EventData> getEventsToSend(final EventPersistance persistance) {
        return ImmutableList.<EventData>of(this);
    }

    /**
     * POSTs the bodies of the events it sends, as one JSON array, to the configured QoS endpoint.
     */
    @Override
    public Request<Void> createRequest(final EventPersistance persistance) throws RequestBuildException {
        final Uri endpoint = Uri.parse(mEventConfig.mEndpointUrl.getValue());
        final ATVRequestBuilder requestBuilder = ATVRequestBuilder.newBuilder();
        requestBuilder.mOverriddenEndpoint = Optional.of(endpoint.toString());
        requestBuilder.setUrlPath(endpoint.getPath());
        return InsightsBatchedEventRequest.createRequest(requestBuilder, getEventsToSend(persistance), getTokenKey());
    }
}
