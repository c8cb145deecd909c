/*
 * Immutable pair of interaction type and source, both null-checked at construction. The state
 * machine uses only the type to decide.
 */
package com.amazon.avod.media.playback.reporting.aloysius.state;

import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter.Source;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter.Type;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An interaction offered to the {@link InteractionEventStateMachine}: its type and source.
 */
public class InteractionEventTrigger {
    private final Type mType;
    private final Source mSource;

    public InteractionEventTrigger(@Nonnull final Type type, @Nonnull final Source source) {
        // Both checks run at construction, so the getters, marked non-null, can always return a
        // value.
        mType = Preconditions.checkNotNull(type, "type");
        mSource = Preconditions.checkNotNull(source, "source");
    }

    @Nonnull
    public Type getType() {
        return mType;
    }

    @Nonnull
    public Source getSource() {
        return mSource;
    }
}
