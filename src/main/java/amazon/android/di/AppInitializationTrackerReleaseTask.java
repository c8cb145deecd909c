/*
 * Runs once, off the main thread because it sleeps: it waits two seconds, reads the app's
 * visibility state and, only when the app is in the background, counts down the tracker's activity
 * initialization latch. The task shares that latch with the tracker it was built with, and the
 * state lock with the global visibility tracker.
 */
package amazon.android.di;

import android.os.SystemClock;

import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;

import java.util.Objects;

public final class AppInitializationTrackerReleaseTask implements Runnable {
    public final AppInitializationTracker mTracker;

    public AppInitializationTrackerReleaseTask(
            final AppInitializationTracker appInitializationTracker) {
        this.mTracker = appInitializationTracker;
    }

    /**
     * After a grace period, releases the activity initialization latch if the app is not in the
     * foreground.
     */
    @Override
    public final void run() {
        final AppInitializationTracker appInitializationTracker = this.mTracker;
        // A null tracker is accepted at construction and fails here, at run time, with
        // NullPointerException before any sleep.
        Objects.requireNonNull(appInitializationTracker);
        // Blocks the running thread for 2000 ms before visibility is checked.
        SystemClock.sleep(2000L);
        final ApplicationVisibilityTracker visibilityTracker = ApplicationVisibilityTracker.Holder.sInstance;
        // Runs before the state is read, so the visibility tracker's own initialization is checked
        // first.
        visibilityTracker.mInitializationLatch.checkInitialized();
        final ApplicationVisibility currentState;
        // The state is read under the visibility tracker's lock so that it matches a completed
        // transition.
        synchronized (visibilityTracker.mStateTransitionLock) {
            currentState = visibilityTracker.mCurrentState;
        }
        // In the foreground the latch is left untouched here. Counting down a latch that is
        // already zero has no effect.
        if (!currentState.mIsAppInForeground) {
            appInitializationTracker.mActivityInitializationLatch.countDown();
        }
    }
}
