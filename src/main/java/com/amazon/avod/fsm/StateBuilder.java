package com.amazon.avod.fsm;

/**
 * Declares the transitions out of one state.
 */
public interface StateBuilder<S, T> {
    StateBuilder<S, T> registerTransition(T trigger, State<S, T> toState);
}
