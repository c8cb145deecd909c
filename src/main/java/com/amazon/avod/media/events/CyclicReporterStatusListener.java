/*
 * Listens for changes in the master cyclic reporter's state and asks the dispatcher to set its
 * periodic dispatch trigger only when that state becomes active. A change to inactive does nothing
 * here.
 */
package com.amazon.avod.media.events;

import java.util.Objects;

public final class CyclicReporterStatusListener
        implements AloysiusCyclicEventMasterController.AloysiusCyclicEventMasterListener {
    private final MediaEventDispatcher dispatcher;

    public CyclicReporterStatusListener(final MediaEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void masterCyclicReporterStatusChanged(final boolean active) {
        final MediaEventDispatcher dispatcher = this.dispatcher;
        Objects.requireNonNull(dispatcher);
        if (active) {
            dispatcher.setPeriodicDispatchTrigger();
        }
    }
}
