package com.amazon.avod.ads.parser.vast;

/**
 * Offset types for Progress events
 */
public enum VastOffsetType {
    /**
     * PERCENT, TIME_SPAN and POSITION carry a value in VastOffset. START and END do not.
     */
    PERCENT,
    TIME_SPAN,
    POSITION,
    START,
    END
}
