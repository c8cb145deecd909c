package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * A minimal utility for managing {@link State} transitions in an atomic fashion.  Proper
 * state transitions as defined by a model are guaranteed and only one state transition can be
 * evaluated at a time.
 *
 * @param <S> Represents the entity being transitioned.
 * @param <T> Represents the trigger type initiating the transition.
 */
public class AtomicStateTransitioner<S, T> {
    /** The state mutex to guarantee atomic transitions. */
    public final Object mStateMutex = new Object();
    /** The exit states in the current transition, separated from the entering trace to allow exiting
     * the correct states before entering. */
    public final List<State<S, T>> mExitStates = new LinkedList<>();
    /** The entering states in the current transition. */
    public final List<State<S, T>> mEnterStates = new LinkedList<>();
    /** The model from which to evaluate transition paths. */
    public final StateModel<S, T> mStateModel;
    /** The current state; null for initial state. */
    public State<S, T> mCurrentState = null;

    /**
     * Creates a new instance of the {@link AtomicStateTransitioner}.
     * @param model Modeling data for the transitions represented by this transitioner.
     */
    public AtomicStateTransitioner(final StateModel<S, T> model) {
        // The model is held by reference and never copied, so states added to it later still take
        // part in transitions.
        Objects.requireNonNull(model);
        mStateModel = model;
    }

    /**
     * Gets the current state represented by the transitioner.
     * @return The current state when the transitioner was acquired.
     */
    public State<S, T> getState() {
        // Another thread blocks here while a transition runs, so it only sees the state from
        // before or after the whole transition.
        synchronized (mStateMutex) {
            return mCurrentState;
        }
    }

    /**
     * Causes a transition to the specified state. If the new state is in another branch of the
     * model, all intermediate states are transitioned.
     * @param state The state to transition to.
     * @param trigger The trigger causing the transition to occur.
     */
    public void setState(final State<S, T> state, final Trigger<T> trigger) {
        final Profiler.TraceLevel debug = Profiler.TraceLevel.DEBUG;

        synchronized (mStateMutex) {
            // The monitor is reentrant, so an exit or enter callback that calls setState on the
            // same thread passes the lock. These checks then stop it, because the lists are still
            // non-empty mid-transition.
            Preconditions.checkState(mEnterStates.isEmpty(), "Cannot invoke a transition while another transition is in progress.");
            Preconditions.checkState(mExitStates.isEmpty(), "Cannot invoke a transition while another transition is in progress.");
            try {

            // Exit states come innermost first and enter states outermost first, so children
            // always leave before their parents and parents enter before their children.
            mStateModel.getTransitionPath(mCurrentState, state, mExitStates, mEnterStates);

            while (!mExitStates.isEmpty()) {
                // The state is made current before its exit runs, so the callback sees itself from
                // getState.
                mCurrentState = mExitStates.remove(0);
                final TraceKey exit = Profiler.beginTrace(debug, "%s:exit:%s:%s", getClass().getSimpleName(), mCurrentState.getClass().getSimpleName(), trigger);
                mCurrentState.exit(trigger);
                Profiler.endTrace(exit);
            }

            // Between the two phases no state is current. If the enter list is empty, which
            // happens when the target is null, the transitioner stays at null.
            mCurrentState = null;
            // ENTERING

            while (!mEnterStates.isEmpty()) {
                mCurrentState = mEnterStates.remove(0);
                final TraceKey enter = Profiler.beginTrace(debug, "%s:enter:%s:%s", getClass().getSimpleName(), mCurrentState.getClass().getSimpleName(), trigger);
                mCurrentState.enter(trigger);
                Profiler.endTrace(enter);
            }
            } finally {
                mExitStates.clear();
                mEnterStates.clear();
            }
        }
    }
}
