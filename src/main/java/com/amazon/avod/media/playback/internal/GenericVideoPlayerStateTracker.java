package com.amazon.avod.media.playback.internal;

import com.amazon.avod.util.DLog;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * Responsible for keeping track of the playback state of a video player while also supporting the dispatching of
 * state change events to registered listeners.
 */
public class GenericVideoPlayerStateTracker {

    /**
     * Listener for playback state changes.
     */
    public interface StateChangeListener {
        /**
         * changeState calls this while holding the tracker's mutex, so a slow listener delays
         * every other state change. Wrap it in AsynchronousStateChangeListenerDelegate to avoid
         * that.
         */
        void onStateChange(GenericVideoPlayerState previousState, GenericVideoPlayerState newState);
    }

    /**
     * Delegates state change updates to an executor service to prevent blocking behavior.
     */
    public static class AsynchronousStateChangeListenerDelegate implements StateChangeListener {

        public final ExecutorService mExecutor;
        public final StateChangeListener mDelegate;

        public AsynchronousStateChangeListenerDelegate(final ExecutorService executor,
                                                       final StateChangeListener delegate) {
            // Only the executor is null-checked. A null delegate is accepted here and fails later,
            // on the executor's thread, when the task runs.
            mExecutor = Objects.requireNonNull(executor);
            mDelegate = delegate;
        }

        @Override
        public void onStateChange(final GenericVideoPlayerState previousState,
                                  final GenericVideoPlayerState newState) {
            // Both states are captured per call, so the delegate receives the values of this
            // transition. Delivery order across transitions is whatever order the executor runs
            // the tasks in.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onStateChange(previousState, newState);
                }
            });
        }
    }

    public final Object mStateMutex = new Object();
    public GenericVideoPlayerState mState = GenericVideoPlayerState.UNINITIALIZED;
    /**
     * This field is read inside changeState under mStateMutex. When it is null, transitions are
     * only logged.
     */
    public StateChangeListener mListener;

    /**
     * Changes state to the value provided by {@code newState} if this is a legal transition. If this transition
     * is illegal, then no state change occurs ({@link GenericVideoPlayerState#TERMINATED} will not transition
     * out to anything else! That is forever final).
     * @param newState the state to transition to
     */
    public void changeState(final GenericVideoPlayerState newState) {
        synchronized (mStateMutex) {
            // Setting the current state again does nothing: there is no log entry and no callback.
            if (mState != newState) {
                final GenericVideoPlayerState previousState = mState;

                // Once the tracker is TERMINATED it never leaves that state. Later requests are
                // only logged as warnings.
                if (previousState != GenericVideoPlayerState.TERMINATED) {
                    mState = newState;
                    final StateChangeListener listener = mListener;

                    DLog.logf("Player state transition %s --> %s", previousState, newState);

                    if (listener != null) {
                        // The listener runs inside the synchronized block, so it sees transitions
                        // one at a time, in the order they were applied.
                        listener.onStateChange(previousState, newState);
                    }
                } else {
                    DLog.warnf("There is no valid transition from state %s to %s", previousState, newState);
                }
            }
        }
    }
}
