package com.amazon.avod.content;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Restricted live window length in milliseconds. It starts at half of Long.MAX_VALUE, so adding
 * another value up to that size cannot overflow.
 */
public class LiveWindowDuration {

    /**
     * Atomic so that the restricted duration can be read safely across threads.
     */
    public final AtomicLong mRestrictedDurationMillisAtomic = new AtomicLong(Long.MAX_VALUE / 2);
}
