package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.threading.Tickers;
import com.google.common.base.Stopwatch;

/**
 * Contains class members needed for tracking the state relating to buffering of a given ad break or clip.
 */
public class AdBreakBufferContext {
    /**
     * Counts buffer starts in the current break, excluding initial loading; a count above the
     * configured threshold raises an excessive-buffering clip error.
     */
    public int mCurrentBreakBuffers = 0;
    public Stopwatch mBufferStopwatch;
    
    /** Used to track the amount of time spent rebuffering ad clips. This timer spans ad clips so it must be managed by the ad break state. */
    public AdBreakBufferContext() {
        mBufferStopwatch = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
    }

    public int getCurrentBreakBuffersCount() {
        return mCurrentBreakBuffers;
    }
}
