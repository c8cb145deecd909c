/*
 * Wraps one non-null type value. getType and toString both come straight from it, so triggers of
 * the same type find the same transitions.
 */
package com.amazon.avod.fsm;

import com.google.common.base.Preconditions;

/**
 * A {@link Trigger} that carries nothing but its type.
 * @param <T> the trigger type
 */
public class SimpleTrigger<T> implements Trigger<T> {
    public final T mType;

    public SimpleTrigger(final T type) {
        mType = Preconditions.checkNotNull(type, "type");
    }

    @Override
    public T getType() {
        return mType;
    }

    @Override
    public String toString() {
        return mType.toString();
    }
}
