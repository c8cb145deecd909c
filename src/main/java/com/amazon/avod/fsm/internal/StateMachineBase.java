package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.amazon.avod.fsm.StateBuilder;
import com.amazon.avod.fsm.StateMachine;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * A base class to help in the implementation of a state machine.
 *
 * @param <S> type of State
 * @param <T> type of Transition Trigger
 */
public abstract class StateMachineBase<S, T> implements StateMachine<S, T> {
    public final TransitionTable<S, T> mTransitionTable;
    public final StateModel<S, T> mStateModel;

    public StateMachineBase() {
        // Starts with an empty transition table and state model.
        this(new TransitionTable<S, T>(), new StateModel<S, T>());
    }

    /**
     * Constructor
     *
     * @param transitionTable the transition table
     * @param stateModel the state model
     */
    public StateMachineBase(final TransitionTable<S, T> transitionTable, final StateModel<S, T> stateModel) {
        mTransitionTable = Preconditions.checkNotNull(transitionTable);
        mStateModel = Preconditions.checkNotNull(stateModel);
    }

    @Override
    public StateBuilder<S, T> setupState(final State<S, T> child) {
        // The one-argument form attaches the state directly under the model's root.
        mStateModel.addState(mStateModel.mRoot, child);
        return new ConcreteStateBuilder<>(child, mTransitionTable);
    }

    @Override
    public StateBuilder<S, T> setupState(final State<S, T> child, final State<S, T> parent) {
        Preconditions.checkNotNull(parent);
        // A parent must have been set up before its children, so states are declared top-down.
        // Otherwise this throws IllegalStateException.
        Preconditions.checkState(mStateModel.mStateMap.containsKey(parent), "Parent state %s was not declared.", parent);
        mStateModel.addState(mStateModel.mStateMap.get(parent), child);
        return new ConcreteStateBuilder<>(child, mTransitionTable);
    }

    /**
     * Returns the {@link Transition} for the given trigger in the context of the given {@link State}.
     * <p>
     * This makes use of the {@link StateModel} and {@link TransitionTable} classes to resolve transitions that may be in the given state or
     * declared in one of its ancestor states.
     *
     * @param oldState the state to check for transitions.
     * @param trigger the trigger to check for in the given state.
     * @return The transition or null if one could not be found.
     */
    public Transition<S, T> getTransition(final State<S, T> oldState, final T trigger) {
        // The state itself is checked first, then the ancestors in the order getAncestors returns
        // them. The first match wins, so a state's own transition overrides an ancestor's for the
        // same trigger. Inserting at index 0 requires getAncestors to return a mutable list.
        final List<State<S, T>> transitionStates = mStateModel.getAncestors(oldState, mStateModel.mRoot);
        transitionStates.add(0, oldState);

        for (final State<S, T> fromState : transitionStates) {
            Preconditions.checkNotNull(fromState, "fromState");
            // A null trigger throws here on the first pass, before any lookup.
            Preconditions.checkNotNull(trigger, "trigger");
            final TransitionTable<S, T>.Key key = mTransitionTable.new Key(fromState, trigger);
            final Transition<S, T> transition = mTransitionTable.mTransitions.get(key);

            if (null != transition) {
                return transition;
            }
        }

        // Neither the state nor any ancestor has a transition for this trigger.
        return null;
    }

    /**
     * Handle an exception thrown during a transition from a given {@link State}.
     *
     * @param exception The {@code Exception} that was thrown
     * @param fromState the {@code State} that was being transitioned from
     */
    public void handleException(final Exception exception, final State<S, T> fromState) {
        // Intended to be overridden by subclasses.
    }
}
