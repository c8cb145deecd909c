/*
 * Records transitions that all start from one fixed state into a shared transition table. Each
 * registration is keyed by that state and its trigger, and duplicates are rejected. The builder
 * returns itself, so registrations can be chained.
 */
package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.amazon.avod.fsm.StateBuilder;
import com.google.common.base.Preconditions;

/**
 * Concrete state builder intended to accumulate transitions to add to a {@link TransitionTable}.
 *
 * @param <S> type of State
 * @param <T> type of Transition Trigger
 */
public class ConcreteStateBuilder<S, T> implements StateBuilder<S, T> {
    public final State<S, T> mState;
    public final TransitionTable<S, T> mTransitionTable;

    public ConcreteStateBuilder(final State<S, T> state, final TransitionTable<S, T> transitionTable) {
        mState = Preconditions.checkNotNull(state);
        mTransitionTable = Preconditions.checkNotNull(transitionTable);
    }

    @Override
    public StateBuilder<S, T> registerTransition(final T trigger, final State<S, T> toState) {
        Preconditions.checkNotNull(trigger);
        Preconditions.checkNotNull(toState);

        Preconditions.checkNotNull(mState, "fromState");
        Preconditions.checkNotNull(toState, "toState");
        Preconditions.checkNotNull(trigger, "trigger");
        // The key pairs this builder's own state with the trigger, so each state may hold at most
        // one target per trigger.
        final TransitionTable<S, T>.Key key = mTransitionTable.new Key(mState, trigger);
        // Registering the same trigger twice for one state throws IllegalStateException instead of
        // overwriting the earlier target.
        Preconditions.checkState(!mTransitionTable.mTransitions.containsKey(key), "Transition already exists for %s", key);
        mTransitionTable.mTransitions.put(key, new Transition<>(mState, toState, trigger));
        return this;
    }
}
