/*
 * Watches objects that promise to reach some state within a timeout and reports the first promise
 * found broken. A Promise holds its promisor weakly along with a timeout, and a CommittedPromise
 * stamps it with a start time and a captured call stack. AssertPromiseFulfilled, a Runnable, drops
 * its promise from both watch maps under mLock, then checks it. If the promise is unfulfilled, it
 * gathers the other watched promises that are still unfulfilled and hands them to
 * handleBrokenPromise. That method logs them, builds a message and reports it at most once.
 */
package com.amazon.avod.threading;

import android.os.Debug;
import android.os.SystemClock;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks promises that must be fulfilled within a timeout and reports the ones that are broken.
 */
public class Watchdog {
    /**
     * Single-thread executor; its threads are named from the class's simple name, "Watchdog".
     */
    public final ScheduledExecutorService mExecutor;
    /**
     * handleBrokenPromise adds each broken promise it handles here unless a debugger is attached;
     * the synchronized wrapper guards each add.
     */
    public final List<CommittedPromise> mBrokenPromises = Collections.synchronizedList(new ArrayList<CommittedPromise>());
    public final AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    /**
     * Once set, handleBrokenPromise skips the report, though it still logs and records broken
     * promises.
     */
    public volatile boolean mHasTerminalInitializationErrorOccurred = false;
    public volatile boolean mHasReportedBark = false;

    /**
     * A pool size of one matches the builder's default.
     */
    public Watchdog() {
        final ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilderFor(Watchdog.class);
        builder.withFixedThreadPoolSize(1);
        final ScheduledThreadPoolExecutor scheduledExecutorService = builder.build();
        mExecutor = Preconditions.checkNotNull(scheduledExecutorService, "executor");
    }

    /** Guards the watched promise maps. */
    public final Object mLock = new Object();

    /** Promises being watched, with the timeouts scheduled for them. */
    public final BiMap<Promise, CommittedPromise> mWatchedPromises = HashBiMap.create(16);
    /**
     * Keyed by the same Promise as mWatchedPromises; AssertPromiseFulfilled removes from both maps
     * together while holding mLock.
     */
    public final BiMap<Promise, ScheduledFuture<?>> mWatchedPromiseTimeouts = HashBiMap.create(16);
    /**
     * Subclasses define what fulfilment means through isFulfilled, which receives the promisor
     * only while it is still reachable.
     */
    public abstract static class Promise<T> {
        /**
         * Held weakly so that watching never keeps the promisor alive; its class is stored apart
         * so the promise can still be named after collection.
         */
        public final WeakReference<T> mPromisor;
        public final Class<?> mPromisorClazz;

        public final long mTimeout;
        public final TimeUnit mTimeoutUnits;

        public Promise(final T objectToWatch, final long timeout, final TimeUnit timeoutUnits) {
            // Both checks accept zero and reject negative values, so a zero timeout is valid.
            Preconditions.checkArgument(timeout >= 0, "timeout < 0 (%s)", timeout);

            mPromisor = new WeakReference<T>(Preconditions.checkNotNull(objectToWatch, "objectToWatch"));
            mPromisorClazz = objectToWatch.getClass();

            mTimeoutUnits = Preconditions.checkNotNull(timeoutUnits, "timeoutUnits");
            mTimeout = Preconditions2.checkNonNegative(timeout, "timeout");
        }

        /** @return whether the promise made by the given promisor has been kept. */
        public abstract boolean isFulfilled(T promisor);

        @Override
        public String toString() {
            final T promisor = mPromisor.get();
            // After the promisor is collected, a promise on a class named Loader prints as
            // "Loader:Obsolete".
            final String objectName = (promisor == null) ? "Obsolete" : promisor.toString();

            return String.format(Locale.US, "%s:%s", mPromisorClazz.getSimpleName(), objectName);
        }
    }

    public static class CommittedPromise {
        public final Promise mPromise;

        public final long mStartTimeMillis;
        public final Throwable mAllocationSite;

        public CommittedPromise(final Promise promise) {
            mPromise = promise;

            // Elapsed real time keeps counting through deep sleep, so time asleep counts against
            // the timeout.
            mStartTimeMillis = SystemClock.elapsedRealtime();
            // Creating the exception here records the stack of the thread that committed the
            // promise; handleBrokenPromise later passes it as the throwable of its report.
            mAllocationSite = new WatchdogTimeout(
                    String.format(Locale.US, "Initialization call stack for %s", promise.mPromisorClazz.getSimpleName()));
        }

        @Override
        public String toString() {
            return toString(true);
        }

        public String toString(final boolean includeTimes) {
            final long timeElapsedMS = SystemClock.elapsedRealtime() - mStartTimeMillis;
            // Example: 2500 ms elapsed gives 2.5 seconds.
            final float elapsedSeconds = (float) (timeElapsedMS / 1000.0);
            final float timeoutInSeconds;

            // TimeUnit constants are ordered from finest to coarsest, so this branch handles units
            // finer than seconds. For example, 1500 MILLISECONDS divided by 1000 gives 1.5.
            // Coarser units convert exactly, so 2 MINUTES gives 120.
            if (TimeUnit.SECONDS.compareTo(mPromise.mTimeoutUnits) > 0) {
                // promise time units are finer than seconds, keep the fraction
                timeoutInSeconds = (float) ((double) mPromise.mTimeout / mPromise.mTimeoutUnits.convert(1, TimeUnit.SECONDS));
            } else {
                timeoutInSeconds = TimeUnit.SECONDS.convert(mPromise.mTimeout, mPromise.mTimeoutUnits);
            }

            if (includeTimes) {
                return String.format(Locale.US, "%s (at %.1f of %.1f second timeout)", mPromise, elapsedSeconds, timeoutInSeconds);
            } else {
                String aboveOrBelow = "ABOVE";

                // A promise exactly at its timeout reads ABOVE; this form leaves out the elapsed
                // time, which differs with each call.
                if (elapsedSeconds < timeoutInSeconds) {
                    aboveOrBelow = "BELOW";
                }

                return String.format(Locale.US, "%s (%s %.1f second timeout)", mPromise, aboveOrBelow, timeoutInSeconds);
            }
        }
    }

    public class AssertPromiseFulfilled implements Runnable {
        public final CommittedPromise mCommittedPromise;

        public AssertPromiseFulfilled(final CommittedPromise committedPromise) {
            mCommittedPromise = Preconditions.checkNotNull(committedPromise, "promise");
        }

        @Override
        public void run() {
            final ImmutableCollection<CommittedPromise> unfulfilledPromises;

            synchronized (mLock) {
                // Removing the promise first keeps it out of the snapshot taken below, so the
                // message never lists it among the other pending promises.
                mWatchedPromises.remove(mCommittedPromise.mPromise);
                mWatchedPromiseTimeouts.remove(mCommittedPromise.mPromise);
            }

            // A promisor that has been garbage collected counts as fulfilled.
            final Object promisor = mCommittedPromise.mPromise.mPromisor.get();
            // Fulfilled or collected promisors end the check here with nothing reported.
            if (promisor != null && !mCommittedPromise.mPromise.isFulfilled(promisor)) {
                synchronized (mLock) {
                    unfulfilledPromises = ImmutableSet.copyOf(mWatchedPromises.values());
                }

                final ImmutableSet.Builder<CommittedPromise> remainingUnfulfilledPromises = new ImmutableSet.Builder<CommittedPromise>();
                for (final CommittedPromise unfulfilledPromise : unfulfilledPromises) {
                    final Promise promise = unfulfilledPromise.mPromise;
                    final Object pendingPromisor = promise.mPromisor.get();
                    // Same rule as for the broken promise: a collected promisor counts as
                    // fulfilled.
                    final boolean isFulfilled = pendingPromisor == null || promise.isFulfilled(pendingPromisor);

                    if (!isFulfilled) {
                        remainingUnfulfilledPromises.add(unfulfilledPromise);
                    }
                }

                handleBrokenPromise(mCommittedPromise, remainingUnfulfilledPromises.build());
            }
        }
    }

    private void handleBrokenPromise(final CommittedPromise brokenPromise, final ImmutableSet<CommittedPromise> otherUnfulfilledPromises) {
        Preconditions.checkNotNull(brokenPromise, "brokenPromise");
        Preconditions.checkNotNull(otherUnfulfilledPromises, "otherUnfulfilledPromises");

        // Returning before anything is recorded leaves mBrokenPromises and mHasReportedBark
        // unchanged while a debugger is attached.
        if (Debug.isDebuggerConnected()) {
            // Nothing is reported while a debugger is attached.
            return;
        }

        mBrokenPromises.add(brokenPromise);
        DLog.warnf("Broken Promise: %s", brokenPromise.toString(true));
        for (final CommittedPromise unfulfilled : otherUnfulfilledPromises) {
            DLog.warnf("Pending Promise: %s", unfulfilled.toString(true));
        }

        String message = String.format(Locale.US, "Promise %s was not fulfilled within allowed time window.",
                brokenPromise.toString(false));
        if (!otherUnfulfilledPromises.isEmpty()) {
            final List<String> unfulfilledPromiseDescriptions = new ArrayList<String>();
            for (CommittedPromise promise : otherUnfulfilledPromises) {
                unfulfilledPromiseDescriptions.add(promise.toString(false));
            }
            // Sorting ignores case, so the list of other promises appears in one order however
            // they were stored in the map.
            Collections.sort(unfulfilledPromiseDescriptions, String.CASE_INSENSITIVE_ORDER);

            message = String.format(Locale.US, "%s%nThe following promises pending on this watchdog have also not been fulfilled: %s",
                    message, Joiner.on(", ").join(unfulfilledPromiseDescriptions));
        }

        // Report only once, and not after a terminal initialization error.
        if (!mHasTerminalInitializationErrorOccurred && !mHasReportedBark) {
            // The flag is set before the report call, so later broken promises are still logged
            // but never reported again.
            mHasReportedBark = true;
            final String tag = "Watchdog:Background";
            final Throwable allocationSite = brokenPromise.mAllocationSite;
            Preconditions.checkNotNull(tag, "tag");
            Preconditions.checkNotNull(message, "message");
            Preconditions.checkNotNull(allocationSite, "throwable");
            Throwables2.propagateIfWeakModeInternal(false, tag, message, allocationSite);
        }
    }

    /**
     * Used only to carry the committing thread's stack; CommittedPromise creates it without
     * throwing it.
     */
    public static class WatchdogTimeout extends RuntimeException {
        public WatchdogTimeout(final String message) {
            super(message);
        }
    }

    /** Lazily created singleton instance. */
    public static class SingletonHolder {
        /**
         * Class initialization semantics create the instance on first access to SingletonHolder,
         * which also builds its executor at that moment.
         */
        public static final Watchdog INSTANCE = new Watchdog();

        private SingletonHolder() {}
    }
}
