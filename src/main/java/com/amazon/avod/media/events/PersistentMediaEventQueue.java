/*
 * Keeps media events in a database-backed queue: add filters each event against a blocklist and
 * per-type event config, stamps it with a session-local sequence and a timestamp, and hands an
 * insert task to a single-thread executor. Settings from AloysiusConfig are read once, on first
 * use, by cacheConfigs, and bootstrap, add and the size methods all go through it. Reads and
 * removals (bootstrap, peek, takeMostRecentEventsToLimit, remove, clear) call the DAO
 * synchronously and turn records into RecordBasedMediaEvent objects. Setting the app instance id
 * and notifying listeners also run as tasks on the same executor, so they run in the order they
 * are queued relative to inserts.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.media.events.clientapi.EventConfig;
import com.amazon.avod.media.events.dao.MediaEventDAO;
import com.amazon.avod.media.events.dao.MediaEventRecord;
import com.amazon.avod.media.events.dao.MediaEventsDatabase;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.events.model.MediaEvent.MediaEventType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * Persistent queue for {@link MediaEvent}s, which asynchronously writes them to a database.
 */
public class PersistentMediaEventQueue implements MediaEventQueue {

    public final MediaEventDAO mMediaEventDAO;
    public final ObjectMapper mObjectMapper;
    public final Executor mExecutor;

    public final AloysiusConfig mAloysiusConfig;
    public final MediaEventsDatabase mMediaEventsDatabase;
    public final AtomicLong mSessionLocalSequenceGenerator;
    public String mAppInstanceId;
    /**
     * The listener set starts with AloysiusEventHolder.INSTANCE, so notifyListeners has at least
     * one target even when nobody registers.
     */
    public Set<MediaEventQueueListener> mMediaEventQueueListeners = Sets.newHashSet(AloysiusEventHolder.INSTANCE);
    /**
     * Once true this flag is never reset, so later changes to AloysiusConfig are not picked up by
     * this queue.
     */
    public boolean mAreConfigsCached = false;
    /**
     * Stays null until cacheConfigs runs; add calls cacheConfigs before reading it.
     */
    public Set<MediaEventType> mMediaEventTypeBlocklist = null;
    public boolean mIsAloysiusEnabled = false;
    /**
     * Cap passed to the DAO by both size methods.
     */
    public long mMaxDBSearchSizeAtBootstrap;
    public boolean mShouldDropAloysiusEventsOnInsufficientDiskSpace = false;
    // The queue has to have access to the event config before any events are inserted.
    public final Map<MediaEventType, EventConfig> mEventConfig;
    public long mMediaEventDAOSequenceStartID;

    /**
     * Immutable view of one stored record, built by toPersistentMediaEvent.
     */
    public static class RecordBasedMediaEvent implements PersistentMediaEvent {
        public final long mSequence;
        public final String mAppInstanceId;
        public final MediaEventType mType;
        public final String mPayload;

        /**
         * The timestamp parameter is accepted but not kept in any field.
         */
        public RecordBasedMediaEvent(@Nonnull final String appInstanceId, final long sequence, final long timeStamp, @Nonnull final MediaEventType type, @Nonnull final String payload) {
            mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");
            mSequence = sequence;
            mType = Preconditions.checkNotNull(type, "type");
            mPayload = Preconditions.checkNotNull(payload, "payload");
        }

        @Override
        public String getAppInstanceId() {
            return mAppInstanceId;
        }

        @Override
        public MediaEventType getEventType() {
            return mType;
        }

        @Override
        public String getPayload() {
            return mPayload;
        }

        @Override
        public long getSequence() {
            return mSequence;
        }
    }

    /**
     * @param mediaEventDAO access to DB
     * @param objectMapper preferably, a singleton for the application
     */
    public PersistentMediaEventQueue(@Nonnull final MediaEventDAO mediaEventDAO, @Nonnull final ObjectMapper objectMapper) {

         mMediaEventDAO = Preconditions.checkNotNull(mediaEventDAO, "mediaEventDAO");
         mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
         // Each queue gets its own single worker thread, so inserts, backfill and listener tasks
         // run one at a time in submission order.
         mExecutor = Preconditions.checkNotNull(Executors.newSingleThreadExecutor(), "executor");
         mAloysiusConfig = Preconditions.checkNotNull(AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG, "aloysiusConfig");
         mMediaEventsDatabase = Preconditions.checkNotNull(MediaEventsDatabase.SingletonHolder.INSTANCE, "mediaEventsDatabase");
         // Sequences start at 1 and are only unique within this process run.
         mSessionLocalSequenceGenerator = new AtomicLong(1);
         mMediaEventDAOSequenceStartID = -1;
         mEventConfig = new HashMap<>();
    }

    @Override
    public List<PersistentMediaEvent> bootstrap() {
        // Configs are cached before reading so later size calls have the bootstrap search limit.
        cacheConfigs();
        return toMediaEventList(mMediaEventDAO.getNonNullAppInstanceId());
    }

    /**
     * Asynchronously adds the media event to the persistent DB, unless its type is blocklisted
     * or disabled by the event config, or Aloysius is disabled.
     */
    @Override
    public void add(@Nonnull final MediaEvent mediaEvent) {
        Preconditions.checkNotNull(mediaEvent, "mediaEvent");

        // Looked up before cacheConfigs, since the event config comes from setEventConfig rather
        // than AloysiusConfig.
        final EventConfig eventConfig = mEventConfig.get(mediaEvent.getMediaEventType());

        cacheConfigs();
        // A blocklisted type is always dropped; a type disabled in the event config is dropped
        // only while mShouldEnableAloysiusEventsByBootstrap is true.
        if (mMediaEventTypeBlocklist.contains(mediaEvent.getMediaEventType())
                || (eventConfig != null && !eventConfig.getEnabled()
                        && mAloysiusConfig.mShouldEnableAloysiusEventsByBootstrap.getValue())) {
            return;
        }

        // The sequence is taken even when Aloysius is disabled and nothing is queued, so stored
        // sequences may have gaps.
        final long sequence = mSessionLocalSequenceGenerator.getAndIncrement();
        final long timestamp = System.currentTimeMillis();

        if (mIsAloysiusEnabled) {
            // The insert runs later on the worker thread, so the event is not yet in the database
            // when add returns.
            mExecutor.execute(new InsertEventTask(this, mediaEvent, sequence, timestamp));
        }
    }

    public final void cacheConfigs() {
        if (!mAreConfigsCached) {
            // Unknown type names in the config are ignored
            final Set<MediaEventType> blocklist = new HashSet<>();
            for (final String typeName : mAloysiusConfig.mMediaEventTypeBlocklist.getValue()) {
                try {
                    blocklist.add(MediaEventType.valueOf(typeName));
                } catch (IllegalArgumentException | NullPointerException e) {
                }
            }
            mMediaEventTypeBlocklist = blocklist;
            mIsAloysiusEnabled = mAloysiusConfig.isAloysiusEnabled();
            mMaxDBSearchSizeAtBootstrap = mAloysiusConfig.getMaxDBSearchSizeAtBootstrap();
            mShouldDropAloysiusEventsOnInsufficientDiskSpace = mAloysiusConfig.mShouldDropAloysiusEventsOnInsufficientDiskSpace.getValue();
            mAreConfigsCached = true;
        }
    }

    /**
     * Clears all events from the Queue/DB.
     *
     * @return number of removed events
     */
    @Override
    public int clear() {
        return mMediaEventDAO.clear();
    }

    @Override
    public String getAppInstanceId() {
        return mAppInstanceId;
    }

    /**
     * Synchronously returns the oldest {@code count} items still contained in queue.
     *
     * @return up to {@code count} {@link RecordBasedMediaEvent} records
     */
    @Override
    public List<PersistentMediaEvent> peek(long count) {
        return toMediaEventList(mMediaEventDAO.getOldestEvents(count));
    }

    @Override
    public List<PersistentMediaEvent> takeMostRecentEventsToLimit(final long limit) {
        // Takes whatever peek returns, which is the oldest events up to limit, and deletes them
        // after reading.
        final List<PersistentMediaEvent> events = peek(limit);
        final Map<String, List<Long>> sequenceIds = new HashMap<>();
        for (final PersistentMediaEvent event : events) {
            // Groups sequences by app instance id because the DAO removes per id, e.g.
            // (A,1),(A,2),(B,5) becomes remove(A,[1,2]) and remove(B,[5]).
            sequenceIds.computeIfAbsent(event.getAppInstanceId(), id -> new LinkedList<>()).add(event.getSequence());
        }
        for (final Map.Entry<String, List<Long>> entry : sequenceIds.entrySet()) {
            mMediaEventDAO.remove(entry.getKey(), entry.getValue());
        }
        return events;
    }

    @Override
    public void registerMediaEventQueueListener(@Nonnull final MediaEventQueueListener mediaEventQueueListener) {
        mMediaEventQueueListeners.add(Preconditions.checkNotNull(mediaEventQueueListener, "mediaEventQueueListener"));
    }

    /**
     * Synchronously remove the list of events from the queue.
     */
    @Override
    public void remove(@Nonnull final String appInstanceId, @Nonnull final List<Long> sequenceIds) {
        Preconditions.checkNotNull(appInstanceId, "mAppInstanceId");
        Preconditions.checkNotNull(sequenceIds, "sequenceIds");
        mMediaEventDAO.remove(appInstanceId, sequenceIds);
    }

    /**
     * Set the constant app instance id for this queue.
     *
     * This method will also backfill the database with previously written `null` instance ids,
     * so that it can be eligible for upload purposes.
     */
    @Override
    public void setAppInstanceId(@Nonnull final String appInstanceId) {
        // The field is set at once on the calling thread; only the backfill waits for the
        // executor.
        mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");

        // Runs on the same executor, so writes queued before this call are backfilled, and their
        // listeners told. Writes queued after it carry the new id.
        mExecutor.execute(new BackfillNotifyTask(this, appInstanceId));
    }

    @Override
    public void setEventConfig(@Nonnull final Map<MediaEventType, EventConfig> eventConfig) {
        // Clears the map in place before the null check, so a null argument leaves the config
        // empty when the exception is thrown.
        mEventConfig.clear();
        mEventConfig.putAll(Preconditions.checkNotNull(eventConfig, "eventConfig"));
    }

    @Override
    public long size() {
        cacheConfigs();
        // Differs from sizeIncludingNullAppInstanceId only in the false flag passed to
        // fastGetDBSize.
        return mMediaEventDAO.fastGetDBSize(mMaxDBSearchSizeAtBootstrap, false);
    }

    @Override
    public long sizeIncludingNullAppInstanceId() {
        cacheConfigs();
        return mMediaEventDAO.fastGetDBSize(mMaxDBSearchSizeAtBootstrap, true);
    }

    public final List<PersistentMediaEvent> toMediaEventList(final List<MediaEventRecord> records) {
        // Keeps the DAO's record order, so peek still returns oldest first.
        final List<PersistentMediaEvent> mediaEvents = new LinkedList<>();

        for (final MediaEventRecord record : records) {
            mediaEvents.add(toPersistentMediaEvent(record));
        }
        return mediaEvents;
    }

    public final PersistentMediaEvent toPersistentMediaEvent(@Nonnull final MediaEventRecord record) {
        // MediaEventType.valueOf throws IllegalArgumentException if a stored type name no longer
        // matches an enum constant, which fails the whole list conversion.
        return new RecordBasedMediaEvent(record.mAppInstanceId, record.mSequence, record.mTimeStamp,
                MediaEventType.valueOf(record.mType), record.mPayload);
    }

    public final void notifyListeners(@Nonnull final MediaEventRecord mediaEventRecord) {
        // Records without an app instance id are not passed on to listeners
        if (mediaEventRecord.mAppInstanceId == null || mMediaEventQueueListeners.isEmpty()) {
            return;
        }

        for (final MediaEventQueueListener mediaEventQueueListener : mMediaEventQueueListeners) {
            // Each listener gets its own task on the shared single thread, so listeners are called
            // one after another and after any work already queued.
            mExecutor.execute(new NotifyListenerTask(this, mediaEventQueueListener, mediaEventRecord));
        }
    }
}
