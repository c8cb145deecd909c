package com.amazon.avod.threading;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.Set;

/**
 * Class which uses a managed ListeningScheduledExecutorService and maintains a Set of weak references to
 * scheduled tasks submitted to the ListeningScheduledExecutorService.
 */
public class ListeningScheduledThreadPoolExecutor {

    /**
     * This class submits nothing itself. Callers schedule through mThreadPool and record the
     * futures in mScheduledTasksInFlight.
     */
    public final ListeningScheduledExecutorService mThreadPool;
    public final Set<ListenableFuture<?>> mScheduledTasksInFlight = WeakReferenceSet.build();

    /**
     * The service is stored as given, with no null check, and this class never shuts it down.
     */
    public ListeningScheduledThreadPoolExecutor(final ListeningScheduledExecutorService listeningScheduledExecutorService)
    {
        this.mThreadPool = listeningScheduledExecutorService;
    }
}
