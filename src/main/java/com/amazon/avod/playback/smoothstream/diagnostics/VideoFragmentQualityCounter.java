package com.amazon.avod.playback.smoothstream.diagnostics;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of the video bitrates received and the number of occurrences of each bitrate.
 */
public class VideoFragmentQualityCounter {
    /**
     * Maps each video bitrate to the number of times it was received.
     */
    public final Map<Integer, Integer> mBitrateCountMap = new HashMap<>();
    /**
     * The total number of samples across all bitrates.
     */
    public int mTotalSampleCount;

    public int getTotalSampleCount() {
        return mTotalSampleCount;
    }
}
