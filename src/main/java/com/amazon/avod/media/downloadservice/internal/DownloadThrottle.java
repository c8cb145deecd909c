package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.TimeSpan;

/**
 * Simple "throttle" which can be used to throttle the download request.
 */
public class DownloadThrottle {
    public final TimeSpan mMaxDelay;
    public final double mThrottleFactor;
    public final DownloadServiceStatisticsTracker mDownloadServiceStatsTracker;

    /**
     * Create a new throttle to be used when handling requests
     */
    public DownloadThrottle(final TimeSpan delay, final double throttleFactor, final DownloadServiceStatisticsTracker downloadServiceStatsTracker) {
        // All three fields are final, so a throttle's delay cap, factor and tracker are fixed for
        // its lifetime. Changing them needs a new instance.
        mMaxDelay = delay;
        mThrottleFactor = throttleFactor;
        mDownloadServiceStatsTracker = downloadServiceStatsTracker;
    }
}
