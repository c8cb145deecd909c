package com.amazon.avod.util;

import android.os.Debug;
import android.os.SystemClock;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.Watchdog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A {@link CountDownLatch} like class whose initialization is watched by a {@link Watchdog}, which can
 * fail if initialization is not completed within a fixed amount of time.
 *
 * <p>The latch is also augmented with traces in the {@link Profiler} so that hangs on initialization
 * can be correlated with what failed to initialize.</p>
 */
public class InitializationLatch {
    /**
     * Moves only forward, NotInitialized to Initializing in start() and then to Initialized in
     * complete(), each by compare-and-set, so each transition happens once.
     */
    public enum State {
        /** Initialization has not started. */
        NotInitialized,
        /** Initialize is running (between start and complete). */
        Initializing,
        /** Initialization has completed. */
        Initialized,
    }

    /** The minimum timeout unit that we allow for initialization. */
    public static final TimeUnit MINIMUM_TIMEOUT_UNITS = TimeUnit.SECONDS;

    /** The minimum timeout in minimum timeout units for initialization. */
    private static final long MINIMUM_TIMEOUT = MINIMUM_TIMEOUT_UNITS.toSeconds(30L);

    /** The human readable component name being initialized. */
    public final String mComponentName;

    /** The state that backs the latch. */
    public final AtomicReference<State> mInitializationState = new AtomicReference<>(State.NotInitialized);

    /** The latch being backed. */
    public final CountDownLatch mInitializationLatch = new CountDownLatch(1);

    /** The watchdog to assign the timeout promise to. */
    public final Watchdog mWatchdog;

    /** The promise of initialization. Assigned when {@link #start(long, TimeUnit)} is called. */
    public InitializationLatchPromise mInitializationPromise;

    /** The thread that we started initialization on. */
    public volatile long mInitializationThreadId;

    /** Stores progress on long initialize operations in order to facilitate debugging. */
    public volatile Optional<String> mProgress = Optional.absent();

    /** A trace level metric begun when initialize is kicked off that ends when complete is invoked. */
    public TraceKey mInitializeKey = null;

    /** A trace level metric begun when an update progress call is made and ended once the next is hit. */
    public TraceKey mProgressKey = null;

	/**
	 * Constructs an {@link InitializationLatch} named after the class of the given object, watched by
	 * the shared {@link Watchdog}.
	 *
	 * @param obj An instance of the object being initialized (class name will be tagged).
	 */
	public InitializationLatch(final Object obj) {
		// Names the component after the object's simple class name.
		this(obj.getClass().getSimpleName(), Watchdog.SingletonHolder.INSTANCE);
	}

	/**
	 * Both arguments are required; null throws NullPointerException here rather than later in
	 * start() or toString().
	 */
	public InitializationLatch(final String componentName, final Watchdog watchdog) {
		mComponentName = Preconditions.checkNotNull(componentName, "componentName");
		mWatchdog = Preconditions.checkNotNull(watchdog, "watchdog");
	}

	/** Checks that we are on the same thread the {@link #start(long, TimeUnit)} occurred on. */
	public final void checkInitializationThread(final String methodName) {
		Preconditions.checkNotNull(methodName, "methodName");
		final long currentThreadId = Thread.currentThread().getId();
		Preconditions.checkState(mInitializationThreadId == currentThreadId, "%s: %s must be invoked on thread %s "
				+ "must be invoked the same thread as start (%s)", mComponentName, methodName, currentThreadId, mInitializationThreadId);
	}

	/**
	 * Throws if initialization has not completed.
	 * @throws IllegalStateException If initialization has not completed.
	 */
	public void checkInitialized() {
		Preconditions.checkState(isInitialized(), "%s must be initialized prior to use", mComponentName);
	}

	/**
	 * Throws if initialization has not started.
	 * @throws IllegalStateException If initialization has not started.
	 */
	public void checkStarted() {
		Preconditions.checkState(mInitializationState.get() != State.NotInitialized,
				"%s cannot be called before initialization has started", mComponentName);
	}

	/**
	 * Marks the ending of the initialization, this latch will no longer fail on initialization.
	 *
	 * @throws IllegalStateException if complete is invoked not on the same thread {@link #start(long, TimeUnit)}
	 *         is invoked on or {@link #complete()} is invoked twice or before {@link #start(long, TimeUnit)}.
	 */
	public void complete() {
		checkInitializationThread("complete");
		// This state check runs before the promise is read below, so mInitializationPromise is
		// known to be set by start() when it is used.
		Preconditions.checkState(mInitializationState.compareAndSet(State.Initializing, State.Initialized),
				"Initialization of %s cannot be completed from %s state", mComponentName, mInitializationState.get());
		DLog.logf("Completed initialize for %s", this.mComponentName);

		// End known "initialization" trace (if active).
		Profiler.endTrace(mProgressKey);
		Profiler.endTrace(mInitializeKey);
		mProgress = Optional.absent();

		// Released only after the traces have ended. Waiters in
		// waitOnInitializationUninterruptibly() resume here, before the late-completion report
		// below.
		mInitializationLatch.countDown();

		// Determine if timeout had previously been broken, and if so, log this occurrence to Profiler
		final InitializationLatchPromise promise = mInitializationPromise;
		final long timeoutMillis = promise.mTimeoutUnits.toMillis(promise.mTimeout);
		final long nowMillis = SystemClock.elapsedRealtime();
		// Equivalent to elapsed time exceeding the timeout. For example, a start at 1000 ms with a
		// 30 s timeout that completes at 32000 ms gives 32000 - 30000 = 2000 > 1000, so 31000 ms
		// is reported.
		if (nowMillis - timeoutMillis > promise.mStartTimeMillis) {
			final long elapsedMillis = nowMillis - promise.mStartTimeMillis;
			// Get the unique identifier of the promisor for specific reporting of irregular behavior
			final InitializationLatch promisor = (InitializationLatch) promise.mPromisor.get();
			final String promisorId = promisor != null
					? String.format(Locale.US, "InitializationLatchPromiseBroken:%s", promisor.mComponentName)
					: "InitializationLatchPromiseBroken";

			// Fire the metric to Profiler
			Profiler.reportTimerMetric(new SimpleTimerMetric(promisorId, promise.mStartTimeMillis, elapsedMillis));
		}
	}

	/**
	 * Warning this method does a volatile memory read, ideally only call once or twice.
	 *
	 * @return Returns {@code true} if initialization can be guaranteed to have completed by this
	 *         thread, else {@code false}.
	 */
	public boolean isInitialized() {
		return mInitializationState.get() == State.Initialized;
	}

	/**
	 * Starts the initialization countdown. Initialization traces are emitted at
	 * {@link com.amazon.avod.perf.Profiler.TraceLevel#INFO}.
	 *
	 * @param timeout The time to wait.
	 * @param timeoutUnits The time unit units.
	 *
	 * @throws IllegalStateException If start is called more than once.
	 */
	public void start(final long timeout, final TimeUnit timeoutUnits) {
		final Profiler.TraceLevel traceLevel = Profiler.TraceLevel.INFO;
		Preconditions2.checkNonNegative(timeout, "timeout");
		Preconditions.checkNotNull(timeoutUnits, "timeoutUnits");
		Preconditions.checkNotNull(traceLevel, "traceLevel");
		Preconditions.checkState(mInitializationState.compareAndSet(State.NotInitialized, State.Initializing),
				"Initialization of %s cannot be started from %s state", mComponentName, mInitializationState.get());
		// Recorded after the state change succeeds, so a rejected second start() does not change
		// the owning thread.
		mInitializationThreadId = Thread.currentThread().getId();
		DLog.logf("Entered initialize for %s", mComponentName);
		mInitializeKey = Profiler.beginTrace(traceLevel, "%s:Initialization", mComponentName);

		// Sub-second precision is dropped before the comparison.
		final long timeoutSeconds = timeoutUnits.toSeconds(timeout);
		long maximumTimeout = timeout;
		TimeUnit maximumTimeoutUnits = timeoutUnits;
		// Timeouts of up to 30 seconds are raised to exactly 30 seconds. For example, 5000 ms
		// becomes 30 s, and so does 30500 ms, since it truncates to 30 s. Longer timeouts keep
		// their original value and unit.
		if (timeoutSeconds <= MINIMUM_TIMEOUT) {
			maximumTimeout = MINIMUM_TIMEOUT;
			maximumTimeoutUnits = MINIMUM_TIMEOUT_UNITS;
		}

		// The promise must be created after the state change above, because its constructor
		// rejects a latch that is still NotInitialized.
		final InitializationLatchPromise promise = new InitializationLatchPromise(
				this,
				maximumTimeout,
				maximumTimeoutUnits);
		mInitializationPromise = promise;

		// Hand the promise to the watchdog, which asserts it is fulfilled once its timeout elapses.
		Preconditions.checkNotNull(promise, "promise");
		// No timeout is registered while a debugger is attached, since pausing at breakpoints
		// would run past the deadline. No timeout is registered either before the watchdog is
		// initialized. Such a latch is never timed by the watchdog.
		if (mWatchdog.mIsInitialized.get() && !Debug.isDebuggerConnected()) {
			// Both watchdog maps and the scheduled check are updated together under the watchdog's
			// lock.
			synchronized (mWatchdog.mLock) {
				final Watchdog.CommittedPromise committedPromise = new Watchdog.CommittedPromise(promise);
				mWatchdog.mWatchedPromises.put(promise, committedPromise);
				final ScheduledFuture<?> promiseTimeout = mWatchdog.mExecutor.schedule(
						mWatchdog.new AssertPromiseFulfilled(committedPromise), promise.mTimeout, promise.mTimeoutUnits);
				mWatchdog.mWatchedPromiseTimeouts.put(promise, promiseTimeout);
			}
		}
	}

	@Override
	public String toString() {
		// Read once into a local, because mProgress is volatile and could change between
		// isPresent() and get().
		final Optional<String> progress = mProgress;
		if (progress.isPresent()) {
			return String.format(Locale.US, "%s:%s", mComponentName, progress.get());
		} else {
			return mComponentName;
		}
	}

	/**
	 * It's a good idea to call this when your initialization operation is at risk of being long or
	 * need for lots and lots and lots of async calls, this will ensure progress can be seen in the
	 * traces and restarts the watchdog timeout of the initialization. To preserve understandability
	 * you should include all relevant context for a given component in this message.
	 *
	 * @throws IllegalStateException If this call is not made from the same thread as
	 * {@link #start(long, TimeUnit)} or if initialization is not running (between start and complete).
	 */
	public void updateProgress(final String currentProgress) {
		Preconditions.checkNotNull(currentProgress, "currentProgress");
		checkInitializationThread("updateProgress");
		// Calls after complete(), or before start(), throw even on the initializing thread.
		Preconditions.checkState(mInitializationState.get() == State.Initializing, "Can only update "
				+ "progress while in initialization is running (between start and complete");
		// Ends the previous step's trace so that each progress step gets its own trace span.
		Profiler.endTrace(mProgressKey);
		mProgressKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:Initialization:%s", mComponentName, currentProgress);

		mProgress = Optional.of(currentProgress);

		// Restart the watchdog timeout of the initialization promise now that progress was made.
		final Watchdog.Promise promise = mInitializationPromise;
		Preconditions.checkNotNull(promise, "promise");
		if (mWatchdog.mIsInitialized.get() && !Debug.isDebuggerConnected()) {
			synchronized (mWatchdog.mLock) {
				final ScheduledFuture<?> promiseTimeout = mWatchdog.mWatchedPromiseTimeouts.get(promise);
				// There is nothing to reschedule if no timeout was registered at start(), for
				// example because a debugger was attached.
				if (promiseTimeout != null) {
					// Only the watchdog deadline restarts; the new check gets the full timeout
					// from now. mStartTimeMillis keeps the start time, so complete() still
					// measures the total time since start().
					promiseTimeout.cancel(true);
					final Watchdog.CommittedPromise committedPromise = mWatchdog.mWatchedPromises.get(promise);
					final ScheduledFuture<?> newPromiseTimeout = mWatchdog.mExecutor.schedule(
							mWatchdog.new AssertPromiseFulfilled(committedPromise), promise.mTimeout, promise.mTimeoutUnits);
					mWatchdog.mWatchedPromiseTimeouts.put(promise, newPromiseTimeout);
				}
			}
		}
	}

	/** Ensures that a completion is reached before allowing the current thread to continue. */
	public void waitOnInitializationUninterruptibly() {
		final State currentState = mInitializationState.get();
		// This fast path skips the log line and the trace when initialization has already
		// completed.
		if (currentState == State.Initialized) {
			return;
		}
		DLog.logf("Waiting for %s to initialize, current state %s", mComponentName, currentState);
		final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.VERBOSE,
				"%s:WaitOnInitializationUninterruptibly", mComponentName);
		try {
			// Blocks until complete() is called, including when start() was never called.
			// Interrupts do not end the wait.
			Uninterruptibles.awaitUninterruptibly(mInitializationLatch);
		} finally {
			Profiler.endTrace(traceKey);
		}
	}

	/**
	 * This is a specialized {@link Watchdog.Promise} which is fulfilled once the latch is initialized and
	 * remembers when the initialization was started.
	 */
	public static class InitializationLatchPromise extends Watchdog.Promise {
		/** Timepoint for when the InitializationLatch was started, in elapsed realtime millis */
		public final long mStartTimeMillis;

		public InitializationLatchPromise(final InitializationLatch promisor, final long duration, final TimeUnit units) {
			super(promisor, duration, units);
			// This guard holds because start() switches to Initializing before it constructs the
			// promise.
			Preconditions.checkState(promisor.mInitializationState.get() != State.NotInitialized,
					"You must start initialization of the latch before you watch it or watch may throw false positives");
			// Elapsed realtime keeps counting through deep sleep and is not affected by wall-clock
			// changes, so it matches the SystemClock.elapsedRealtime() read in complete().
			mStartTimeMillis = SystemClock.elapsedRealtime();
		}

		@Override
		public boolean isFulfilled(final Object initializationLatchPromisor) {
			return ((InitializationLatch) initializationLatchPromisor).isInitialized();
		}
	}
}
