/*
 * Does no queue work on the calling thread. It only submits a DispatchAllEventsTask to the
 * dispatcher's mExecutor, where the locking and database access take place.
 */
package com.amazon.avod.media.events;

public final class ExecutorDispatchTask implements Runnable {
    private final MediaEventDispatcher dispatcher;

    public ExecutorDispatchTask(final MediaEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        final MediaEventDispatcher dispatcher = this.dispatcher;
        // Hand the dispatch over to the dispatcher's executor
        dispatcher.mExecutor.execute(new DispatchAllEventsTask(dispatcher));
    }
}
