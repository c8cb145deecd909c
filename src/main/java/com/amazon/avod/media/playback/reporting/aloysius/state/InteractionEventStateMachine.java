/*
 * A single shared, synchronized instance remembers, for each group of mutually exclusive
 * interaction types, the last type it accepted. doTrigger compares each incoming trigger with that
 * state and records the new type. Nothing in this class resets the state, so it lasts as long as
 * the instance.
 */
package com.amazon.avod.media.playback.reporting.aloysius.state;

import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter.Type;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Tracks the state the customer's interactions have put the player in (playing, paused or
 * stopped; fullscreen on or off; subtitles on or off) and rejects an interaction that repeats the
 * state its group is already in. Interactions outside these groups are always accepted.
 */
public class InteractionEventStateMachine {
    private static final InteractionEventStateMachine INSTANCE = new InteractionEventStateMachine();
    /**
     * A type should appear in at most one group, because doTrigger stops at the first group that
     * contains it.
     */
    private static final ImmutableList<ImmutableSet<Type>> STATE_GROUPS = ImmutableList.of(
            ImmutableSet.of(Type.Play, Type.Pause, Type.Stop),
            ImmutableSet.of(Type.FullscreenOn, Type.FullscreenOff),
            ImmutableSet.of(Type.TimedTextOn, Type.TimedTextOff));

    /**
     * Keyed by the group set itself. A group with no entry has accepted nothing yet, so its first
     * trigger is always accepted.
     */
    private final Map<ImmutableSet<Type>, Type> mCurrentStates = new HashMap<>();

    /**
     * @return the state machine shared by all interaction reporters
     */
    @Nonnull
    public static InteractionEventStateMachine getInstance() {
        return INSTANCE;
    }

    /**
     * @return true if the interaction moves the state on and should be reported, false if it
     *         repeats the current state of its group
     */
    public synchronized boolean doTrigger(@Nonnull final InteractionEventTrigger trigger) {
        Preconditions.checkNotNull(trigger, "trigger");
        for (final ImmutableSet<Type> group : STATE_GROUPS) {
            if (group.contains(trigger.getType())) {
                // put stores the type and returns the previous one, or null the first time, and
                // the two are compared by reference. Example: Play, Pause, Pause returns true,
                // true, false, and a later Stop returns true.
                return mCurrentStates.put(group, trigger.getType()) != trigger.getType();
            }
        }
        // The trigger's source never affects the result.
        return true;
    }
}
