/*
 * Callers register each state, optionally under a parent, through the returned StateBuilder. They
 * then drive the machine with doTrigger and read getCurrentState.
 */
package com.amazon.avod.fsm;

/**
 * A hierarchical state machine: states are declared with their transitions, then triggers move it
 * from its current state.
 * @param <S> the state type
 * @param <T> the trigger type
 */
public interface StateMachine<S, T> {
    StateBuilder<S, T> setupState(State<S, T> state);

    StateBuilder<S, T> setupState(State<S, T> state, State<S, T> parent);

    /**
     * @return true if the trigger caused a transition.
     */
    boolean doTrigger(Trigger<T> trigger);

    State<S, T> getCurrentState();
}
