/*
 * Each state gives a type value and hooks that run when the machine moves into it or out of it.
 */
package com.amazon.avod.fsm;

/**
 * A state of a {@link StateMachine}, entered and exited on the trigger that caused the transition.
 * @param <S> the state type
 * @param <T> the trigger type
 */
public interface State<S, T> {
    S getType();

    void enter(Trigger<T> trigger);

    void exit(Trigger<T> trigger);
}
