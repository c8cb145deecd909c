/*
 * Delivers one stored record to one listener. When the task runs, the queue turns the record into
 * a persistent event with toPersistentMediaEvent, and the result is passed to the listener's
 * newEvent.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.media.events.dao.MediaEventRecord;

public final class NotifyListenerTask implements Runnable {
    private final PersistentMediaEventQueue queue;
    private final MediaEventQueueListener listener;
    private final MediaEventRecord record;

    public NotifyListenerTask(final PersistentMediaEventQueue queue, final MediaEventQueueListener listener, final MediaEventRecord record) {
        this.queue = queue;
        this.listener = listener;
        this.record = record;
    }

    @Override
    public final void run() {
        this.listener.newEvent(this.queue.toPersistentMediaEvent(this.record));
    }
}
