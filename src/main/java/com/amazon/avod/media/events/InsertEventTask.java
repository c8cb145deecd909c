/*
 * Writes one event to the queue's DAO and tells the queue's listeners about the stored record. It
 * may drop the event when disk space is low. Its sequence is a lazily loaded start id plus an
 * offset fixed when the task was created, and it serializes an envelope to JSON before inserting
 * it.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.media.events.dao.MediaEventDAO;
import com.amazon.avod.media.events.dao.MediaEventRecord;
import com.amazon.avod.media.events.dao.MediaEventsDatabase;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.events.model.MediaEventEnvelop;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.core.JsonProcessingException;

public final class InsertEventTask implements Runnable {
    private final PersistentMediaEventQueue queue;
    private final MediaEvent event;
    private final long sequenceOffset;
    private final long timestamp;

    public InsertEventTask(final PersistentMediaEventQueue queue, final MediaEvent event, final long sequenceOffset, final long timestamp) {
        this.queue = queue;
        this.event = event;
        this.sequenceOffset = sequenceOffset;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        final PersistentMediaEventQueue queue = this.queue;
        final MediaEvent event = this.event;
        final long sequenceOffset = this.sequenceOffset;
        final long timestamp = this.timestamp;

        // When the drop setting is on and free space is below the minimum, the event is only
        // logged and discarded: nothing is stored, and no listener hears of it.
        if (queue.mShouldDropAloysiusEventsOnInsufficientDiskSpace) {
            final MediaEventsDatabase mediaEventsDatabase = queue.mMediaEventsDatabase;
            final int availableSpaceOnDiskMegabytes = mediaEventsDatabase.getAvailableSpaceOnDiskMegabytes();
            if (availableSpaceOnDiskMegabytes < mediaEventsDatabase.mMinDiskSpaceMegabytesRequiredForAloysius) {
                DLog.warnf("Discarding aloysius event type: %s due to insufficient disk space", event.getMediaEventType());
                return;
            }
        }
        // A negative start id means it has not been loaded yet; it is read once from getLatestId
        // and then reused by later tasks on the same queue.
        if (queue.mMediaEventDAOSequenceStartID < 0) {
            queue.mMediaEventDAOSequenceStartID = queue.mMediaEventDAO.getLatestId();
        }
        // The sequence is the start id plus the offset: a start of 100 with an offset of 3 gives
        // 103.
        final MediaEventEnvelop envelop = new MediaEventEnvelop(
                queue.mMediaEventDAOSequenceStartID + sequenceOffset,
                timestamp,
                event);
        final MediaEventDAO mediaEventDAO = queue.mMediaEventDAO;
        final String json;
        final MediaEventRecord eventRecordForUser;
        try {
            json = queue.mObjectMapper.writeValueAsString(envelop);
            eventRecordForUser = new MediaEventRecord(
                    envelop.getSequence(),
                    queue.mAppInstanceId,
                    envelop.getTimestamp(),
                    envelop.getType().name(),
                    json);
        } catch (final JsonProcessingException e) {
            // A serialization failure surfaces as an IllegalArgumentException and skips both the
            // insert and the notification.
            throw new IllegalArgumentException("error while converting event to json", e);
        }
        final MediaEventRecord record = mediaEventDAO.insert(eventRecordForUser);
        // Listeners receive the record returned by insert, not the one built above.
        queue.notifyListeners(record);
    }
}
