package com.amazon.avod.media.events;

/** A listener that enables a client to respond to a newly available MediaEvent. */
public interface MediaEventQueueListener {
    /**
     * This method will be called on a background thread and should return immediately.
     *
     * @param mediaEvent   an event that is ready for consumption
     */
    void newEvent(MediaEventQueue.PersistentMediaEvent mediaEvent);
}
