package amazon.android.di;

import com.amazon.avod.core.AppInitializationListener;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * We track whether or not the app initialization has passed a certain milestone. For instance,
 * this provides a way to notify other classes that the app initialization has finished and that
 * those classes are free to begin initializing themselves.
 */
public class AppInitializationTracker {

    /**
     * A latch that is awaited until application initialization has passed.
     */
    public final CountDownLatch mAppInitializationLatch = new CountDownLatch(1);

    /**
     * A latch that is awaited until activity initialization has passed.
     */
    public final CountDownLatch mActivityInitializationLatch = new CountDownLatch(1);

    /**
     * The lock to ensure up-to-date mutations to {@link #mRegisteredListeners} and {@link
     * #mPreviouslyNotifiedListeners}.
     */
    public final ProfiledLock mLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);

    /**
     * The set of listeners that have been registered to receive notification of app events.
     */
    public final Set<AppInitializationListener> mRegisteredListeners = new HashSet<AppInitializationListener>();

    /**
     * The set of listeners that have received notifications about app events. This is tracked so
     * that newly added listeners can receive notifications about previous events.
     */
    public final Set<AppInitializationListener> mPreviouslyNotifiedListeners = new HashSet<AppInitializationListener>();

    /**
     * The first initialization error that has occurred. Absent unless an error has occurred.
     */
    public Optional<InitializationErrorCode> mInitializationErrorCode = Optional.absent();

    /**
     * Singleton holder for {@link AppInitializationTracker}.
     */
    public static class SingletonHolder {

        /**
         * The singleton {@link AppInitializationTracker}.
         */
        public static volatile AppInitializationTracker sInstance =
                new AppInitializationTracker(Watchdog.SingletonHolder.INSTANCE);

        private SingletonHolder() {
        }
    }

    public final Watchdog mWatchdog;

    public AppInitializationTracker(final Watchdog watchdog) {
        new CountDownLatch(1);
        Preconditions.checkNotNull(watchdog, "watchdog");
        mWatchdog = watchdog;
    }

    /**
     * Notify registered listeners if any listenable events have occurred.
     */
    public final void notifyIfNecessary() {
        // Callers must already hold mLock. The listener sets are read and changed here without
        // taking the lock.
        this.mLock.checkLocked("notifyIfNecessary");
        // Only the error event is delivered. Each listener gets it at most once, and listeners
        // that register later receive the stored error on the next call.
        if (this.mInitializationErrorCode.isPresent()) {
            for (final AppInitializationListener l : this.mRegisteredListeners) {
                if (!this.mPreviouslyNotifiedListeners.contains(l)) {
                    l.onInitializationError(this.mInitializationErrorCode.get());
                    this.mPreviouslyNotifiedListeners.add(l);
                }
            }
        }
    }

    public void waitUntilAfterApplicationInitializationUninterruptibly(final String waitingComponent) {
        // Throws IllegalArgumentException for null or "" before any waiting starts.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(waitingComponent), "waitingComponent must not be empty/null");
        // Blocks until the latch reaches zero. Interrupts do not end the wait.
        awaitUninterruptibly(this.mAppInitializationLatch, "AppInitialization", waitingComponent);
    }

    public void waitUntilAfterActivityInitializationUninterruptibly(final String waitingComponent) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(waitingComponent), "waitingComponent must not be empty/null");
        awaitUninterruptibly(this.mActivityInitializationLatch, "ActivityInitialization", waitingComponent);
    }

    public void notifyInitializationError(final InitializationException ie) {
        Throwables2.propagateIfWeakMode("InitializationError", ie);
        // This flag is set before the lock is taken, so it is recorded even while another thread
        // holds mLock.
        this.mWatchdog.mHasTerminalInitializationErrorOccurred = true;
        final ProfiledLock.Key key = this.mLock.lock("notifyInitializationError");
        try {
            // The counter counts every reported error, including those after the first, while only
            // the first error code is kept.
            Profiler.incrementCounter("InitializationErrorCode:" + ie.mErrorCode);
            // Keeps the first reported error code
            this.mInitializationErrorCode = Optional.of(this.mInitializationErrorCode.or(ie.mErrorCode));
            // This runs inside the lock because notifyIfNecessary requires mLock to be held.
            this.notifyIfNecessary();
        } finally {
            // Unlocking in finally releases mLock even if a listener throws.
            this.mLock.unlock(key);
        }
    }

    private static void awaitUninterruptibly(
            final CountDownLatch latch,
            final String traceName,
            final String waitingComponent) {
        // For example, traceName "AppInitialization" with component "Player" gives the trace
        // "WaitForAppInitializationUninterruptibly:Player".
        final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.VERBOSE, "WaitFor%sUninterruptibly:%s", traceName, waitingComponent);
        Uninterruptibles.awaitUninterruptibly(latch);
        Profiler.endTrace(trace);
    }
}
