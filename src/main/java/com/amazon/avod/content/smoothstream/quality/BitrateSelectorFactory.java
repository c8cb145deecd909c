/*
 * Builds the bitrate selection component set that picks quality for one stream of a content
 * session. The constructor wraps all configs into a
 * ConfigurableStreamingBitrateSelectionComponentFactory. newComponentSet picks a component list
 * from the session type ordinal, the stream kind, the ABR override modes and the download-strategy
 * flag. It wraps that list in a set through the factory and initializes the set with the session
 * context. Video and audio lists for streaming sessions are built here; download-session lists
 * come from the factory's defaults.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.quality.override.OscillatingAudioQualityPicker;
import com.amazon.avod.content.smoothstream.quality.timeout.FragmentTimeoutSelectorFactory;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Builds the bitrate selection component set for each stream of a content session.
 */
public class BitrateSelectorFactory {

    public final DefaultQualityConfiguration mQualityConfig;

    public final FragmentTimeoutSelectorFactory mFragmentTimeoutSelectorFactory;

    public final SmoothStreamingHeuristicConfig mHeuristicConfig;

    public final StreamingBitrateSelectionComponentFactory mStreamingComponentsFactory;

    /**
     * Only the quality and heuristic configs are stored directly; the other arguments go into the
     * components factory, and playbackConfig also into the fragment timeout selector factory.
     */
    public BitrateSelectorFactory(@Nonnull final DefaultQualityConfiguration qualityConfig,
                                  @Nonnull final ContentSessionConfiguration sessionConfig,
                                  @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                                  @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
                                  @Nonnull final NetworkHistoryManager networkHistoryManager,
                                  @Nonnull final MediaQualityConfig mediaQualityConfig,
                                  @Nonnull final SmoothStreamingContentStore contentStore,
                                  @Nonnull final DeviceCapability deviceCapability,
                                  @Nonnull final HeuristicsPlaybackConfig heuristicsPlaybackConfig) {
        mQualityConfig = qualityConfig;
        mHeuristicConfig = heuristicConfig;
        mFragmentTimeoutSelectorFactory = new FragmentTimeoutSelectorFactory(playbackConfig);
        mStreamingComponentsFactory = new ConfigurableStreamingBitrateSelectionComponentFactory(qualityConfig,
                heuristicConfig, playbackConfig, networkHistoryManager, mediaQualityConfig,
                contentStore, deviceCapability, sessionConfig, heuristicsPlaybackConfig);
    }

    @Nonnull
    public final StreamingBitrateSelectionComponentSet newComponentSet(@Nonnull final ContentSessionContext contentContext,
                                                                       @Nonnull final StreamIndex stream,
                                                                       final boolean applyDownloadStrategy) {
        // The cast holds because the final field is assigned only the configurable factory, in the
        // constructor.
        final ConfigurableStreamingBitrateSelectionComponentFactory componentsFactory =
                (ConfigurableStreamingBitrateSelectionComponentFactory) mStreamingComponentsFactory;
        StreamingBitrateSelectionComponentSet smoothStreamingComponentSet;
        // Session types are matched by ordinal: 0, 1 and 3 build the streaming stacks, 2, 4 and 5 the download ones.
        switch (contentContext.mSessionType.ordinal()) {
            case 0:
            case 1:
            case 3:
                // In streaming sessions the video and audio lists depend on applyDownloadStrategy
                // and the override ABR modes.
                if (stream.isVideo()) {
                    smoothStreamingComponentSet = componentsFactory.newComponentSet(
                            newVideoComponents(componentsFactory, applyDownloadStrategy));
                } else if (stream.isAudio()) {
                    smoothStreamingComponentSet = componentsFactory.newComponentSet(
                            newAudioComponents(componentsFactory, applyDownloadStrategy));
                } else {
                    // Streams that are neither video nor audio all receive the one static
                    // EMPTY_SET.
                    smoothStreamingComponentSet = StreamingBitrateSelectionComponentSet.EMPTY_SET;
                }
                break;
            case 2:
            case 4:
            case 5:
                if (stream.isVideo()) {
                    // Download sessions ignore applyDownloadStrategy. Video uses the override
                    // components when an override other than HEURISTIC is set, and otherwise the
                    // factory's default download video components.
                    final ContentSessionConfiguration.ABRMode videoAbrMode = componentsFactory.mSessionConfig
                            .mOverrideVideoAbrMode.or(ContentSessionConfiguration.ABRMode.HEURISTIC);
                    smoothStreamingComponentSet = componentsFactory.newComponentSet(
                            videoAbrMode != ContentSessionConfiguration.ABRMode.HEURISTIC
                                    ? componentsFactory.getOverrideVideoComponents(videoAbrMode)
                                    : componentsFactory.getDefaultDownloadVideoComponents());
                } else if (stream.isAudio()) {
                    // Audio in download sessions always takes the default download audio
                    // components; the audio override mode is not read on this path.
                    smoothStreamingComponentSet = componentsFactory.newComponentSet(
                            componentsFactory.getDefaultDownloadAudioComponents());
                } else {
                    smoothStreamingComponentSet = StreamingBitrateSelectionComponentSet.EMPTY_SET;
                }
                break;
            // Any other session type ordinal fails here instead of returning a set.
            default: throw new IllegalStateException(String.format(Locale.US, "Unsupported session type %s for bitrate selection",
                    contentContext.mSessionType));
        }

        // Every branch above assigns the variable, so this check only trips if the factory's
        // newComponentSet returns null.
        Preconditions.checkNotNull(smoothStreamingComponentSet,
                "smoothStreamingComponentSet should not be null here, please check assignment logic above.");
        // Every returned set, the empty set included, is initialized with the session context
        // before it is handed out.
        smoothStreamingComponentSet.initialize(contentContext);
        return smoothStreamingComponentSet;
    }

    @Nonnull
    private static List newVideoComponents(
            @Nonnull final ConfigurableStreamingBitrateSelectionComponentFactory componentsFactory,
            final boolean applyDownloadStrategy) {
        // An absent override counts as HEURISTIC; any other override returns the factory's
        // override components and skips both lists below, whatever applyDownloadStrategy says.
        final ContentSessionConfiguration.ABRMode videoAbrMode = componentsFactory.mSessionConfig
                .mOverrideVideoAbrMode.or(ContentSessionConfiguration.ABRMode.HEURISTIC);
        if (videoAbrMode != ContentSessionConfiguration.ABRMode.HEURISTIC) {
            return componentsFactory.getOverrideVideoComponents(videoAbrMode);
        }

        final List<StreamingBitrateSelectionComponent> components;
        // With the download strategy there are nine components: the quality, resolution-band and
        // live-streaming caps, runtime and static device capability, playback performance, the
        // high-frame-rate cap, quality score and midstream switching.
        if (applyDownloadStrategy) {
            components = Lists.newArrayListWithCapacity(9);
            components.add(new CappedQualityBitrateSelectionComponent(componentsFactory.mMediaQualityConfig));
            components.add(new CappedResolutionBandBitrateSelectionComponent(componentsFactory.mMediaQualityConfig));
            components.add(new LiveStreamingCappedQualityBitrateSelectionComponent(componentsFactory.mMediaQualityConfig,
                    LiveStreamingPlaybackConfig.SingletonHolder.INSTANCE));
            components.add(new RuntimeDeviceCapabilityBitrateSelectionComponent(componentsFactory.mClamperFactory,
                    componentsFactory.mDeviceCapability));
            components.add(new DeviceCapabilityBitrateSelectionComponent(componentsFactory.mClamperFactory));
            components.add(new PlaybackPerformanceBitrateSelectionComponent());
            components.add(new HighFrameRateCappedQualitySelectionComponent(componentsFactory.mHighFrameRateQualityHolder));
            components.add(new QualityScoreBitrateSelectionComponent(componentsFactory.mHeuristicsPlaybackConfig));
            components.add(new MidstreamSwitchingBitrateSelectionComponent(componentsFactory.mClamperFactory));
        } else {
            // Without it there are fourteen components, the capacity matching the adds. First come
            // seven built from the heuristic config: downshift, low buffer, panic, stabilizing,
            // controlled HD, retry and minimalizing. They are followed by the same caps and
            // device-capability components as above, without the live-streaming cap and quality
            // score.
            components = Lists.newArrayListWithCapacity(14);
            components.add(new DownshiftBitrateSelectionComponent(componentsFactory.mHeuristicConfig));
            components.add(new LowBufferBitrateSelectionComponent(componentsFactory.mHeuristicConfig,
                    componentsFactory.mPlaybackConfig, componentsFactory.mNetworkHistoryManager));
            components.add(new PanicModeBitrateSelectionComponent(componentsFactory.mHeuristicConfig));
            components.add(new StabilizingBitrateSelectionComponent(componentsFactory.mHeuristicConfig));
            components.add(new ControlledHDBitrateSelectionComponent(componentsFactory.mHeuristicConfig));
            components.add(new RetryBitrateSelectionComponent(componentsFactory.mHeuristicConfig));
            components.add(new MinimalizingBitrateSelectionComponent(componentsFactory.mHeuristicConfig));
            components.add(new CappedQualityBitrateSelectionComponent(componentsFactory.mMediaQualityConfig));
            components.add(new CappedResolutionBandBitrateSelectionComponent(componentsFactory.mMediaQualityConfig));
            components.add(new RuntimeDeviceCapabilityBitrateSelectionComponent(componentsFactory.mClamperFactory,
                    componentsFactory.mDeviceCapability));
            components.add(new DeviceCapabilityBitrateSelectionComponent(componentsFactory.mClamperFactory));
            components.add(new PlaybackPerformanceBitrateSelectionComponent());
            components.add(new HighFrameRateCappedQualitySelectionComponent(componentsFactory.mHighFrameRateQualityHolder));
            components.add(new MidstreamSwitchingBitrateSelectionComponent(componentsFactory.mClamperFactory));
        }
        return components;
    }

    @Nonnull
    private static List<StreamingBitrateSelectionComponent> newAudioComponents(
            @Nonnull final ConfigurableStreamingBitrateSelectionComponentFactory componentsFactory,
            final boolean applyDownloadStrategy) {
        final List<StreamingBitrateSelectionComponent> components;
        // Without the download strategy, audio always gets one fixed-bitrate component and the
        // audio override mode is never read.
        if (!applyDownloadStrategy) {
            components = Lists.newArrayListWithCapacity(1);
            components.add(new FixedBitrateSelectionComponent(componentsFactory.mQualityConfig));
            return components;
        }

        // When the strategy applies, an absent override falls back to LEGACY_FIXED_AUDIO_BIRATE
        // and the mode's ordinal picks the list; any ordinal besides the two handled throws.
        final ContentSessionConfiguration.ABRMode audioAbrMode = componentsFactory.mSessionConfig
                .mOverrideAudioAbrMode.or(ContentSessionConfiguration.ABRMode.LEGACY_FIXED_AUDIO_BIRATE);
        // Audio ABR modes are matched by ordinal: 3 oscillates the audio quality, 7 keeps a fixed bitrate.
        switch (audioAbrMode.ordinal()) {
            case 3:
                // The oscillating picker is the only component in this list.
                components = new ArrayList<>();
                components.add(new OscillatingAudioQualityPicker());
                break;
            case 7:
                components = Lists.newArrayListWithCapacity(1);
                components.add(new FixedBitrateSelectionComponent(componentsFactory.mQualityConfig));
                break;
            default:
                throw new IllegalStateException("Unrecognized Audio ABR Mode: " + audioAbrMode);
        }
        return components;
    }

}
