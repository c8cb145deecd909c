/*
 * Maps the overflow attribute strings "visible" and "hidden" to enum values through a lookup table
 * built once when the class loads.
 */
package com.amazon.avod.playbackclient.subtitle.internal.attributes;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Indicates whether the contents should be visible or clipped by the container
 */
public enum Overflow {
    VISIBLE,
    HIDDEN;

    public static final ImmutableMap<String, Overflow> LOOKUP;

    static {
        final ImmutableMap<String, Overflow> lookup = ImmutableMap.of("visible", VISIBLE, "hidden", HIDDEN);
        // LOOKUP is assigned only after this check returns, so a failure here stops the enum from
        // initializing.
        Preconditions2.checkFullValueMapping(Overflow.class, lookup);
        LOOKUP = lookup;
    }

    /**
     * Finds a Overflow enum based on the provided string.
     *
     * @param overflow the overflow to find the Overflow for
     * @return the Overflow found
     */
    public static Overflow lookup(final String overflow) {
        Preconditions.checkNotNull(overflow, "Cannot lookup a null overflow");
        // Keys are matched exactly and case-sensitively, so "Visible" throws
        // IllegalArgumentException, and null has already thrown NullPointerException above.
        Preconditions.checkArgument(LOOKUP.containsKey(overflow), "No Overflow enum exists for %s", overflow);

        return LOOKUP.get(overflow);
    }
}
