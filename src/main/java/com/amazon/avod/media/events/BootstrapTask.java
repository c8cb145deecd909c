/*
 * Runs the dispatcher's startup pass and holds mQueueOperationsLock for the whole pass, so no
 * other locked queue task can run in between. It reports start-up counts through
 * reportNonfatalError, sanitizes and dispatches, and may clear an oversized store. It then loads
 * every stored event, groups the events by appInstanceId and dispatches each group. Only after
 * that does it register the listener and give the queue its appInstanceId.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.util.DLog;
import com.google.common.collect.LinkedListMultimap;

import java.util.List;
import java.util.NavigableSet;

public final class BootstrapTask implements Runnable {
    private final MediaEventDispatcher dispatcher;
    private final String appInstanceId;
    private final MediaEventDispatcher listener;

    public BootstrapTask(final MediaEventDispatcher dispatcher,
            final String appInstanceId,
            final MediaEventDispatcher listener) {
        this.dispatcher = dispatcher;
        this.appInstanceId = appInstanceId;
        this.listener = listener;
    }

    @Override
    public final void run() {
        final MediaEventDispatcher dispatcher = this.dispatcher;
        final String appInstanceId = this.appInstanceId;
        final MediaEventDispatcher listener = this.listener;

        dispatcher.validateDBOperationsRunOnThreadPool();
        dispatcher.mQueueOperationsLock.lock();
        try {
            // Micro-Metrics captured at bootstrap
            final String appInstanceIdNonFatal = String.valueOf(appInstanceId);
            dispatcher.reportNonfatalError(appInstanceIdNonFatal, "AloysiusBootstrapAppInstanceID");
            final NavigableSet<Long> allRecordIds = dispatcher.getAllRecordIds();
            final String recordSizeNonFatal = String.valueOf(allRecordIds.size());
            dispatcher.reportNonfatalError(recordSizeNonFatal, "AloysiusBootstrapTotalRecords");
            dispatcher.sanitizeRecordsAndDispatchNOldest();

            // The oversize check runs only when this flag is on; otherwise everything on disk is
            // loaded below, whatever its size.
            if (dispatcher.mAloysiusConfig.mDeleteOversizeEventDB.getValue().booleanValue()) {
                // Micro-Metrics captured at bootstrap
                final long totalEventCount = dispatcher.mMediaEventQueue.sizeIncludingNullAppInstanceId();
                DLog.logf("aloysius bootstrap: total count on disk: %d", totalEventCount);
                final String totalEventCountNonFatal = String.valueOf(totalEventCount);
                dispatcher.reportNonfatalError(totalEventCountNonFatal, "AloysiusBootstrapTotalEvents");

                // If event queue size is too large, drop everything
                if (totalEventCount > dispatcher.mAloysiusConfig.getMaxEventsToLoadAtBootstrap()) {
                    final int numDeletedEvents = dispatcher.mMediaEventQueue.clear();
                    final String numDeletedEventsNonFatal = String.valueOf(numDeletedEvents);
                    dispatcher.reportNonfatalError(numDeletedEventsNonFatal, "AloysiusBootstrapDroppedEvents");
                    DLog.logf("aloysius bootstrap: dropped: %d", numDeletedEvents);
                }
            }

            // Load all events in the database, independent of appInstanceId,
            // then group them by appInstanceId and dispatch each group.
            LinkedListMultimap<String, MediaEventQueue.PersistentMediaEvent> groupedByAppInstanceId = LinkedListMultimap.create();
            for (final MediaEventQueue.PersistentMediaEvent event : dispatcher.mMediaEventQueue.bootstrap()) {
                groupedByAppInstanceId.put(event.getAppInstanceId(), event);
            }

            for (final String key : groupedByAppInstanceId.keySet()) {
                List<MediaEventQueue.PersistentMediaEvent> events = groupedByAppInstanceId.get(key);
                DLog.logf("aloysius bootstrap: draining queue events, appInstanceId: %s, events: %d",
                        key,
                        events.size());
                // Each group goes out under its own key, not under one shared id.
                dispatcher.serializeEventsAndDispatch(key, events);
            }

            // Register for queue listener
            dispatcher.mMediaEventQueue.registerMediaEventQueueListener(listener);

            // The appInstanceId is set last, after draining and listener registration; the lock is
            // released in finally even if any step above throws.
            dispatcher.mMediaEventQueue.setAppInstanceId(appInstanceId);

        } finally {
            dispatcher.mQueueOperationsLock.unlock();
        }
    }
}
