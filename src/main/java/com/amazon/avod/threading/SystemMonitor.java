package com.amazon.avod.threading;

import android.os.Looper;
import android.os.SystemClock;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.internal.NamedThreadFactory;
import com.amazon.avod.util.ReflectionUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * System level monitoring for tracking down when unexpected threading behavior occurs.
 */
public class SystemMonitor {
    public final AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    public ScheduledExecutorService mPollForStopTheWorldGCsExecutor;
    public ScheduledExecutorService mPollThreadStateExecutor;

    private SystemMonitor() {
    }

    // Lazily created singleton instance.
    public static class SingletonHolder {
        /**
         * Class initialization creates exactly one instance on first access, without locking.
         */
        public static final SystemMonitor INSTANCE = new SystemMonitor();
    }

    /**
     * Traces the gap between runs when it exceeds 15 ms, which likely indicates a stop-the-world GC.
     */
    public static class PollForStopTheWorldGCs implements Runnable {
        /**
         * -1 marks that there has been no earlier run, so the first run never records a trace.
         */
        public long mLastExecutionTime = -1;
        public TraceKey mPendingKey;

        private PollForStopTheWorldGCs() {
        }

        @Override
        public void run() {
            final long now = SystemClock.elapsedRealtime();

            // When more than 15 ms have passed since the previous run finished, the pending trace
            // is kept and covers the whole gap. Otherwise it is dropped.
            if (mLastExecutionTime != -1 && now - mLastExecutionTime > 15) {
                Profiler.endTrace(mPendingKey);
            } else if (Profiler.sTraceLevel > 0 && mPendingKey != null) {
                // Discard the pending trace without recording it.
                Profiler.mTraces.remove(mPendingKey);
            }

            // The clock is read again so the time spent in the profiler calls above is not counted
            // in the next gap.
            mLastExecutionTime = SystemClock.elapsedRealtime();
            // Started at the end of every run, so each trace measures only the idle time until the
            // next run.
            mPendingKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:PossibleGC", SystemMonitor.class.getSimpleName());
        }
    }

    /**
     * Polls the active threads which are not backed by {@link NamedThreadFactory} and traces the
     * time they spend blocked or runnable. Values observed reflect polling rate resolution
     * and not real-time values.
     */
    public static class PollActiveSystemThreadStates implements Runnable {
        // Static ThreadGroup field read through reflection to reach all threads of the process.
        public static final ReflectionUtils.FieldWrapper<ThreadGroup> SYSTEM_THREAD_GROUP =
                new ReflectionUtils.FieldWrapper<ThreadGroup>(ThreadGroup.class, null, "systemThreadGroup", true);

        /**
         * Both maps keep strong references to threads until a poll no longer finds them active.
         */
        public final Map<Thread, Thread.State> mThreadState = new HashMap<Thread, Thread.State>();
        public final Map<Thread, TraceKey> mThreadTraceKey = new HashMap<Thread, TraceKey>();
        public final Thread mMainThread = Looper.getMainLooper().getThread();
        /**
         * Each state is handled on its own. A thread going from BLOCKED to RUNNABLE ends one trace
         * and starts another in the same poll.
         */
        public final Thread.State[] PROFILED_STATES = new Thread.State[] {
                Thread.State.BLOCKED,
                Thread.State.RUNNABLE
        };

        // Reused array for fetching all of the threads on the device.
        public Thread[] mDummyBackingArray = new Thread[100];

        private PollActiveSystemThreadStates() {
        }

        @Override
        public void run() {
            ThreadGroup systemThreadGroup = null;
            // Without the field, allThreads is empty, so every tracked thread is treated as gone
            // and its trace is ended.
            if (!SYSTEM_THREAD_GROUP.field.isPresent()) {
                Preconditions.checkState(true, "Required field could not be accessed for getter");
            } else {
                try {
                    systemThreadGroup = (ThreadGroup) SYSTEM_THREAD_GROUP.field.get().get(null);
                } catch (IllegalAccessException e) {
                    systemThreadGroup = null;
                }
            }
            final Set<Thread> allThreads;

            if (systemThreadGroup == null) {
                allThreads = new HashSet<Thread>();
            } else {
                // If the array cannot hold 1.5 times the active count, it grows to that size or at least doubles.
                final long activeCount = systemThreadGroup.activeCount();
                // ThreadGroup.enumerate silently drops threads that do not fit, hence the
                // headroom. For example, 120 active threads give a target of 180, and a 100-slot
                // array grows to max(180, 200) = 200.
                final long newTargetArraySize = activeCount + (activeCount / 2);
                if (mDummyBackingArray.length < newTargetArraySize) {
                    mDummyBackingArray = new Thread[(int) Math.max(newTargetArraySize, mDummyBackingArray.length * 2)];
                }

                // Defensive copy of the active threads.
                final int totalThreadsCopied = systemThreadGroup.enumerate(mDummyBackingArray);
                // Only the first totalThreadsCopied slots are filled, so the copy is limited to
                // them before the array is cleared.
                allThreads = ImmutableSet.copyOf(Iterables.limit(Arrays.asList(mDummyBackingArray), totalThreadsCopied));

                // Unreference the threads currently in the dummy array.
                for (int i = 0; i < totalThreadsCopied; ++i) {
                    // Clearing the reused array keeps it from holding finished threads reachable
                    // between polls.
                    mDummyBackingArray[i] = null;
                }
            }

            final Set<Thread> namedThreads = NamedThreadFactory.NAMED_THREADS_CACHE.asMap().keySet();
            for (Thread currentThread : allThreads) {
                // The main thread is never traced.
                if (currentThread == mMainThread) {
                    continue;
                }

                // The thread state only need be considered if the thread is not managed by NamedThreadFactory
                if (currentThread instanceof ProfiledThread || namedThreads.contains(currentThread)) {
                    continue;
                }

                final Thread.State newState = currentThread.getState();
                // put returns null for a thread not seen before, so a thread first seen BLOCKED or
                // RUNNABLE starts a trace at once.
                final Thread.State oldState = mThreadState.put(currentThread, newState);

                for (Thread.State stateOfInterest : PROFILED_STATES) {
                    final boolean wasInInterestingState = oldState == stateOfInterest;
                    final boolean isInInterestingState = newState == stateOfInterest;

                    if (wasInInterestingState && !isInInterestingState) {
                        // Thread left the profiled state, end its trace
                        final TraceKey key = mThreadTraceKey.remove(currentThread);
                        Profiler.endTrace(key);
                    }
                }

                for (Thread.State stateOfInterest : PROFILED_STATES) {
                    final boolean wasInInterestingState = oldState == stateOfInterest;
                    final boolean isInInterestingState = newState == stateOfInterest;

                    if (!wasInInterestingState && isInInterestingState) {
                        // Thread entered the profiled state, start tracing
                        mThreadTraceKey.put(currentThread, 4 <= Profiler.sTraceLevel
                                ? Profiler.beginTraceInternal(currentThread, "Thread:%s", new Object[] {stateOfInterest.name()})
                                : null);
                    }
                }
            }

            // Forget threads that are no longer active and end their traces.
            final Set<Thread> deadThreads = ImmutableSet.copyOf(Sets.difference(mThreadState.keySet(), allThreads));
            for (Thread deadThread : deadThreads) {
                mThreadState.remove(deadThread);
                Profiler.endTrace(mThreadTraceKey.remove(deadThread));
            }
        }
    }
}
