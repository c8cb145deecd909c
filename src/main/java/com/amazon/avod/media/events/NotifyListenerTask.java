package com.amazon.avod.media.events;

import com.amazon.avod.media.events.dao.MediaEventRecord;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class NotifyListenerTask implements Runnable {
    private final PersistentMediaEventQueue queue;
    private final MediaEventQueueListener listener;
    private final MediaEventRecord record;

    @Override
    public final void run() {
        final PersistentMediaEventQueue queue = this.queue;
        this.listener.newEvent(queue.toPersistentMediaEvent(this.record));
    }
}
