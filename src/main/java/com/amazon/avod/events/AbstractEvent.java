package com.amazon.avod.events;

import com.amazon.avod.events.data.ForwardingEventData;
import com.google.common.base.Preconditions;

/**
 * This is a base class for event definitions that delegates queueing to its {@link EventPolicy}.
 */
public abstract class AbstractEvent extends ForwardingEventData implements Event {
    public final EventPolicy mEventPolicy;

    /**
     * The default constructor.
     *
     * @param eventData Definition of the basic data contained in all events.
     * @param policy The {@link EventPolicy} to use when determining persistence and queuing policies.
     */
    public AbstractEvent(final EventData eventData, final EventPolicy policy) {
        super(eventData);
        // A null policy fails here at construction rather than later inside queue.
        this.mEventPolicy = Preconditions.checkNotNull(policy, "eventPolicy");
    }

    public long getAgeMillis() {
        return System.currentTimeMillis() - getTimestampMillis();
    }

    @Override
    public boolean queue(final EventPersistance persistence) {
        // Persistence is delegated entirely to the policy; the result is whatever it reports, true
        // meaning queued.
        return mEventPolicy.persistEvent(this, persistence);
    }

    /**
     * Processes the stored event. An event without a processing step of its own is skipped and
     * stays stored.
     */
    public EventResponse process(final EventPersistance persistence) {
        return EventResponse.SKIPPED_RESPONSE;
    }

}
