/*
 * Keeps one shared on/off status for cyclic reporters and pushes each change to registered
 * listeners. Playback start, or any caller of triggerListeners, flips the status under mMutex, and
 * each listener is then notified on a single-thread executor. A listener registered later is told
 * the current status at once on the caller's thread. The flag, the listener set and the scheduling
 * all go through the same mutex.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ListeningScheduledThreadPoolExecutor;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.threading.WeakReferenceSet;
import com.amazon.avod.util.DLog;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A master controller for enabling which Business Metrics/cyclic reporters to be enabled during playback time.
 */
public class AloysiusCyclicEventMasterController {
    /**
     * Define which cyclic reporters to report.
     */
    public interface AloysiusCyclicEventMasterListener {
        void masterCyclicReporterStatusChanged(boolean isEnabled);
    }

    public static final AloysiusCyclicEventMasterController INSTANCE = new AloysiusCyclicEventMasterController();
    /**
     * Starts false; in this class it changes only inside triggerListeners.
     */
    public boolean mMasterCyclicReportersEnabled = false;
    public final Set<AloysiusCyclicEventMasterListener> mListeners = WeakReferenceSet.build();
    /**
     * Guards the flag and the listener set, so registration and status changes cannot interleave.
     */
    public final Object mMutex = new Object();
    public final ListeningScheduledThreadPoolExecutor mExecutorService;

    public AloysiusCyclicEventMasterController() {
        ScheduledExecutorBuilder executorBuilder = ScheduledExecutorBuilder.newBuilderFor("AloysiusCyclicEventMasterController");
        // With one thread, scheduled notifications run one at a time.
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG);
        mExecutorService = new ListeningScheduledThreadPoolExecutor(MoreExecutors.listeningDecorator(executorBuilder.build()));
    }

    public void onPlaybackStarted() {
        synchronized (mMutex) {
            DLog.logf("Updating AloysiusCyclicEventMasterController due to playback starting.");
            triggerListeners(true);
        }
    }

    /**
     * Register a listener type for forwarding Business metrics signal.
     * @param listener the listener to be registered.
     */
    public void registerListener(AloysiusCyclicEventMasterListener listener) {
        synchronized (mMutex) {
            mListeners.add(listener);
            // Notifying while still holding the mutex means a status change cannot slip in between
            // adding the listener and telling it the status.
            listener.masterCyclicReporterStatusChanged(mMasterCyclicReportersEnabled);
        }
    }

    public final void triggerListeners(final boolean hasPlaybackStarted) {
        synchronized (mMutex) {
            // For example, if the flag is false, a first triggerListeners(true) notifies everyone,
            // and a second call with true returns here.
            if (mMasterCyclicReportersEnabled == hasPlaybackStarted) {
                // Status is unchanged, so listeners need not be notified
                return;
            }
            mMasterCyclicReportersEnabled = hasPlaybackStarted;
            for (final AloysiusCyclicEventMasterListener listener: mListeners) {
                // Scheduling with zero delay moves each callback onto the executor thread instead
                // of running it under the mutex.
                ListenableScheduledFuture<?> future = mExecutorService.mThreadPool.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field when the task runs, so it reports the status at that
                        // moment rather than the value passed in.
                        listener.masterCyclicReporterStatusChanged(mMasterCyclicReportersEnabled);
                    }
                }, 0, TimeUnit.MILLISECONDS);
                // Track the scheduled notification with the executor
                mExecutorService.mScheduledTasksInFlight.add(future);
            }
        }
    }
}
