package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy

/**
 * Constant names must match the configured policy names, because the factory maps them with
 * valueOf.
 */
enum class LiveRetentionPolicy {
    /**
     * Sliding window with the look behind and live look ahead durations of the content session configuration.
     */
    FIXED_DURATION_SLIDING_WINDOW,

    /**
     * Sliding window handled by [DynamicSlidingWindowPolicy], based on the content session state and heuristics.
     */
    DYNAMIC_DURATION_SLIDING_WINDOW,

    /**
     * Sliding window handled by [AscendingLiveEdgeSlidingWindowPolicy]: the Front Buffer may extend up to the
     * live edge and the window end does not move backwards during normal playback.
     */
    ASCENDING_LIVE_EDGE_SLIDING_WINDOW;

    companion object
}
