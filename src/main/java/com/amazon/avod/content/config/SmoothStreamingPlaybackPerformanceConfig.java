/*
 * Holds the times and counts that tune how playback steps quality down on rendering trouble and
 * back up afterwards, behind one shared instance. The two durations are configured in seconds, are
 * held as TimeSpans and have no getters. Each of the four counts has a getter that reads it on
 * every call.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * How playback reacts to rendering performance problems: quality steps down on dropped frames
 * and back up once performance has held for a while.
 */
public class SmoothStreamingPlaybackPerformanceConfig extends MediaConfigBase {
    public static final SmoothStreamingPlaybackPerformanceConfig INSTANCE = new SmoothStreamingPlaybackPerformanceConfig();

    /** Buffer kept when the buffer is trimmed after a performance downshift. */
    public final TimeConfigurationValue mTrimBufferOnPerf = newTimeConfigurationValue("playback_trimBufferOnPerfSeconds", TimeSpan.fromSeconds(10), TimeUnit.SECONDS);
    /** How long performance must hold before quality steps back up. */
    public final TimeConfigurationValue mSustainablePerfUpshift = newTimeConfigurationValue("playback_sustainablePerfUpshiftSeconds", TimeSpan.fromSeconds(60), TimeUnit.SECONDS);
    /**
     * Penalty for low-end devices, 1 by default.
     */
    public final ConfigurationValue<Integer> mLowEndPerfPenalty = newIntConfigValue("playback_lowEndPerfPenalty", 1);
    /**
     * Downshift counts, 2 for critical problems and 1 for major ones by default.
     */
    public final ConfigurationValue<Integer> mCriticalPerfDownshiftCount = newIntConfigValue("playback_criticalPerfDownshiftCount", 2);
    public final ConfigurationValue<Integer> mMajorPerfDownshiftCount = newIntConfigValue("playback_majorPerfDownshiftCount", 1);
    /**
     * Upshift count, 1 by default.
     */
    public final ConfigurationValue<Integer> mPerfUpshiftCount = newIntConfigValue("playback_perfUpshiftCount", 1);

    private SmoothStreamingPlaybackPerformanceConfig() {
    }

    public int getLowEndPerfPenalty() { return mLowEndPerfPenalty.getValue(); }
    public int getCriticalPerfDownshiftCount() { return mCriticalPerfDownshiftCount.getValue(); }
    public int getMajorPerfDownshiftCount() { return mMajorPerfDownshiftCount.getValue(); }
    public int getPerfUpshiftCount() { return mPerfUpshiftCount.getValue(); }
}
