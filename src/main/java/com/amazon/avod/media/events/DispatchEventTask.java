/*
 * After one event has been queued, decides whether to dispatch now, holding the dispatcher's
 * mQueueOperationsLock. An event that is force-dispatched flushes everything queued. Otherwise a
 * dispatch happens only when a batch config exists and the queue has reached the batch count, and
 * until then events stay queued for a later pass.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.media.events.clientapi.BatchConfig;
import com.amazon.avod.media.events.clientapi.EventConfig;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Preconditions;

public final class DispatchEventTask implements Runnable {
    private final MediaEventDispatcher dispatcher;
    private final MediaEventQueue.PersistentMediaEvent event;

    public DispatchEventTask(final MediaEventDispatcher dispatcher, final MediaEventQueue.PersistentMediaEvent event) {
        this.dispatcher = dispatcher;
        this.event = event;
    }

    // Dispatch if the event is force dispatched or the batch depth is reached at this point
    @Override
    public final void run() {
        final MediaEventDispatcher dispatcher = this.dispatcher;
        final MediaEventQueue.PersistentMediaEvent event = this.event;
        dispatcher.validateDBOperationsRunOnThreadPool();
        dispatcher.mQueueOperationsLock.lock();
        try {
            final long eventQueueSize = dispatcher.mMediaEventQueue.size();
            final BatchConfig batchConfig = dispatcher.mBatchConfig;
            // The batch count is the smaller of the batch depth and mMaxEventsToSerializePerCall:
            // a depth of 20 with a per-call cap of 50 gives 20, and with no batch config the count
            // is just the cap.
            final long batchCount = Math.min(batchConfig != null
                    ? batchConfig.getDepth()
                    : Integer.MAX_VALUE
                    , dispatcher.mMaxEventsToSerializePerCall);
            final MediaEvent.MediaEventType eventType = event.getEventType();
            final EventConfig eventConfig = dispatcher.mEventConfig.get(eventType);
            // Check if we need to force dispatch the event. ForceDispatch only applies if the bootstrap config
            // allows force dispatching events.
            final boolean forceDispatchEvent = eventConfig != null
                    && eventConfig.getForceDispatch()
                    && dispatcher.mAloysiusConfig.mShouldForceDispatchAloysiusEventsByBootstrap.getValue();
            if (forceDispatchEvent) {
                Preconditions.checkNotNull(event, "event");
                dispatcher.serializeEventsAndDispatch(event.getAppInstanceId(), dispatcher.mMediaEventQueue.peek(eventQueueSize));
            } else {
                if (dispatcher.mBatchConfig != null) {
                    // With a batch count of 20, a queue of 19 waits, while a queue of 25
                    // dispatches peek(20) rather than all 25 events.
                    if (eventQueueSize >= batchCount) {
                        Preconditions.checkNotNull(event,
                                "event");
                        dispatcher.serializeEventsAndDispatch(
                                event.getAppInstanceId(),
                                dispatcher.mMediaEventQueue.peek(batchCount));
                    }
                }
            }
        } finally {
            dispatcher.mQueueOperationsLock.unlock();
        }
    }
}
