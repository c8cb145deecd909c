/*
 * Hooks the media event dispatcher calls at start-up and for each new batch.
 */
package com.amazon.avod.media.events;

/**
 * Told when the media event dispatcher starts and each time it creates a new batch.
 */
public interface BatchDispatcher {

    void initialize();

    void onNewBatchCreated();
}
