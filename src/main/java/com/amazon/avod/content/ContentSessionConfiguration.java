/*
 * Holds an immutable snapshot of ABR overrides, bitrate and resolution limits, and buffer sizes in
 * seconds, for session heuristics to read. Instances come only from Builder. The builder starts
 * from defaults: no overrides, interval 1, ranges spanning 0 to Integer.MAX_VALUE, and 10-second
 * buffers. setFromConfig overwrites most of those defaults from playback, heuristic and live
 * configs, narrowing the bitrate range against the heuristics' own limits. build() copies the
 * builder's current values into final fields, so builder edits made afterwards do not reach an
 * already built configuration.
 */
package com.amazon.avod.content;

import android.widget.Spinner;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Optional;
import com.google.common.collect.Range;

/**
 * carries SDK configuration parameters to the ContentSession implementation for heuristics to use.
 */
public class ContentSessionConfiguration {

    /**
     * Defines the ABR modes for which we can place a fixed selection on bitrate/manifest entries when
     * using smooth streaming playback.
     */
    public enum ABRMode {
        /**
         * toString returns the display string rather than the constant name; for example ZIGZAG
         * prints as "ZigZag".
         */
        HEURISTIC("Heuristic"),
        LOWEST("Lowest"),
        HIGHEST("Highest"),
        ZIGZAG("ZigZag"),
        LOWESTHIGHEST("LowestHighest"),
        RANDOM("Random"),
        USER_SELECTED("UserSelected"),
        LEGACY_FIXED_AUDIO_BIRATE("LegacyFixedAudioBitrate");

        public final String mValue;

        ABRMode(final String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * Converts the Kbps values from heuristics into the same bit-per-second unit as the playable
     * bitrate limits; it is computed once from DataUnit and truncated to int.
     */
    public static final int BITS_IN_A_KILO_BIT = (int) DataUnit.KILOBITS.toBits(1.0F);

    // ABR mode and interval
    public final Optional<ABRMode> mOverrideVideoAbrMode;
    /**
     * Absent unless setFromConfig ran, in which case both overrides are always present.
     */
    public final Optional<ABRMode> mOverrideAudioAbrMode;
    public final int mOverrideVideoAbrInterval;

    // User quality level selector
    public final Optional<Spinner> mUserQualityLevelSelector;

    // SmoothStream specific range limitation for video bitrate and resolution
    public final Range<Integer> mBitrateRange;
    /**
     * All three ranges are closed, so both end values count as allowed.
     */
    public final Range<Integer> mHorizontalResolutionRange;
    public final Range<Integer> mVerticalResolutionRange;

    // Video buffer size in seconds
    public final int mBufferLookAheadSeconds;
    public final int mBufferLookBehindSeconds;
    public final int mLiveBufferLookAheadSeconds;
    public final int mLiveCacheBufferLookAheadSeconds;
    public final int mLiveCacheBufferLookBehindSeconds;
    public final boolean mHeuristicsDownloadControlsEnabled;

    /**
     * The only way to obtain a Builder, since its constructor is private.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    private ContentSessionConfiguration(final Builder builder) {
        mOverrideVideoAbrMode = builder.mOverrideVideoAbrMode;
        mOverrideAudioAbrMode = builder.mOverrideAudioAbrMode;
        mUserQualityLevelSelector = builder.mUserQualityLevelSelector;
        mOverrideVideoAbrInterval = builder.mOverrideVideoAbrInterval;
        mBitrateRange = builder.mBitrateRange;
        mHorizontalResolutionRange = builder.mHorizontalResolutionRange;
        mVerticalResolutionRange = builder.mVerticalResolutionRange;
        mBufferLookAheadSeconds = builder.mBufferLookAheadSeconds;
        mBufferLookBehindSeconds = builder.mBufferLookBehindSeconds;
        mLiveBufferLookAheadSeconds = builder.mLiveBufferLookAheadSeconds;
        mHeuristicsDownloadControlsEnabled = builder.mHeuristicsDownloadControlsEnabled;
        mLiveCacheBufferLookAheadSeconds = builder.mLiveCacheBufferLookAheadSeconds;
        mLiveCacheBufferLookBehindSeconds = builder.mLiveCacheBufferLookBehindSeconds;
    }

    /**
     * Get Buffer Lookahead in seconds
     */
    public int getBufferLookAheadSeconds() {
        return mBufferLookAheadSeconds;
    }

    /**
     * Get Buffer Look behind in seconds
     */
    public int getBufferLookBehindSeconds() {
        return mBufferLookBehindSeconds;
    }


    /**
     * Add values that need to be picked up from {@link SmoothStreamingPlaybackConfig} and {@link SmoothStreamingHeuristicConfig}.
     */
    public static class Builder {
        public Optional<ABRMode> mOverrideVideoAbrMode = Optional.<ABRMode>absent();
        public Optional<ABRMode> mOverrideAudioAbrMode = Optional.<ABRMode>absent();
        /**
         * setFromConfig never touches this field, so it stays absent unless a caller assigns the
         * public field directly.
         */
        public Optional<Spinner> mUserQualityLevelSelector = Optional.<Spinner>absent();
        public int mOverrideVideoAbrInterval = 1;

        /**
         * Default ranges accept every non-negative int, which leaves bitrate and resolution
         * unrestricted when setFromConfig is never called.
         */
        public Range<Integer> mBitrateRange = Range.closed(0, Integer.MAX_VALUE);
        public Range<Integer> mHorizontalResolutionRange = Range.closed(0, Integer.MAX_VALUE);
        public Range<Integer> mVerticalResolutionRange = Range.closed(0, Integer.MAX_VALUE);

        // Default values for Buffer Look ahead
        public int mBufferLookAheadSeconds = 10;
        public int mLiveBufferLookAheadSeconds = 10;
        public int mBufferLookBehindSeconds = 10;
        /**
         * Defaults to false until setFromConfig reads the playback config.
         */
        public boolean mHeuristicsDownloadControlsEnabled;
        public int mLiveCacheBufferLookAheadSeconds = 10;
        public int mLiveCacheBufferLookBehindSeconds = 10;

        private Builder() { }

        /**
         * This call sets up the ABR control and bitrate user selected range as well as video
         * resolution user selected range.
         */
        public Builder setFromConfig(final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                final SmoothStreamingHeuristicConfig smoothStreamingHeuristicConfig,
                final Heuristics heuristics,
                final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig) {
            // USER_SELECTED is mapped to HEURISTIC for video only. The audio mode below is stored
            // as given, USER_SELECTED included.
            final ABRMode videoABRMode = smoothStreamingHeuristicConfig.mOverrideVideoAbrMode.getValue();
            this.mOverrideVideoAbrMode = Optional.of(videoABRMode == ABRMode.USER_SELECTED ? ABRMode.HEURISTIC : videoABRMode);

            final ABRMode audioABRMode = smoothStreamingHeuristicConfig.mOverrideAudioAbrMode.getValue();
            this.mOverrideAudioAbrMode = Optional.of(audioABRMode);
            this.mOverrideVideoAbrInterval = smoothStreamingHeuristicConfig.getOverrideVideoAbrInterval();

            // Without heuristics or their playback config, the bitrate range comes straight from
            // the heuristic config's lowest and highest playable bitrates.
            if (heuristics == null || null == heuristics.getHeuristicsPlaybackConfig()) {
                mBitrateRange = Range.closed(smoothStreamingHeuristicConfig.getLowestPlayableBitrate(),
                                             smoothStreamingHeuristicConfig.getHighestPlayableBitrate());
            } else {
                // Takes the stricter lower bound. For example, if the heuristics minimum scales to
                // 300000 and the lowest playable is 200000, the lower bound is 300000. Despite the
                // local name, the value is in bits, not Kbps.
                final int lowestBitrateKbps = Math.max(
                     heuristics.getHeuristicsPlaybackConfig().getMinBitrateKbps() * BITS_IN_A_KILO_BIT,
                                                       smoothStreamingHeuristicConfig.getLowestPlayableBitrate());

                // Takes the stricter upper bound, so the result is the intersection of the
                // heuristics limits and the playable limits.
                final int highestBitrateKbps = Math.min(
                     heuristics.getHeuristicsPlaybackConfig().getMaxBitrateKbps() * BITS_IN_A_KILO_BIT,
                                                       smoothStreamingHeuristicConfig.getHighestPlayableBitrate());
                // Range.closed throws IllegalArgumentException when the lower bound exceeds the
                // upper, which happens when the two limit sets do not overlap. For example, a
                // lower bound of 3000000 with an upper bound of 2000000 lands in the catch.
                try {
                    mBitrateRange = Range.closed(lowestBitrateKbps, highestBitrateKbps);
                } catch (final IllegalArgumentException e) {
                    DLog.warnf("Invalid bitrate range [%s - %s]! Fall back to default range.", lowestBitrateKbps, highestBitrateKbps);
                    // The fallback ignores both configs and uses a fixed 0 to 25000000 range.
                    mBitrateRange = Range.closed(0, 25000000);
                }
            }

            // Unlike the bitrate range, these ranges are not guarded, so a minimum above its
            // maximum makes setFromConfig itself throw IllegalArgumentException.
            mHorizontalResolutionRange = Range.closed(smoothStreamingHeuristicConfig.getMinimumPlayableHorizontalResolution(),
                                                      smoothStreamingHeuristicConfig.getMaximumPlayableHorizontalResolution());
            mVerticalResolutionRange = Range.closed(smoothStreamingHeuristicConfig.getMinimumPlayableVerticalResolution(),
                                                    smoothStreamingHeuristicConfig.getMaximumPlayableVerticalResolution());
            // heuristics may be null here, because the null check above only governed the bitrate
            // branch; it is passed through to the config getters as is.
            mBufferLookAheadSeconds = smoothStreamingPlaybackConfig.getStreamingFutureBufferSizeSeconds(heuristics);
            mBufferLookBehindSeconds = smoothStreamingPlaybackConfig.getStreamingPastBufferSizeSeconds(heuristics);
            mLiveBufferLookAheadSeconds = liveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(heuristics);
            mHeuristicsDownloadControlsEnabled = smoothStreamingPlaybackConfig.mHeuristicsDownloadControlsEnabled.getValue();
            // Live cache sizes are read from duration values and converted to seconds, and they do
            // not depend on heuristics.
            mLiveCacheBufferLookAheadSeconds = smoothStreamingPlaybackConfig.mLiveCacheBufferLookAhead.getValue().getTotalSeconds();
            mLiveCacheBufferLookBehindSeconds = smoothStreamingPlaybackConfig.mLiveCacheBufferLookBehind.getValue().getTotalSeconds();
            // Returns the same builder so the call can be chained with build().
            return this;
        }

        /**
         * @return a configuration object.
         */
        public ContentSessionConfiguration build() {
            // May be called repeatedly; each call creates a new configuration from the builder's
            // current values.
            return new ContentSessionConfiguration(this);
        }
    }

    /**
     * get future buffer lookahead for live playback.
     */
    public int getLiveBufferLookAheadSeconds() {
        return mLiveBufferLookAheadSeconds;
    }

    public int getLiveCacheBufferLookAheadSeconds() {
        return mLiveCacheBufferLookAheadSeconds;
    }

    public int getLiveCacheBufferLookBehindSeconds() {
        return mLiveCacheBufferLookBehindSeconds;
    }

    public int getOverrideVideoAbrInterval() {
        return mOverrideVideoAbrInterval;
    }
}
