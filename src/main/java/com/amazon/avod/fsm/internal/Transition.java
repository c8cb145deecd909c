package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;

import java.util.Locale;

/**
 * A single transition, which initially starts in {@link #mFromState} and then enters {@link #mToState} due
 * to {@link #mTrigger}.
 *
 * @param <S> Represents the entity being transitioned.
 * @param <T> Represents the trigger type initiating the transition.
 */
public class Transition<S, T> {
    /** The {@link State} in which this transition starts. */
    public final State<S, T> mFromState;
    /** The {@link State} into which this transition moves. */
    public final State<S, T> mToState;
    /** Event which causes this transition to occur. */
    public final T mTrigger;

    /**
     * Creates a new instance of a state transition.
     *
     * @param fromState {@link State} from which this transition occurs.
     * @param toState New {@link State} into which this transition enters.
     * @param trigger Event which causes this transition to be activated.
     */
    public Transition(final State<S, T> fromState, final State<S, T> toState, final T trigger) {
        // None of the arguments are checked. Null values are kept and print as "null".
        mFromState = fromState;
        mToState = toState;
        mTrigger = trigger;
    }

    @Override
    public String toString() {
        // Locale.US keeps the text the same whatever the device locale is.
        return String.format(Locale.US, "[from:%s, to:%s, trigger:%s]", mFromState, mToState, mTrigger);
    }
}
