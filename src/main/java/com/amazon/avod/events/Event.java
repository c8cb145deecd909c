package com.amazon.avod.events;

/**
 * The representation of an Event datum.
 */
public interface Event extends EventData {

    /**
     * Redeclared from EventData; DBEventTransformer writes this value to the RetryCount column.
     */
    @Override
    int getRetryCount();

    /**
     * Queues an {@link Event} for submission to the remote logging servers.
     *
     * @param persistence The {@link EventPersistance} to use within the process.
     * @return True if the Event was successfully queued, false otherwise.
     */
    boolean queue(final EventPersistance persistence);

}
