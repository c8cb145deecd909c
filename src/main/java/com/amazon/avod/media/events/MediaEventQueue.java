/*
 * Contract for the stored queue of media events. Events go in through add, are read back as
 * PersistentMediaEvent records keyed by app instance id and sequence number, and leave the queue
 * through takeMostRecentEventsToLimit, remove or clear, while peek reads them without removing
 * them. setEventConfig supplies per-type settings, and a listener can be registered on the queue.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.media.events.clientapi.EventConfig;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.events.model.MediaEvent.MediaEventType;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A persistent queue of media events waiting to be sent in batches.
 */
public interface MediaEventQueue {

    /**
     * A media event as stored in the queue, with its app instance id and sequence number.
     */
    interface PersistentMediaEvent {
        String getAppInstanceId();

        MediaEventType getEventType();

        String getPayload();

        long getSequence();
    }

    /**
     * Loads the stored events whose app instance id is known.
     */
    List<PersistentMediaEvent> bootstrap();

    void add(@Nonnull MediaEvent mediaEvent);

    /**
     * @return the number of events removed
     */
    int clear();

    String getAppInstanceId();

    void setAppInstanceId(@Nonnull String appInstanceId);

    /**
     * @return up to {@code count} of the oldest events, left in the queue
     */
    List<PersistentMediaEvent> peek(long count);

    /**
     * @return up to {@code limit} of the oldest events, removed from the queue
     */
    List<PersistentMediaEvent> takeMostRecentEventsToLimit(long limit);

    void registerMediaEventQueueListener(@Nonnull MediaEventQueueListener mediaEventQueueListener);

    /**
     * The sequence numbers are those from getSequence, taken within the given app instance id.
     */
    void remove(@Nonnull String appInstanceId, @Nonnull List<Long> sequenceIds);

    void setEventConfig(@Nonnull Map<MediaEventType, EventConfig> eventConfig);

    long size();

    /**
     * Unlike size, this also counts events stored with no app instance id.
     */
    long sizeIncludingNullAppInstanceId();
}
