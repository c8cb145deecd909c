package com.amazon.avod.media.events;

import android.database.sqlite.SQLiteBlobTooBigException;

import com.amazon.avod.media.events.clientapi.BatchConfig;
import com.amazon.avod.media.events.clientapi.EventConfig;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.media.events.dao.MediaReportRecord;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Listens for new entries from a {@link MediaEventQueue}, serializes them into records stored in the
 * database and dispatches those records.
 *
 * Serialization and dispatch run on a single-threaded executor owned by this class.
 */
public class MediaEventDispatcher implements MediaEventQueueListener {

    /**
     * Latest batch config received from the service.
     */
    public BatchConfig mBatchConfig;

    // Reentrant lock guarding queue and database operations; it is acquired recursively.
    public final Lock mQueueOperationsLock;

    /**
     * Object responsible for providing services (non-database access) required to run dispatching logic
     */
    public final MediaReportDispatcherServices mMediaReportDispatcherServices;

    public final MediaReportDAO mMediaReportDAO;

    public final MediaEventQueue mMediaEventQueue;

    public final ScheduledExecutorService mScheduledExecutorService;

    /**
     * The set of records that are being sent to the servers so that they are not inadvertently removed.
     */
    public final NavigableSet<Long> mRecordsInFlight;

    /**
     * Next scheduled period execution.
     */
    public ScheduledFuture<?> mNextPeriodExecution;

    /**
     * Event configs by event type.
     */
    public final Map<MediaEvent.MediaEventType, EventConfig> mEventConfig;

    /**
     * Whether the cached config values have been populated
     */
    public boolean mAreConfigsCached;

    /**
     * Whether or not oversized records should be dropped rather than inserted to the database.
     */
    public boolean mShouldDropGiantRowsInsteadOfInserting;

    /**
     * Whether to clear the database when a giant row is read.
     */
    public boolean mShouldDropDatabaseOnGiantRow;

    /**
     * Max events to serialize per dispatcher call
     */
    public int mMaxEventsToSerializePerCall;

    /**
     * List of batch listeners that are informed when batches are created.  Set must support concurrent modification because it's
     * possible for a caller to try adding/removing while the set is being iterated.
     */
    public Set<BatchDispatcher> mBatchListeners;

    /**
     * Max records allowed in database.
     */
    public int mMaxRecordsAllowedInDB;

    /**
     * Max consecutive records to send per dispatch.
     */
    public int mMaxRecordsToSendPerDispatch;

    /**
     * Reports metrics for this dispatcher.
     */
    public PlaybackEventReporter mPlaybackEventReporter;

    /**
     * Listener that gets notified when the cyclic reporter state changes.
     */
    public final AloysiusCyclicEventMasterController.AloysiusCyclicEventMasterListener mCyclicEventMasterListener;

    /**
     * The config to use for internal Aloysius configurations (e.g. cadence/batch size)
     */
    public final AloysiusConfig mAloysiusConfig;

    /**
     * Single-threaded executor on which the serialization and dispatch operations run.
     */
    public final Executor mExecutor;

    /**
     * @param eventTracker             Queue the events are taken from.
     * @param mediaReportDAO           Database access for the serialized records.
     * @param scheduledExecutorService Used to schedule periodic dispatches.
     */
    public MediaEventDispatcher(final MediaEventQueue eventTracker, final MediaReportDAO mediaReportDAO,
                                MediaReportDispatcherServices mediaReportDispatcherServices,
                                final ScheduledExecutorService scheduledExecutorService,
                                final QosEventReporterFactory reporterFactory, final BatchDispatcherListener batchDispatcherListener) {

        Preconditions.checkNotNull(reporterFactory, "reporterFactory");
        final StandaloneEventReporter playbackEventReporter = reporterFactory.newStandaloneEventReporter(null);

        final AloysiusConfig aloysiusConfig = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG;

        final ScheduledExecutorBuilder scheduledExecutorBuilder = ScheduledExecutorBuilder.newBuilderFor(MediaEventDispatcher.class);
        scheduledExecutorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        // One thread keeps serialization and dispatch sequential. The thread-name check in
        // validateDBOperationsRunOnThreadPool expects work here on threads named after this class.
        scheduledExecutorBuilder.withFixedThreadPoolSize(1);
        final ScheduledThreadPoolExecutor executor = scheduledExecutorBuilder.build();

        mEventConfig = new HashMap<>();
        mAreConfigsCached = false;  // Set to true once the config values are cached.

        // The arguments are ignored; rescheduling is moved onto the dispatcher thread instead of
        // the caller's.
        mCyclicEventMasterListener = enabled -> {
            executor.execute(() -> {
                setPeriodicDispatchTrigger();
            });
        };

        // Used to schedule periodic dispatches.
        mScheduledExecutorService = Preconditions.checkNotNull(scheduledExecutorService, "scheduledExecutorService");

        mQueueOperationsLock = new ReentrantLock();
        // Concurrent so listeners can be added or removed while onNewBatchCreated iterates.
        mBatchListeners = Sets.newConcurrentHashSet();
        Preconditions.checkNotNull(batchDispatcherListener, "batchDispatcherListener");
        mBatchListeners.add(batchDispatcherListener);
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "reporter");
        // Ordered by id; read and written only while holding mQueueOperationsLock.
        mRecordsInFlight = new TreeSet<>();

        mMediaEventQueue = Preconditions.checkNotNull(eventTracker, "mediaEventQueue");
        mMediaReportDAO = Preconditions.checkNotNull(mediaReportDAO, "mediaReportDAO");
        mMediaReportDispatcherServices = Preconditions.checkNotNull(mediaReportDispatcherServices, "mediaReportDispatcherServices");
        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        // Registered last: the controller calls the listener at once, and playback starting later
        // arms the periodic dispatch.
        AloysiusCyclicEventMasterController.INSTANCE.registerListener(mCyclicEventMasterListener);
    }

    /**
     * Payloads are joined as they are, so each must already be a JSON fragment: {"a":1} and
     * {"b":2} give [{"a":1},{"b":2}], and an empty list gives []. The record id is left null.
     */
    public final MediaReportRecord createMediaReportRecord(String appInstanceId, final List<MediaEventQueue.PersistentMediaEvent> eventsToSerialize) {
        final List<String> payload = new LinkedList<>();

        /** Put together a bunch of separate event JSON fragments into a single JSON array*/
        for (final MediaEventQueue.PersistentMediaEvent persistentMediaEvent : eventsToSerialize) {
            payload.add(persistentMediaEvent.getPayload());
        }

        /** Build a single context record for the entire batch */
        final String eventJson = "[" + Joiner.on(",").join(payload) + "]";
        return new MediaReportRecord(null, appInstanceId, eventJson);
    }

    public final void dispatch(String appInstanceId, long recordId) {
        validateDBOperationsRunOnThreadPool();
        mQueueOperationsLock.lock();
        try {
            // Marked in flight before the post is submitted, so sanitizeRecordsAndDispatchNOldest
            // neither drops nor resends it meanwhile.
            mRecordsInFlight.add(recordId);

            final MediaReportDispatcherServices.ExecutionCallback removeRecordAndCloseCallback = new RemoveFromDB(recordId);

            // Send the record on the services' executor
            mMediaReportDispatcherServices.submitNewReportPost(appInstanceId, new RecordInflator(recordId), removeRecordAndCloseCallback, removeRecordAndCloseCallback);
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    public class RecordInflator implements IRecordInflator {
        public final long mRecordId;

        public RecordInflator(final long recordId) {
            mRecordId = recordId;
        }

        public List<String> inflate() throws JSONException {
            validateDBOperationsRunOnThreadPool();
            // Null if the record was deleted, for example by a database clear, after dispatch.
            return getRecord(mRecordId);
        }
    }

    /**
     * Inflates the JSON list from a record in the database. IMPORTANT: This will return null if the entry is no longer in the
     * database.
     */
    private List<String> getRecord(long recordId) throws JSONException {
        validateDBOperationsRunOnThreadPool();

        mQueueOperationsLock.lock();
        try {
            final MediaReportRecord record = mMediaReportDAO.getById(recordId);
            if (record != null) {
                final String payloadJSONArrayString = record.mPayload;
                // Throws JSONException if the stored payload is not a JSON array; each element is
                // re-serialized on its own.
                final JSONArray inflatedArrayOfJson = new JSONArray(payloadJSONArrayString);
                final List<String> eventJSONList = new LinkedList<>();
                for (int i = 0; i < inflatedArrayOfJson.length(); i++) {
                    final String currentEventJSON = inflatedArrayOfJson.get(i).toString();
                    eventJSONList.add(currentEventJSON);
                }
                return eventJSONList;
            } else {
                DLog.errorf("Unexpected missing record %s in database.", Long.toString(recordId));
                return null;
            }
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Removes record in the database
     * Removes the record from the memory cache
     *
     */
    public class RemoveFromDB implements MediaReportDispatcherServices.ExecutionCallback {
        public long mRecordId;

        public RemoveFromDB(final long recordId) {
            mRecordId = recordId;
        }

        @Override
        public void onComplete(final BatchConfig newBatchConfig) {
            validateDBOperationsRunOnThreadPool();
            mQueueOperationsLock.lock();
            try {
                // Removing an id already gone from the database or the set is harmless to the set.
                mMediaReportDAO.remove(mRecordId);
                mRecordsInFlight.remove(mRecordId);

                // A null config keeps the previous one.
                if (newBatchConfig != null) {
                    mBatchConfig = newBatchConfig;
                }
            } finally {
                mQueueOperationsLock.unlock();
            }
        }
    }

    /**
     * Removes old entries more than the threshold from the current navigable set object. Only those entries that are not
     * currently in flight will be considered.
     */
    public final void sanitizeRecordsAndDispatchNOldest() {
        validateDBOperationsRunOnThreadPool();
        mQueueOperationsLock.lock();
        try {
            // The cast holds because getAllRecordIds always builds a TreeSet. In-flight records do
            // not count toward the cap.
            final TreeSet<Long> nonInFlightAndAllRecordIds = (TreeSet<Long>)getAllRecordIdsNotInFlight();

            int maximumRemoveCount = Math.min(mMaxRecordsAllowedInDB, nonInFlightAndAllRecordIds.size());
            int maximumToPreserveRecords = nonInFlightAndAllRecordIds.size() - maximumRemoveCount;
            // Despite its name, maximumToPreserveRecords is the number above the cap, and limit()
            // on the ascending set takes the lowest ids. With 120 ids and a cap of 100, the 20
            // lowest are removed; at or under the cap, none are.
            final List<Long> idsToRemove = Lists.newArrayList(Iterables.limit(nonInFlightAndAllRecordIds, maximumToPreserveRecords));

            if (idsToRemove.size() > 0) {
                reportNonfatalError(String.valueOf(idsToRemove.size()), "AloysiusDroppedRecords");
            }

            /** Now remove the list of records we want to */
            for (final Long currentRecordToRemove : idsToRemove) {
                mMediaReportDAO.remove(currentRecordToRemove);
            }

            /** Now that we've disposed of the records we're tossing, dispatch from oldest to newest */
            List<Long> allRecordIdsNotInFlight = Lists.newArrayList(Iterables.limit(getAllRecordIdsNotInFlight(), mMaxRecordsToSendPerDispatch));
            for (long currentRecordToDispatch : allRecordIdsNotInFlight) {
                try {
                    final MediaReportRecord inflightRecord = mMediaReportDAO.getById(currentRecordToDispatch);
                    if (inflightRecord != null && inflightRecord.mId != null) {
                        dispatch(inflightRecord.mAppInstanceId, inflightRecord.mId);
                    }  // do nothing for null reference, something else has taken care of this entry.
                } catch (final SQLiteBlobTooBigException | IllegalStateException ex) {
                    if (mShouldDropDatabaseOnGiantRow) {
                        mMediaReportDAO.clear();
                        reportNonfatalError(ex.getMessage(), "AloysiusRecordDroppedOversized");
                    }
                }
            }
            /** Make sure legacy database isn't filling up phone storage */
            mMediaReportDAO.clearLegacyDatabase();
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    public final void reportNonfatalError(final String logMessage, final String eventType) {
        DLog.warnf(logMessage);

        // Only the Error form carries severity 4; otherwise the same note goes out as Information.
        if (mAloysiusConfig.mReportBootstrapInfoAsErrors.getValue().booleanValue()) {
            final MetricsBuilder metricsBuilder = new MetricsBuilder();
            metricsBuilder.eventType = QOSEventName.Error.toString();
            metricsBuilder.eventSubtype = eventType;
            metricsBuilder.errorSeverity = 4;
            metricsBuilder.note = logMessage;
            this.mPlaybackEventReporter.reportMetric(metricsBuilder);
        } else {
            final MetricsBuilder metricsBuilder = new MetricsBuilder();
            metricsBuilder.eventType = QOSEventName.Information.toString();
            metricsBuilder.eventSubtype = eventType;
            metricsBuilder.note = logMessage;
            this.mPlaybackEventReporter.reportMetric(metricsBuilder);
        }
        if (mAloysiusConfig.mReportBootstrapInfoAsDiagnostics.getValue().booleanValue()) {
            final AloysiusDiagnosticEvent.Builder diagnosticEventBuilder = new AloysiusDiagnosticEvent.Builder();
            diagnosticEventBuilder.diagValue(logMessage);
            diagnosticEventBuilder.diagLabel(eventType);
            diagnosticEventBuilder.diagState(AloysiusDiagnosticsState.Discrete);
            // The diagnostic goes back through the same event queue that feeds this dispatcher.
            mMediaEventQueue.add(diagnosticEventBuilder.build());
        }
    }

    @Override
    public void newEvent(final MediaEventQueue.PersistentMediaEvent event) {
        // Run this asynchronously so that lengthy mostly DB locked operations don't backup producers.
        mExecutor.execute(() -> {
            if (!mEventConfig.containsKey(event.getEventType())) {
                // If event isn't marked for reporting, do nothing.
                return;
            }
            final List<MediaEventQueue.PersistentMediaEvent> eventsToSerialize = mMediaEventQueue.takeMostRecentEventsToLimit(mMaxEventsToSerializePerCall);
            serializeEventsAndDispatch(event.getAppInstanceId(), eventsToSerialize);
        });
    }

    /**
     * @param appInstanceId     the app instance id shared by all events of the batch.
     * @param eventsToSerialize the list of persistent media events that should be persisted to the database and sent
     * to the service.
     */
    public final void serializeEventsAndDispatch(final String appInstanceId, final List<MediaEventQueue.PersistentMediaEvent> eventsToSerialize) {
        // An empty batch returns before locking, so the periodic trigger is neither cancelled nor
        // rescheduled.
        if (eventsToSerialize.size() <= 0) {
            return;  // Nothing to serialize
        }

        Preconditions.checkNotNull(appInstanceId, "appInstanceId");
        for (final MediaEventQueue.PersistentMediaEvent event : eventsToSerialize) {
            try {
                Preconditions.checkArgument(appInstanceId.equalsIgnoreCase(event.getAppInstanceId()),
                        "Attempted to add event with appinstanceid %s to batch with appinstanceid %s", event.getAppInstanceId(), appInstanceId);
            } catch (final RuntimeException e) {
                // If this returns, the mismatched event stays in the batch.
                Throwables2.propagateIfWeakMode(e);
            }
        }

        validateDBOperationsRunOnThreadPool();
        mQueueOperationsLock.lock();
        // The nested lock call below succeeds because the lock is reentrant.
        try {
            // Cancel any pending periodic dispatch; it is rescheduled once this batch is done.
            mQueueOperationsLock.lock();
            try {
                if (mNextPeriodExecution != null) {
                    mNextPeriodExecution.cancel(false);
                    mNextPeriodExecution = null;
                }
            }
            finally {
                mQueueOperationsLock.unlock();
            }

            final MediaReportRecord record = createMediaReportRecord(appInstanceId, eventsToSerialize);

            boolean shouldInsert = true;
            // Records of 1992294 bytes or more count as oversized
            if (mShouldDropGiantRowsInsteadOfInserting && (record.mPayload.getBytes(StandardCharsets.UTF_8).length >= 1992294L)) {
                final StringBuilder s = new StringBuilder();
                for(final MediaEventQueue.PersistentMediaEvent event : eventsToSerialize) {
                    // One "type:length," entry per event, with length in payload characters, e.g.
                    // "Error:512,".
                    s.append(event.getEventType()).append(':').append(event.getPayload().length()).append(',');
                }

                final String message = s.toString();
                reportNonfatalError(message, "AloysiusRecordInsertOversized");
                // The events are still removed from the queue below, so a dropped batch is gone
                // after this one report.
                shouldInsert = false;
            }

            if (shouldInsert) {
                mMediaReportDAO.insert(record);
            }

            // Remove the serialized events from the queue
            final List<Long> sequencesToRemove = new ArrayList<>();
            for (final MediaEventQueue.PersistentMediaEvent event : eventsToSerialize) {
                sequencesToRemove.add(event.getSequence());
            }

            // Runs only after a successful insert, so if insert throws, the events stay queued for
            // the next attempt.
            mMediaEventQueue.remove(appInstanceId, sequencesToRemove);
            // Listeners are told even when an oversized record was not inserted.
            for (BatchDispatcher batchDispatcher : mBatchListeners) {
                batchDispatcher.onNewBatchCreated();
            }

            sanitizeRecordsAndDispatchNOldest();
        } finally {
            mQueueOperationsLock.unlock();
            // In finally so periodic dispatch resumes after an exception; it takes the lock again
            // itself.
            setPeriodicDispatchTrigger();
        }
    }

    /**
     * Schedules a report to be flushed at the next batch configuration period, replacing any pending one.
     */
    public final void setPeriodicDispatchTrigger() {
        mQueueOperationsLock.lock();
        try {
            // Until a send completes with a batch config, nothing is scheduled. An early return
            // leaves any pending execution in place.
            if (mBatchConfig == null) {
                return;
            }
            // Are the cyclic reporters globally disabled?
            final AloysiusCyclicEventMasterController controller = AloysiusCyclicEventMasterController.INSTANCE;
            final boolean masterCyclicReportersEnabled;
            // Read under the controller's mutex, the same one its state is guarded by.
            synchronized (controller.mMutex) {
                masterCyclicReportersEnabled = controller.mMasterCyclicReportersEnabled;
            }
            if (!masterCyclicReportersEnabled) {
                return;
            }

            if (mNextPeriodExecution != null) {
                mNextPeriodExecution.cancel(false);
            }
            // The timer only hops to mExecutor, so the database work stays on the dispatcher
            // thread. mBatchConfig is read when the task runs, so its latest app instance id and
            // the queue's current events are used; the period is in milliseconds.
            mNextPeriodExecution = mScheduledExecutorService.schedule(() -> {
                // Run this asynchronously so that lengthy mostly DB locked operations don't backup producers.
                mExecutor.execute(() -> {
                    serializeEventsAndDispatch(
                            mBatchConfig.getAppInstanceId(), mMediaEventQueue.takeMostRecentEventsToLimit(mMaxEventsToSerializePerCall));
                });
            }, mBatchConfig.getPeriod().longValue(), TimeUnit.MILLISECONDS);
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    /**
     * Called when a playback session's reporters end: cancels the pending periodic send and sends
     * the events still queued now. The next completed send schedules the period again.
     */
    public final void shutdown() {
        mQueueOperationsLock.lock();
        try {
            if (mNextPeriodExecution != null) {
                mNextPeriodExecution.cancel(false);
                mNextPeriodExecution = null;
            }
        } finally {
            mQueueOperationsLock.unlock();
        }
        final BatchConfig batchConfig = mBatchConfig;
        if (batchConfig != null) {
            mExecutor.execute(() -> {
                serializeEventsAndDispatch(batchConfig.getAppInstanceId(),
                        mMediaEventQueue.takeMostRecentEventsToLimit(mMaxEventsToSerializePerCall));
            });
        }
    }

    // Checks that database operations run on the dispatcher or services thread pools,
    // and caches the config values on first use.
    public final void validateDBOperationsRunOnThreadPool() {
        final String currentThreadName = Thread.currentThread().getName();
        // This is a weak check; what happens off these pools is up to Preconditions2.
        Preconditions2.checkStateWeakly(currentThreadName.startsWith(MediaEventDispatcher.class.getSimpleName())
                        || currentThreadName.startsWith(MediaReportDispatcherServices.class.getSimpleName()),
                "Aloysius DB operation occurred off the appropriate thread pools");

        // Cache all the config.
        if (!mAreConfigsCached) {
            mShouldDropGiantRowsInsteadOfInserting = mAloysiusConfig.mShouldDropGiantRowsInsteadOfInserting.getValue().booleanValue();
            mShouldDropDatabaseOnGiantRow = mAloysiusConfig.mShouldDropDatabaseOnGiantRow.getValue().booleanValue();
            mMaxEventsToSerializePerCall = mAloysiusConfig.getMaxEventsToSerializePerCall();
            mMaxRecordsAllowedInDB = mAloysiusConfig.getMaxRecordsAllowedInDB();
            mMaxRecordsToSendPerDispatch = mAloysiusConfig.getMaxRecordsToSendPerDispatch();
            mAreConfigsCached = true;
        }
    }

    /**
     * Returns a fresh set on each call, so callers may modify it.
     */
    public final NavigableSet<Long> getAllRecordIdsNotInFlight() {
        validateDBOperationsRunOnThreadPool();
        mQueueOperationsLock.lock();
        try {
            final NavigableSet<Long> nonInFlightAndAllRecordIds = getAllRecordIds();
            // Removing the in-flight ids leaves only ids that are in the database but not in flight
            nonInFlightAndAllRecordIds.removeAll(mRecordsInFlight);
            return nonInFlightAndAllRecordIds;
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    public final NavigableSet<Long> getAllRecordIds() {
        validateDBOperationsRunOnThreadPool();
        mQueueOperationsLock.lock();
        try {
            List<Long> allIds = mMediaReportDAO.getAllIds();
            final NavigableSet<Long> returnValue;
            // Instantiate a set instead of list, so that removing the in-flight ids is efficient
            returnValue = new TreeSet<>();
            Iterables.addAll(returnValue, allIds);
            return returnValue;
        } finally {
            mQueueOperationsLock.unlock();
        }
    }

    public interface IRecordInflator {}

    /**
     * Runs the bootstrap work on the dispatcher thread once the bootstrap config has been loaded:
     * reports the stored counts, drains the stored events and starts listening to the queue.
     *
     * @param appInstanceId the application instance id the service assigned
     */
    public final void initializeAloysiusConfig(final String appInstanceId) {
        mExecutor.execute(new BootstrapTask(this, appInstanceId, this));
    }
}
