package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.batch.BatchedEvent;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.qos.internal.QOSEventConfig;
import com.google.common.collect.FluentIterable;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Encapsulates a QoS event that will be batched.
 */
public class QOSBatchedEvent extends QOSBaseEvent implements BatchedEvent {
    public final BatchedEventHelper mBatchedEventHelper;
    /**
     * Filled on first use, so the response settles the children that were sent and not ones
     * stored while the batch was on its way.
     */
    public List<EventData> mCachedChildEvents;

    /**
     * Built by QOSBatchedEventModelFactory with its shared batched policy, helper and config, one
     * instance per EventData payload.
     */
    public QOSBatchedEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy eventPolicy, @Nonnull BatchedEventHelper batchedEventHelper, @Nonnull final QOSEventConfig qosEventConfig) {
        super(eventData, eventPolicy, qosEventConfig);
        mBatchedEventHelper = batchedEventHelper;
    }

    /**
     * The stored QoS events not yet sent, which this batch carries.
     */
    @Override
    public List<EventData> getChildEvents(final EventPersistance persistance) {
        if (mCachedChildEvents == null) {
            mCachedChildEvents = mBatchedEventHelper.getChildEvents(persistance, this);
        }
        return mCachedChildEvents;
    }

    @Override
    public List<EventData> getUnexpiredChildEvents(final EventPersistance persistance) {
        return FluentIterable.from(getChildEvents(persistance)).filter(mBatchedEventHelper.new UnexpiredFilter()).toList();
    }

    /**
     * A batch sends its unexpired children.
     */
    @Override
    public List<EventData> getEventsToSend(final EventPersistance persistance) {
        return getUnexpiredChildEvents(persistance);
    }
}
