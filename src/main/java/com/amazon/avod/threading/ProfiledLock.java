package com.amazon.avod.threading;

import android.os.StrictMode;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.ReflectionUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A wrapper around {@link ReentrantLock} which profiles how long threads spent waiting to acquire a lock and how
 * long they hold on the lock.  To facilitate profiling, we also require callers to define what each {@link Thread}
 * is doing while holding the lock.
 * <p>
 * Note that you must define an {@link Object} instead of a class since the lock name is based on the class of
 * the given object.
 * </p>
 * Usage example:
 * <pre>
 * public class SomeClass {
 *     private final ProfiledLock mLock;
 *
 *     public SomeClass() {
 *         mLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.BACKGROUND_THREAD_ONLY);
 *     }
 *
 *     public void doSomethingSynchronized() {
 *         // ensure the caller has locked for you
 *         mLock.checkLocked("doSomethingSynchronized");
 *
 *         // do something synchronized here
 *     }
 *
 *     public void doSomethingAddToOKMap() {
 *         ProfiledLock.Key lockKey = mLock.lock("doSomethingAddToOKMap");
 *         try {
 *             doSomethingSynchronized();
 *         } finally {
 *             mLock.unlock(lockKey);
 *         }
 *     }
 * }
 * </pre>
 */
public class ProfiledLock {
    /** {@link ThreadUsage} determines what {@link Thread} is allowed to lock {@code this} {@link ProfiledLock}. */
    public enum ThreadUsage {
        /** {@link Thread} used while {@link ProfiledLock} is held can be any {@link Thread} in the system. */
        ANY() {
            @Override
            public void checkCurrentThread() {
                // No check, no-op.
            }
        },

        /** {@link Thread} used while {@link ProfiledLock} is held is should be a background {@link Thread}. */
        BACKGROUND_THREAD_ONLY() {
            @Override
            public void checkCurrentThread() {
                // The check happens in lock() before waiting, so a main-thread caller fails at
                // once instead of blocking.
                Preconditions2.checkNotMainThread();
            }
        };

        public abstract void checkCurrentThread();
    }

    /**
     * Looked up by name through reflection. It is called only when unlock finds a saved policy in
     * the key.
     */
    public static final ReflectionUtils.MethodWrapper<Integer> GET_THREAD_POLICY_MASK =
            new ReflectionUtils.MethodWrapperFactory<Integer>(false, StrictMode.class, "getThreadPolicyMask")
                    .createForInstance(StrictMode.class);

    // Approximate "detectAll()" StrictMode under lock, but with extra death penalty to make the violation visible.
    public static final Supplier<StrictMode.ThreadPolicy> DETECT_ALL_VIOLATIONS_UNDER_LOCK = Suppliers.memoize(
            new Supplier<StrictMode.ThreadPolicy>() {
                @Override
                public StrictMode.ThreadPolicy get() {
                    // Memoized, so the policy is built once on first use and shared afterwards.
                    return new StrictMode.ThreadPolicy.Builder()
                            .detectAll()
                            .penaltyDeath()
                            .build();
                }
            }
    );

    private int getThreadPolicyMask() {
        return GET_THREAD_POLICY_MASK.call();
    }

    public final String mLockName;
    public final ReentrantLock mLock;
    public final Set<Key> mPendingKeys = new HashSet<Key>();
    public final ThreadUsage mThreadUsage;

    /**
     * Creates a new {@link ProfiledLock} for the given object. See {@link ProfiledLock} for more comprehensive usage
     * examples.
     *
     * @param object Object you'd like to use this lock for (see above class documentation for examples).
     * @param threadUsage What thread usage to enforce when lock is held.
     */
    public ProfiledLock(final Object object, final ThreadUsage threadUsage) {
        Preconditions.checkNotNull(object, "owner");
        // For example, an owner of class SomeClass gives "SomeClass:Lock". Locale.US keeps the
        // formatting independent of the device locale.
        mLockName = String.format(Locale.US, "%s:%s", object.getClass().getSimpleName(), "Lock");
        // Non-fair lock: waiting threads are not granted the lock in arrival order.
        mLock = new ReentrantLock(false);

        Preconditions.checkNotNull(threadUsage, "threadUsage");
        mThreadUsage = threadUsage;
    }

    /**
     * Checks that {@link #lock(String)} was already called for this {@link ProfiledLock} and still held by caller.
     *
     * @param reason Reason for requesting the lock.  It should be of similar granularity to the {@code reason}
     *     provided for {@link #lock(String)} (though it typically isn't the same), but is only used if your check
     *     fails in order to identify which lock assumption failed.
     */
    public void checkLocked(final String reason) {
        // This only proves the current thread holds the lock. It does not check which key or
        // reason was used.
        Preconditions.checkNotNull(reason, "reason");

        // If you've seen this exception while debugging or in your logs, you did NOT lock the object first!
        // {Reason} should be used to determine why the object was supposed to be locked and where you can fix it!
        Preconditions.checkState(mLock.isHeldByCurrentThread(), "%s lock is not help by current thread, request for: %s",
                mLockName, reason);
    }

    /** An opaque object that you need to show possession of to be able to {@link #unlock(Key)}. */
    public static class Key {
        /** Thread this key is created for.  Checked in {@link #unlock(Key)}. */
        public final Thread mThread;

        /**
         * StrictMode {@link android.os.StrictMode.ThreadPolicy} to restore once {@link #unlock(Key)} has been called.
         */
        public final Optional<StrictMode.ThreadPolicy> mThreadPolicyOptional;

        // Mask value of thread policy upon {@link #lock(String)}.
        public final int mThreadPolicyMaskUnderLock;

        /** Trace key used by profiler. */
        public final TraceKey mTraceKey;

        /**
         * Keys are created only by lock(), and mThread records the thread that acquired the lock.
         */
        private Key(final TraceKey traceKey, final Optional<StrictMode.ThreadPolicy> threadPolicyOptional,
                    final int threadPolicyMask) {
            mTraceKey = traceKey;
            mThread = Thread.currentThread();
            mThreadPolicyOptional = threadPolicyOptional;
            mThreadPolicyMaskUnderLock = threadPolicyMask;
        }
    }

    /**
     * Locks this {@link ProfiledLock} instance.
     *
     * @param reason Reason code (alphanumeric, granularity not too low and not too high) indicating the
     *     reason this lock has been acquired for.  You can use it to help identify possible problems.
     * @return {@link Key} that needs to be returned to {@link #unlock(Key)}.  <b>DO NOT</b> use multiple keys and
     *     abuse the reentrant property.
     */
    public Key lock(final String reason) {
        Preconditions.checkNotNull(reason, "reason");

        mThreadUsage.checkCurrentThread();
        // An absent policy with a mask of 0 means unlock() skips the StrictMode restore entirely.
        final Optional<StrictMode.ThreadPolicy> threadPolicyOptional = Optional.absent();
        final int threadPolicyMask = 0;

        // Trace the wait for the lock separately from the time the lock is held.
        final TraceKey lockTraceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:%s", mLockName, reason);
        // The lock trace starts before the wait trace, so it covers waiting plus holding. The wait
        // trace ends as soon as the lock is acquired.
        final TraceKey waitTraceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:%s:WaitOnLock", mLockName, reason);
        mLock.lock();
        Profiler.endTrace(waitTraceKey);

        // Record what thread acquired the lock.
        final Key lockKey = new Key(lockTraceKey, threadPolicyOptional, threadPolicyMask);
        // mPendingKeys is a plain HashSet. It is changed only while mLock is held, which
        // serializes access. Each reentrant lock() adds a separate key that needs its own
        // unlock().
        mPendingKeys.add(lockKey);
        return lockKey;
    }

    /**
     * Unlocks {@code this} {@link ProfiledLock} using the given {@link Key} object.
     *
     * @param lockKey {@link Key} returned from a call to {@link #lock(String)} for {@code this} {@link ProfiledLock}
     *     instance.
     */
    public void unlock(final Key lockKey) {
        Preconditions.checkNotNull(lockKey, "key");

        final Thread mustBeThread = lockKey.mThread;
        final Thread actualThread = Thread.currentThread();
        // The thread is checked before the set is touched, so a wrong-thread unlock cannot change
        // mPendingKeys without holding mLock.
        Preconditions.checkState(actualThread == mustBeThread,
                "Method must be invoked from %s thread, instead invoked from %s",
                mustBeThread, actualThread);

        // A second unlock with the same key, or a key from another lock instance, fails here
        // before the underlying lock is released.
        Preconditions.checkState(mPendingKeys.remove(lockKey),
                "Key does not fit in this lock, can only use with the original lock "
                + "instance it was acquired from: %s", lockKey);

        if (lockKey.mThreadPolicyOptional.isPresent()) {
            // Restore the StrictMode policy saved in the key.
            final int threadPolicyMaskDuringUnlock = getThreadPolicyMask();
            // A mismatch is only reported weakly. The saved policy is restored either way.
            if (lockKey.mThreadPolicyMaskUnderLock != threadPolicyMaskDuringUnlock) {
                // A mismatch is only reported weakly, not treated as fatal.
                Preconditions2.checkStateWeakly(lockKey.mThreadPolicyMaskUnderLock == threadPolicyMaskDuringUnlock,
                        "StrictMode thread policy mask does not match between lock & unlock: %s vs. %s",
                        lockKey.mThreadPolicyMaskUnderLock,
                        threadPolicyMaskDuringUnlock);
            }

            StrictMode.setThreadPolicy(lockKey.mThreadPolicyOptional.get());
        }

        // Unlock only after the StrictMode policy has been restored.
        mLock.unlock();
        // The trace ends after release, so it also includes the StrictMode restore.
        Profiler.endTrace(lockKey.mTraceKey);
    }
}
