package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A {@link TransitionTable} is a mapping of a starting state and trigger to a {@link Transition} instance.
 *
 * @param <S> Represents the entity being transitioned.
 * @param <T> The trigger class which triggers state transitions.
 */
public class TransitionTable<S, T> {
    /** A {@link TransitionTable} lookup key composed of the state and trigger that causes a transition. */
    public final class Key {
        /** The {@link State} which this {@link Key} starts in. */
        public final State<S, T> mState;
        /** Event which causes a transition within this {@link State}. */
        public final T mTrigger;

        /**
         * Creates a new instance of a {@link TransitionTable} key.
         *
         * @param state The {@link State} in which this transition starts.
         * @param trigger Event which causes a transition within this {@link State}.
         */
        public Key(final State<S, T> state, final T trigger) {
            mState = state;
            mTrigger = trigger;
        }

        /**
         * Equality looks only at state and trigger. It ignores which table created the key, and it
         * needs the exact same class.
         */
        @Override
        public boolean equals(final Object object) {
            boolean equal = false;

            if (object == null) {
                // EMPTY
            } else if (object == this) {
                equal = true;
            } else if (object.getClass() != getClass()) {
                // EMPTY
            } else {
                final Key otherKey = (Key) object;
                // Guava's Objects.equal treats two nulls as equal, so a null state or trigger is a
                // valid key part.
                equal = Objects.equal(mState, otherKey.mState) && Objects.equal(mTrigger, otherKey.mTrigger);
            }

            return equal;
        }

        @Override
        public int hashCode() {
            // The hash uses the same two fields as equals. Null elements hash as 0, and field
            // order here does not have to match equals.
            return Arrays.hashCode(new Object[] { mTrigger, mState });
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "[State:%s, Trigger:%s]", mState, mTrigger);
        }
    }

    /** The mapping of state and trigger keys to their matching {@link Transition} instances. */
    public final Map<Key, Transition<S, T>> mTransitions = new HashMap<>();

}
