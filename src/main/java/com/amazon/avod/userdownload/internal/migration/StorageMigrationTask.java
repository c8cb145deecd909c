package com.amazon.avod.userdownload.internal.migration;

/**
 * the caller interface for migration task
 */
public interface StorageMigrationTask {
    /**
     * deregister event listener when no need to listen to the event
     * @param eventListener
     */
    void deregisterEventListner(StorageMigrationTaskEventListener eventListener);

}
