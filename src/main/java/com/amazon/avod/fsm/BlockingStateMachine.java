/*
 * Runs one trigger at a time because doTrigger and shutdown are synchronized, and each transition
 * runs on the caller's thread. All state changes go through a transitioner built on the inherited
 * state model. start sets the first state. doTrigger looks up the transition for the current state
 * and the trigger's type and hands its target state to the transitioner. shutdown sets the state
 * to null and stops later triggers.
 */
package com.amazon.avod.fsm;

import com.amazon.avod.fsm.internal.AtomicStateTransitioner;
import com.amazon.avod.fsm.internal.StateMachineBase;
import com.amazon.avod.fsm.internal.Transition;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * A {@link StateMachine} that runs each transition (exits and enters) on the calling thread, one
 * trigger at a time; triggers fired while one is handled wait for it.
 * @param <S> the state type
 * @param <T> the trigger type
 */
public class BlockingStateMachine<S, T> extends StateMachineBase<S, T> {
    public final String mName;
    public final AtomicStateTransitioner<S, T> mTransitioner = new AtomicStateTransitioner<>(mStateModel);
    public volatile boolean mIsShutdown = false;

    public BlockingStateMachine(final String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    /**
     * Enters the initial state (and its ancestors).
     */
    public void start(final State<S, T> initialState) {
        // A null current state means the machine has not started, so a second start throws
        // IllegalStateException naming the machine.
        Preconditions.checkState(mTransitioner.getState() == null, "%s already started", mName);
        mTransitioner.setState(initialState, null);
    }

    @Override
    public synchronized boolean doTrigger(final Trigger<T> trigger) {
        Preconditions.checkNotNull(trigger, "trigger");
        final State<S, T> currentState = mTransitioner.getState();
        // Before start or after shutdown, triggers are logged as a warning and dropped with false.
        if (mIsShutdown || currentState == null) {
            DLog.warnf("%s: trigger %s ignored, machine not running", mName, trigger);
            return false;
        }
        final Transition<S, T> transition = getTransition(currentState, trigger.getType());
        // When no transition is registered for this trigger type from the current state, nothing
        // changes and nothing is logged.
        if (transition == null) {
            return false;
        }
        if (doVerboseLogging()) {
            DLog.logf("%s: %s -> %s on %s", mName, currentState, transition.mToState, trigger);
        }
        try {
            mTransitioner.setState(transition.mToState, trigger);
        } catch (final Exception e) {
            handleException(e, currentState);
        }
        return true;
    }

    /**
     * Whether each transition is logged; subclasses turn it on.
     */
    public boolean doVerboseLogging() {
        return false;
    }

    @Override
    public State<S, T> getCurrentState() {
        return mTransitioner.getState();
    }

    /**
     * Exits the current state and its ancestors; later triggers are ignored.
     */
    public synchronized void shutdown() {
        // Skipped when the machine is already shut down or never started, so a second call doesn't
        // change the state again. The flag is set in every case.
        if (!mIsShutdown && mTransitioner.getState() != null) {
            mTransitioner.setState(null, null);
        }
        mIsShutdown = true;
    }

    @Override
    public String toString() {
        return mName;
    }
}
