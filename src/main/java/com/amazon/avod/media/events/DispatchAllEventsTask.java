/*
 * Flushes the whole queue in one dispatch while holding the dispatcher's mQueueOperationsLock,
 * which is released in finally even if the dispatch throws.
 */
package com.amazon.avod.media.events;

import java.util.List;

public final class DispatchAllEventsTask implements Runnable {
    private final MediaEventDispatcher dispatcher;

    public DispatchAllEventsTask(final MediaEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        final MediaEventDispatcher dispatcher = this.dispatcher;
        dispatcher.validateDBOperationsRunOnThreadPool();
        dispatcher.mQueueOperationsLock.lock();
        try {
            final MediaEventQueue mediaEventQueue = dispatcher.mMediaEventQueue;
            // Calling peek with the current size asks for every queued event; an empty queue leads
            // to no dispatch at all.
            final List<MediaEventQueue.PersistentMediaEvent> events = mediaEventQueue.peek(mediaEventQueue.size());
            if (!events.isEmpty()) {
                // Dispatch every queued event under the appInstanceId of the first one.
                dispatcher.serializeEventsAndDispatch(events.get(0).getAppInstanceId(), events);
            }
        } finally {
            dispatcher.mQueueOperationsLock.unlock();
        }
    }
}
