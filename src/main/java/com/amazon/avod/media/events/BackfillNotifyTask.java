/*
 * Asks the queue's DAO for records through backfillAppInstanceId with the stored appInstanceId. It
 * then passes each returned record to the queue's notifyListeners, one at a time, in the order
 * returned.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.media.events.dao.MediaEventRecord;

public final class BackfillNotifyTask implements Runnable {
    private final PersistentMediaEventQueue queue;
    private final String appInstanceId;

    public BackfillNotifyTask(final PersistentMediaEventQueue queue, final String appInstanceId) {
        this.queue = queue;
        this.appInstanceId = appInstanceId;
    }

    @Override
    public final void run() {
        final PersistentMediaEventQueue queue = this.queue;
        for (final MediaEventRecord record : queue.mMediaEventDAO.backfillAppInstanceId(this.appInstanceId)) {
            queue.notifyListeners(record);
        }
    }
}
