/*
 * Lifecycle contract: reporting runs between a call to initialize and a call to terminate.
 */
package com.amazon.avod.media.events;

/**
 * Something that reports media events while it is between {@link #initialize()} and
 * {@link #terminate()}.
 */
public interface MediaEventReporter {

    void initialize();

    void terminate();
}
