package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.quality.timeout.FragmentTimeoutSelector;

import javax.annotation.Nonnull;

/**
 * Used to determine the optimal quality level to stream video at based on internal heuristic and
 * feedback from download timings.
 */
public class ComponentizedStreamingBitrateSelector {
    /**
     * Used to determine the selected quality level.
     */
    public final StreamingBitrateSelectionState mStreamingBitrateSelectionState;

    /**
     * The currently selected quality level.
     */
    public QualityLevel mSelectedQualityLevel;

    /**
     * Not set by the constructor; this, the stream, the stream state and the timeout selector stay
     * null until assigned.
     */
    public StreamingBitrateSelectionComponent mSelectionComponent;

    public StreamIndex mStream;

    public StreamingState mStreamState;

    public FragmentTimeoutSelector mTimeoutSelector;

    /**
     * The historical fragment quality configurations.
     */
    public final DefaultQualityConfiguration mQualityDefaults;

    /**
     * Avoid competition between the player thread and the fragment downloader thread.
     */
    public final Object mMutex = new Object();

    /**
     * The last known average bandwidth
     */
    public int mLastAverageBandwidthBitsPerSecond;

    /**
     * The time threshold as a percentage of the forward buffer target.  Below this threshold we try
     * to maximize download bandwidth for quick buffering, either at start of stream, or after a
     * seek operation
     */
    public long mSeekingBufferTresholdInNanoseconds;

    /**
     * Buffered time in nano seconds.
     */
    public long mBufferedTimeInNanoseconds = 0;

    /**
     * Fixed at construction from the heuristic lookup factor.
     */
    public final float mBandwidthFactor;

    public final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;

    /**
     * Initializes the class
     *
     * @param qualityConfig
     *            Presets that specify the default quality level sequence for pausing and paused
     *            states.
     * @param heuristicConfig
     *            heuristic config
     */
    public ComponentizedStreamingBitrateSelector(@Nonnull final DefaultQualityConfiguration qualityConfig,
                                                 @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                                                 @Nonnull SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig) {
        mBandwidthFactor = heuristicConfig.getLookupFactor();
        mQualityDefaults = qualityConfig;
        // Each selector owns its own selection state; it is never shared between instances.
        mStreamingBitrateSelectionState = new StreamingBitrateSelectionState();
        mSmoothStreamingPlaybackConfig = smoothStreamingPlaybackConfig;
    }

}
