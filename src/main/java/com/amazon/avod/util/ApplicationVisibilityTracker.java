package com.amazon.avod.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Singleton class that allows consumers to register for callbacks when the {@link ApplicationVisibility} changes.
 */
public class ApplicationVisibilityTracker {

    /** Guards the variables used for notifying state changes to {@link #mListeners}.
     *
     * mCurrentState and mPreviousState are initialized in initializeOnAppCreate and always updated in a single synchronized block.
     * They define what the notification looks like for consumers.
     **/
    public final Object mStateTransitionLock = new Object();
    /**
     * Set only in initializeOnAppCreate; listener registration and transitions post to mHandler,
     * so that method must run first.
     */
    public Handler mHandler;
    public PowerManager mPowerManager;
    public ApplicationVisibility mCurrentState;
    public ApplicationVisibility mPreviousState;

    /** Defines pairs of consumer listeners that will want to receive callbacks and the delay in milliseconds between leaving the foreground and
     * notifying the callback that the application is in a background state. */
    public final Map<ApplicationVisibilityListener, Long> mListeners = new ConcurrentHashMap<>();

    /** Stores the current runnable that will notify listeners of application visibility changed. */
    public final Map<ApplicationVisibilityListener, NotifyRunnable> mCurrentRunnables = new ConcurrentHashMap<>();

    /** Initialization state and the number of running activities. */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Any count above zero is treated as the app being in the foreground when a state is computed.
     */
    public final AtomicInteger mNumRunningActivities = new AtomicInteger(0);

    /**
     * Allows listeners to register for visibility events. This will immediately trigger a callback to indicate the current
     * visibility.
     */
    public void addAppVisibilityListenerWithImmediateCallback(@Nonnull final ApplicationVisibilityListener visibilityListener) {
        addAppVisibilityListenerWithImmediateCallback(visibilityListener, 0L);
    }

    /**
     * As above, with background notifications delayed by leaveForegroundDelayMs.
     */
    public void addAppVisibilityListenerWithImmediateCallback(@Nonnull final ApplicationVisibilityListener visibilityListener, final long leaveForegroundDelayMs) {
        Preconditions.checkNotNull(visibilityListener, "listener");
        // A delay of zero means background notifications are posted immediately, like every other
        // transition.
        Preconditions2.checkAtLeast(leaveForegroundDelayMs, 0L, "Delay must be >= 0");

        // Keyed by listener, so registering the same listener again replaces its delay instead of
        // adding a second entry.
        mListeners.put(visibilityListener, leaveForegroundDelayMs);
        synchronized (mStateTransitionLock) {
            // Both states are read under the lock so the immediate callback gets a consistent
            // pair. It runs later on the main looper, outside the lock. Before any transition, the
            // old state is DEVICE_INACTIVE_IN_BACKGROUND.
            mHandler.post(new NotifyRunnable(visibilityListener, mPreviousState, mCurrentState));
        }
    }

    /**
     * Returns the current {@link ApplicationVisibility}.
     */
    @Nonnull
    public ApplicationVisibility getApplicationVisibility() {
        // Prevents reading the state before initializeOnAppCreate has assigned it.
        mInitializationLatch.checkInitialized();
        synchronized (mStateTransitionLock) {
            return mCurrentState;
        }
    }

    /**
     * Initializes the {@link ApplicationVisibility} at the point of creation, reading the screen state
     * ({@link PowerManager#isInteractive()}) and registering for screen on/off broadcasts.
     *
     * Since this blocks the startup flow, please limit the code added to this function to include no IO at all.
     *
     * @param context The application context.
     */
    public void initializeOnAppCreate(@Nonnull final Context context) {
        // Started before any state is set and completed only after both states are assigned.
        mInitializationLatch.start(120, TimeUnit.SECONDS);

        Preconditions.checkNotNull(context, "context");

        // Callbacks are posted to the main looper, so listeners are always invoked on the main
        // thread.
        mHandler =  new Handler(context.getMainLooper());

        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on/off broadcasts drive later transitions through transitionTo.
        context.registerReceiver(new com.amazon.avod.util.ApplicationVisibilityTracker.DeviceInteractiveBroadcastReceiver(), intentFilter);

        synchronized (mStateTransitionLock) {
            // Seeds a non-null old state for the first callback, since NotifyRunnable rejects
            // null.
            mPreviousState = ApplicationVisibility.DEVICE_INACTIVE_IN_BACKGROUND;
            final boolean isAppInForeground = mNumRunningActivities.get() > 0;
            mCurrentState = ApplicationVisibility.fromValues(isAppInForeground, mPowerManager.isInteractive());
        }

        mInitializationLatch.complete();
    }

    /**
     * This method will attempt to notify the entire list of listeners.  There are a variety of cases:
     * 1. If the application was in the background and is now in the foreground, then the callback is triggered immediately.
     * 2. If the delay is 0 then the callback is triggered immediately.
     * 3. If the application was in the foreground and is now in the background, then the callback is delayed by the listener's delay period.
     * 4. If the foreground state did not change, then the callback is triggered immediately.
     * 5. If an existing runnable is pending and a new transition to or from the background/foreground is triggered, then the
     * old runnable is cancelled completely and the new runnable takes precedence. If the app quickly transitions away
     * from background and back to foreground before the delay expires, the listener will NOT be told about the background state.
     */
    public final void startNotifyCallbacks(@Nonnull final ApplicationVisibility oldState, @Nonnull final  ApplicationVisibility newState) {
        DLog.logf("%s: old visibility %s, new visibility %s",
                com.amazon.avod.util.ApplicationVisibilityTracker.class.getSimpleName(), oldState, newState);

        // Only a change of mIsAppInForeground counts here. A screen-only change sets neither flag,
        // leaves pending delayed callbacks in place and notifies immediately.
        final boolean isNowForeground = ! oldState.mIsAppInForeground && newState.mIsAppInForeground;
        final boolean isNowBackground = oldState.mIsAppInForeground && ! newState.mIsAppInForeground;

        //Notify each of the currently registered listeners.
        for (final Map.Entry<ApplicationVisibilityListener, Long> currentListener : mListeners.entrySet()) {
            //If we are entering any foreground or background state then remove any pending callback that is waiting.
            if (isNowForeground || isNowBackground) {
                // Cancels a still-pending delayed background callback, so a quick return to the
                // foreground suppresses the stale background notification.
                NotifyRunnable runnable = mCurrentRunnables.remove(currentListener.getKey());
                mHandler.removeCallbacks(runnable);
            }

            //The runnable is unaware of any delay requested by the listener. Delayed runnables are registered in mCurrentRunnables
            //so that if the app switches states again before the callback runs, the callback can be removed.
            NotifyRunnable runnableToExecute = new NotifyRunnable(currentListener.getKey(), oldState, newState);

            //Only a move to the background with a positive delay is delayed; everything else is notified immediately.
            if (isNowBackground && currentListener.getValue() > 0L) {
                // The delay is the listener's registered value. For example, 500 fires the
                // background notification 500 ms after leaving the foreground unless a later
                // transition cancels it.
                mHandler.postDelayed(runnableToExecute, currentListener.getValue());

                //Only add this to the current callbacks if something was entering the background.
                mCurrentRunnables.put(currentListener.getKey(), runnableToExecute);
            } else {
                mHandler.post(runnableToExecute);
            }
        }
    }

    /**
     * Transitions to the new state while holding the lock. If the new state is the same, return without notifying callbacks.
     */
    public final void transitionTo(@Nonnull final ApplicationVisibility newState) {
        // Holding the lock through startNotifyCallbacks keeps two concurrent transitions from
        // interleaving their cancel-and-post steps.
        synchronized (mStateTransitionLock) {
            ApplicationVisibility currentState = mCurrentState;
            // Updated even when the state is unchanged, so after a repeated state both fields are
            // equal.
            mPreviousState = currentState;
            mCurrentState = newState;

            // On an unchanged state the fields are still written, but no listener is notified.
            if (newState == currentState) {
                return;
            }

            startNotifyCallbacks(currentState, newState);
        }
    }

     /**
     * A runnable that notifies a listener of a visibility change.
     */
    public class NotifyRunnable implements Runnable {
        /**
         * States are captured at transition time, so a delayed run reports the transition that
         * scheduled it, not the current state.
         */
        public final ApplicationVisibilityListener mListener;
        public final ApplicationVisibility mOldState;
        public final ApplicationVisibility mNewState;

        public NotifyRunnable(@Nonnull ApplicationVisibilityListener listener,
                              @Nonnull ApplicationVisibility oldState,
                              @Nonnull ApplicationVisibility newState) {
            mListener = Preconditions.checkNotNull(listener, "listener");
            mOldState = Preconditions.checkNotNull(oldState, "oldState");
            mNewState = Preconditions.checkNotNull(newState, "newState");
        }

        @Override
        public void run() {
            //We should not grab the lock when notifying the listener since we don't even know what it might do in this callback.
            mListener.onApplicationVisibilityChanged(mOldState, mNewState);
            // Clears the pending entry for this listener once it has been notified.
            mCurrentRunnables.remove(mListener, this);
        }
    }

    /**
     * Handler for changes to device interactive state. Runs on the main thread, so it must stay short.
     */
    public class DeviceInteractiveBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();
            // Any other action is ignored; only screen on/off is registered in the filter.
            final boolean isScreenOff = Intent.ACTION_SCREEN_OFF.equals(intentAction);
            final boolean isScreenOn = Intent.ACTION_SCREEN_ON.equals(intentAction);

            if (isScreenOff || isScreenOn) {
                DLog.logf("%s: Received %s request.", DeviceInteractiveBroadcastReceiver.class.getSimpleName(), intent.getAction());

                // SCREEN_ON maps to interactive. Foreground is recomputed from the activity count
                // when the broadcast arrives.
                ApplicationVisibility newState = ApplicationVisibility.fromValues(
                                mNumRunningActivities.get() > 0 , isScreenOn);
                transitionTo(newState);
            }
        }
    }

    /**
     * Contains the singleton instance of this class.
     */
    public static class Holder {
        /**
         * The singleton instance of this class.
         */
        public static volatile ApplicationVisibilityTracker sInstance = new ApplicationVisibilityTracker();
    }

    /**
     * Interface that consumers must implement to receive callbacks on visibility changed.
     *
     * Anonymous listeners SHOULD NOT be registered since they cannot be reliably cleaned up.
     */
    public interface ApplicationVisibilityListener {
        /**
         * Called when the {@link ApplicationVisibility} changes.
         */
        void onApplicationVisibilityChanged(@Nonnull ApplicationVisibility oldVisibility, @Nonnull ApplicationVisibility newVisibility);
    }
}
