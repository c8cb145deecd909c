package com.amazon.avod.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import com.amazon.avod.events.batch.BatchedEvent;
import com.amazon.avod.events.perf.EventManagerProfiler;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manages the registration and queueing of events.
 */
public class EventManager {

    /**
     * Events whose token key is present here are discarded by QueueEventRunnable instead of being
     * queued.
     */
    public final ConcurrentHashMap<TokenKey, String> mInvalidatedTokenKeys;
    /**
     * Latch for the dependencies of this instance.
     */
    public final InitializationLatch mDependenciesLatch;
    /**
     * Queueing runnables block on this latch until initialization completes.
     */
    public final InitializationLatch mInitializationLatch;
    public final CompositeEventModelFactory mCompositeFactory;
    /**
     * A single threaded queuing executor for queuing events asynchronously.
     */
    public final ExecutorService mQueueingExecutor;
    /**
     * A single threaded executor for work on the stored events, such as deleting those of an
     * invalidated token key.
     */
    public final ExecutorService mProcessingExecutor;

    public Context mContext;

    /**
     * The {@link EventPersistance} instance utilized by the {@link EventManager}.
     */
    public EventPersistance mEventPersistence;

    /**
     * The factory for the {@link EventPersistance} instance.
     */
    public final PersistenceFactory mPersistenceFactory;

    /**
     * Instance used for tracking useful performance profiling data.
     */
    public final EventManagerProfiler mProfiler;

    static {
        new Runnable() {

            @Override
            public void run() {
            }
        };
    }

    public static class PersistenceFactory {
    }


    /**
     * Handler class for storing the Singleton instance.
     */
    public static class Holder {
        /**
         * The single instance is created when Holder is first loaded; volatile so any reassignment
         * is visible on all threads.
         */
        @SuppressLint("StaticFieldLeak")
        public static volatile EventManager sInstance = new EventManager();


        // Private constructor.
        private Holder() {
            // We don't do anything here.
        }
    }


    /**
     * Registers an <i>EventModelFactory</i> for a specific {@link EventType}. More specifically,
     * an implementation of an <i>EventModelFactory</i> is used to construct an {@link Event}; this
     * {@code EventModelFactory} is only used for constructing {@link Event}s of the specified
     * {@code EventType}.
     *
     * <p><em>see {@link #mCompositeFactory}</em>
     *
     * @see EventType
     * @see EventModelFactory
     */
    public void registerEventType(final EventType eventType, final EventModelFactory factory) {
        // A null factory is rejected before the map is touched.
        Objects.requireNonNull(factory);

        // The put happens before the check, so on a duplicate the new factory has already replaced
        // the old one when the exception is thrown.
        EventModelFactory existingFactory = mCompositeFactory.mMap.put(eventType, factory);
        Preconditions.checkState(existingFactory == null, "Event type %s was already registered.", eventType);
    }

    public static EventManager getInstance() {
        return Holder.sInstance;
    }

    /**
     * Opens the events database; queueing waits until this has run.
     */
    public void initialize(final Context context) {
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        mContext = context;
        mEventPersistence = new DBEventPersistance(context, mCompositeFactory);
        mInitializationLatch.complete();
    }

    /**
     * Same as {@link #queueEventAsync}.
     */
    public void processEventAsync(final EventData eventData) {
        queueEventAsync(eventData);
    }

    /**
     * Builds the event for the data with its registered factory and stores it on the queueing thread;
     * then the stored events are processed on the processing thread.
     */
    public void queueEventAsync(final EventData eventData) {
        Event event = mCompositeFactory.createEvent(eventData);
        Preconditions.checkState(event != null, "Event type %s is not recognized", eventData.getType());
        mQueueingExecutor.execute(new QueueEventRunnable(this, event));
        mQueueingExecutor.execute(() -> mProcessingExecutor.execute(this::processEvents));
    }

    /**
     * Processes the stored, unprocessed events, highest priority first and batches after the
     * events they gather, and tells each event's policy the response.
     */
    public void processEvents() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        final DBEventPersistance persistance = (DBEventPersistance) mEventPersistence;
        final List<AbstractEvent> events = new ArrayList<>();
        final List<AbstractEvent> batches = new ArrayList<>();
        synchronized (persistance) {
            try (Cursor cursor = persistance.mDBOpenHelperSupplier.get().getReadableDatabase()
                    .query("events", null, "Processed=?", new String[] {"0"}, null, null, "Priority, _id")) {
                while (cursor.moveToNext()) {
                    final Event event = mCompositeFactory.createEvent(persistance.mTransformer.fromCursor(cursor));
                    (event instanceof BatchedEvent ? batches : events).add((AbstractEvent) event);
                }
            }
        }
        events.addAll(batches);
        for (final AbstractEvent event : events) {
            event.mEventPolicy.onResponse(event.process(persistance), event, persistance);
        }
    }

    /**
     * Stops queueing events of the token key and deletes the stored ones; runs on the processing
     * thread.
     */
    public void deleteAndInvalidateEvents(final TokenKey tokenKey) {
        mInvalidatedTokenKeys.put(tokenKey, tokenKey.toString());
        mInitializationLatch.waitOnInitializationUninterruptibly();
        final String accountId = tokenKey.mAccountDirectedId;
        final String profileId = tokenKey.mProfileDirectedId;
        final String selection = EventQueryRequest.MatchType.EQUALS.createSelection("AccountId", accountId)
                + " AND " + EventQueryRequest.MatchType.EQUALS.createSelection("ProfileId", profileId);
        final String[] args = FluentIterable.of(accountId, profileId).filter(Predicates.notNull()).toArray(String.class);
        final DBEventPersistance persistance = (DBEventPersistance) mEventPersistence;
        synchronized (persistance) {
            persistance.mDBOpenHelperSupplier.get().getWritableDatabase().delete("events", selection, args);
        }
    }

    /**
     * Deletes the stored QoS events, batched and immediate ones included.
     */
    public void cleanUpEvents() {
        mInitializationLatch.checkInitialized();
        final DBEventPersistance persistance = (DBEventPersistance) mEventPersistence;
        synchronized (persistance) {
            persistance.mDBOpenHelperSupplier.get().getWritableDatabase().delete("events", "Type IN (?,?,?)",
                    new String[] {PlayerEventType.QOS.getName(), PlayerEventType.QOS_BATCHED.getName(),
                            PlayerEventType.QOS_IMMEDIATE.getName()});
        }
    }

    /**
     * Only called by {@link Holder}.
     */
    private EventManager() {
        CompositeEventModelFactory compositeFactory = new CompositeEventModelFactory();
        // A single thread runs queued events in submission order; core thread expiry lets it exit
        // when idle.
        ExecutorService queueingExecutor = ExecutorBuilder
                .newBuilderFor(EventManager.class, "QueueingThread")
                .withFixedThreadPoolSize(1).allowCoreThreadExpiry()
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG).build();
        ExecutorService osEventExecutor = ExecutorBuilder
                .newBuilderFor(EventManager.class, "ProcessingThread")
                .withFixedThreadPoolSize(1).allowCoreThreadExpiry()
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG).build();

        PersistenceFactory persistenceFactory = new PersistenceFactory();
        EventManagerProfiler profiler = EventManagerProfiler.Holder.INSTANCE;
        new HashSet<>();


        // The latch name is "EventManager:Dependencies", formatted with Locale.US so it does not
        // vary with the device locale.
        mDependenciesLatch = new InitializationLatch(
                String.format(Locale.US, "%s:%s", this.getClass().getSimpleName(), "Dependencies"),
                Watchdog.SingletonHolder.INSTANCE);

        mInitializationLatch = new InitializationLatch(this);

        mInvalidatedTokenKeys = new ConcurrentHashMap<>();
        mCompositeFactory = compositeFactory;
        mQueueingExecutor = queueingExecutor;
        mProcessingExecutor = osEventExecutor;

        mPersistenceFactory = persistenceFactory;
        mProfiler = profiler;
    }


}
