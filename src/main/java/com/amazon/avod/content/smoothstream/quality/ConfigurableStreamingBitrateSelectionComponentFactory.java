/*
 * Builds lists of bitrate selection components for download audio, download video and forced-ABR
 * override modes, then wraps a list in a component set after dropping every component whose simple
 * class name is in the configured blacklist. The constructor makes its own clamper factory from
 * the session config and takes the shared high-frame-rate holder, and the clamper factory is
 * handed to the device-capability component and to each override picker. Each getter builds a new
 * list per call, while newComponentSet edits the list it is given.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.quality.override.HighestQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.LowestHighestQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.LowestQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.OscillatingQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.OverrideQualityPickerBase;
import com.amazon.avod.content.smoothstream.quality.override.RandomQualityPicker;
import com.amazon.avod.content.smoothstream.quality.override.UserControlledQualityPicker;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link StreamingBitrateSelectionComponentFactory} that creates lists of
 * {@link StreamingBitrateSelectionComponent}s which are configurable based on their
 * class names.
 */
public class ConfigurableStreamingBitrateSelectionComponentFactory
            implements StreamingBitrateSelectionComponentFactory {

    public final NetworkHistoryManager mNetworkHistoryManager;
    public final SmoothStreamingHeuristicConfig mHeuristicConfig;
    public final DefaultQualityConfiguration mQualityConfig;
    public final SmoothStreamingPlaybackConfig mPlaybackConfig;
    public final MediaQualityConfig mMediaQualityConfig;
    /**
     * Built inside the constructor from sessionConfig rather than passed in, so every component
     * from this factory shares one clamper factory.
     */
    public final QualityLevelClamperFactory mClamperFactory;
    public final SmoothStreamingContentStore mContentStore;
    public final DeviceCapability mDeviceCapability;
    public final ContentSessionConfiguration mSessionConfig;
    public final HighFrameRateQualityHolderInterface mHighFrameRateQualityHolder;
    public final HeuristicsPlaybackConfig mHeuristicsPlaybackConfig;

    public ConfigurableStreamingBitrateSelectionComponentFactory(
            @Nonnull final DefaultQualityConfiguration qualityConfig,
            @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
            @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
            @Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final MediaQualityConfig mediaQualityConfig,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final DeviceCapability deviceCapability,
            @Nonnull final ContentSessionConfiguration sessionConfig,
            @Nonnull final HeuristicsPlaybackConfig heuristicsPlaybackConfig) {
        final QualityLevelClamperFactory clamperFactory = new QualityLevelClamperFactory(sessionConfig);
        // The shared singleton instance is taken here instead of being a constructor argument.
        final HighFrameRateQualityHolderInterface highFrameRateQualityHolder = HighFrameRateQualityHolder.INSTANCE;
        mQualityConfig = Preconditions.checkNotNull(qualityConfig, "qualityConfig");
        mHeuristicConfig = Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mNetworkHistoryManager = Preconditions.checkNotNull(networkHistoryManager, "networkHistoryManager");
        mMediaQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mClamperFactory = Preconditions.checkNotNull(clamperFactory, "clamperFactory");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mDeviceCapability = Preconditions.checkNotNull(deviceCapability, "deviceCapability");
        mSessionConfig = Preconditions.checkNotNull(sessionConfig, "sessionConfiguration");
        mHighFrameRateQualityHolder = Preconditions.checkNotNull(highFrameRateQualityHolder, "highFrameRateQualityHolder");
        mHeuristicsPlaybackConfig = heuristicsPlaybackConfig;
    }

    /**
     * Components are added in this order and the set receives them in list order: the configured
     * default first, then the previous-session component.
     */
    public final List<StreamingBitrateSelectionComponent> getDefaultDownloadAudioComponents() {
        final List<StreamingBitrateSelectionComponent> comps = Lists.newArrayListWithCapacity(2);
        comps.add(new FixedBitrateSelectionComponent(mQualityConfig));
        comps.add(new PreviousSessionBitrateSelectionComponent(mContentStore));
        return comps;
    }

    /**
     * Holds the default level, the resolution band cap, the previous-session choice and the
     * runtime device-capability clamp, in that order. The resolution band component returns its
     * input unchanged whenever the session type is a download.
     */
    public final List<StreamingBitrateSelectionComponent> getDefaultDownloadVideoComponents() {
        final List<StreamingBitrateSelectionComponent> comps = Lists.newArrayListWithCapacity(4);

        comps.add(new FixedBitrateSelectionComponent(mQualityConfig));
        comps.add(new CappedResolutionBandBitrateSelectionComponent(mMediaQualityConfig));
        comps.add(new PreviousSessionBitrateSelectionComponent(mContentStore));
        comps.add(new RuntimeDeviceCapabilityBitrateSelectionComponent(mClamperFactory, mDeviceCapability));

        return comps;
    }

    /**
     * The picker is chosen by the mode's ordinal rather than its constant, so reordering ABRMode
     * constants changes which picker each mode gets; ordinal 0 and any ordinal above 6 throw.
     */
    public final List<StreamingBitrateSelectionComponent> getOverrideVideoComponents(final ContentSessionConfiguration.ABRMode mode) {
        final List<StreamingBitrateSelectionComponent> comps = Lists.newArrayListWithCapacity(1);

        final OverrideQualityPickerBase videoOverrideComponent;
        switch(mode.ordinal()) {
        case 1:
            videoOverrideComponent = new LowestQualityPicker(mClamperFactory);
            break;

        case 2:
            videoOverrideComponent = new HighestQualityPicker(mClamperFactory);
            break;

        case 3:
            // The oscillating, lowest-highest and random pickers all take the override interval
            // from the session config.
            videoOverrideComponent = new OscillatingQualityPicker(mClamperFactory,
                    mSessionConfig.getOverrideVideoAbrInterval());
            break;

        case 4:
            videoOverrideComponent = new LowestHighestQualityPicker(mClamperFactory,
                    mSessionConfig.getOverrideVideoAbrInterval());
            break;

        case 5:
            videoOverrideComponent = new RandomQualityPicker(mClamperFactory,
                    mSessionConfig.getOverrideVideoAbrInterval());
            break;

        case 6:
            // The user-controlled picker gets the selector held by the session config at the time
            // of this call.
            videoOverrideComponent = new UserControlledQualityPicker(mClamperFactory,
                    mSessionConfig.mUserQualityLevelSelector.get());
            break;

        default:
            // This is reached for ordinal 0 as well as for unknown modes.
            throw new IllegalStateException("Unrecognized ABR Mode: " + mode);
        }
        comps.add(videoOverrideComponent);
        return comps;
    }

    /**
     * Removing through the iterator avoids ConcurrentModificationException, but the caller's list
     * is changed in place and must support remove. Matching is by simple name, so same-named
     * classes in different packages are all dropped, and an empty list yields an empty set.
     */
    @Override
    public final StreamingBitrateSelectionComponentSet newComponentSet(final List<StreamingBitrateSelectionComponent> comps) {
        Iterator<StreamingBitrateSelectionComponent> iter = comps.iterator();
        while (iter.hasNext()) {
            StreamingBitrateSelectionComponent comp = iter.next();
            String compSimpleClazzName = comp.getClass().getSimpleName();
            if (mHeuristicConfig.mBlacklistedComponentClassNames.getValue().contains(compSimpleClazzName)) {
                DLog.logf("Not using bitrate selection component of class %s because is it blacklisted. Blacklist: %s",
                        compSimpleClazzName, mHeuristicConfig.mBlacklistedComponentClassNames.getValue());
                iter.remove();
            }
        }
        return new StreamingBitrateSelectionComponentSet(comps);
    }
}
