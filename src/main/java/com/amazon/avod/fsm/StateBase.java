/*
 * A base for states. enter and exit do nothing by default, toString gives the subclass's simple
 * name for logs, and the stored machine lets a state fire triggers on its own machine.
 */
package com.amazon.avod.fsm;

import com.google.common.base.Preconditions;

/**
 * A {@link State} that knows its state machine, so it can fire triggers on it.
 * @param <S> the state type
 * @param <T> the trigger type
 */
public abstract class StateBase<S, T> implements State<S, T> {
    public final StateMachine<S, T> mStateMachine;

    public StateBase(final StateMachine<S, T> stateMachine) {
        mStateMachine = Preconditions.checkNotNull(stateMachine, "stateMachine");
    }

    /** Nothing to do on entering, unless a state says otherwise. */
    @Override
    public void enter(final Trigger<T> trigger) {
    }

    /** Nothing to do on leaving, unless a state says otherwise. */
    @Override
    public void exit(final Trigger<T> trigger) {
    }

    public boolean doTrigger(final Trigger<T> trigger) {
        // Returns the machine's answer, which is true only when a transition took place.
        return mStateMachine.doTrigger(trigger);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
