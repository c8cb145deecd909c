package com.amazon.avod.events;

/**
 * The priority of a given {@link Event}.
 */
public enum EventPriority {
    /**
     * Ordinals are persisted, so new values belong only at the end.
     */
    High,
    MediumHigh,
    Medium,
    MediumLow,
    Low
}
