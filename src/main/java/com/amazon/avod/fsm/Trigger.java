/*
 * The machine picks a transition by getType alone, not by the trigger object.
 */
package com.amazon.avod.fsm;

/**
 * An input to a {@link StateMachine}; transitions are registered by its type.
 * @param <T> the trigger type
 */
public interface Trigger<T> {
    T getType();
}
