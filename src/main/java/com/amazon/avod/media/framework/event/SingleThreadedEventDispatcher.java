package com.amazon.avod.media.framework.event;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.Throwables2;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import java.util.concurrent.ExecutorService;

/**
 * This class is an {@link EventDispatcher} that ensures events are consumed by the single
 * (dedicated) background thread.
 */
public class SingleThreadedEventDispatcher extends EventDispatcher {
    
    /* Handler for propagating exceptions that were not handled at a lower level*/
    public static class RuntimeExceptionPropagator implements SubscriberExceptionHandler {
        /**
         * The constructor is private, so only this class creates the propagator.
         */
        private RuntimeExceptionPropagator() {}

        @Override
        public void handleException(final Throwable exception,
                                    final SubscriberExceptionContext context) {
            // The exception is unwrapped one level: its cause is used if present, otherwise the
            // exception itself.
            final Throwable cause = exception.getCause();
            // Rethrow the underlying cause (or the exception itself) when in weak mode
            Throwables2.propagateIfWeakMode(cause != null ? cause : exception);
            
        }
    }
    
    
    /**
     * Construct a new SingleThreadedEventDispatcher.
     * 
     * @param threadName Name of the {@link ExecutorService} thread.
     */
    public SingleThreadedEventDispatcher(final String threadName) {
        this(newSingleThreadExecutor(threadName));
    }
    
    /**
     * Create {@link ExecutorService} for use by the dispatcher. 
     * 
     * @param threadName Name of Executor thread.
     */
    private static ExecutorService newSingleThreadExecutor(final String threadName) {
        final ExecutorBuilder builder = ExecutorBuilder.newBuilderFor(SingleThreadedEventDispatcher.class, threadName);
        // With a single thread, handlers never run concurrently, and events run in the order they
        // were submitted.
        builder.withFixedThreadPoolSize(1);
        builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        return builder.build();
    }
    
    /**
     * Internal Constructor wiring an {@link AsyncEventBus} to the given {@link ExecutorService}.
     */
    private SingleThreadedEventDispatcher (final ExecutorService executor) {
        // Each dispatcher owns its own executor, which shutdown stops.
        super(new AsyncEventBus(executor, new RuntimeExceptionPropagator()));
        this.mExecutor = executor;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        super.shutdown();
        // Listeners are removed first, so a later postEvent finds none and submits nothing to the
        // stopped executor. Events already queued still run.
        this.mExecutor.shutdown();
    }

    /**
     * This field is assigned only in the private constructor.
     */
    private final ExecutorService mExecutor;
}
