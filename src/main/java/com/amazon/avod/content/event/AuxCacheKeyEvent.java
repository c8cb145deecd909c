/*
 * An immutable one-flag event: the constructor sets the flag, and handlers read it from the public
 * final field.
 */
package com.amazon.avod.content.event;

/**
 * Posted when a session is prepared, telling whether its URLs came with an auxiliary cache key.
 */
public class AuxCacheKeyEvent {
    public final boolean mHasAuxCacheKey;

    public AuxCacheKeyEvent(final boolean hasAuxCacheKey) {
        mHasAuxCacheKey = hasAuxCacheKey;
    }
}
