package com.amazon.avod.media.playback.util;

import com.amazon.avod.media.TimeSpan;

/**
 * Interface encapsulating all configuration options for Sliding Windows.
 */
public interface SlidingWindowConfig {
    /**
     * Returns the Sliding Window's full length.
     *
     * @return the length of media contained by the Sliding Window.
     */
    TimeSpan getSlidingWindowLength();

    /**
     * Returns the Sliding Window's percentage threshold for invoking a request for a new Sliding Window.
     *
     * For example, if the Sliding Window length is 5 minutes, and the Sliding Window threshold is 80%,
     * a new Sliding Window will be requested at the 80% mark of the current Window.
     *
     * This attribute is here to introduce a degree of overlap between back to back Sliding Windows,
     * providing flexibility for dynamic content.
     *
     * @return percent value indicating the sliding window's request threshold
     */
    int getSlidingWindowThreshold();
}
