package com.amazon.avod.playbackresourcev2;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Iterator;

/**
 * Wraps either a PlaybackResourcesV2 value or the Prsv2Error returned in its place.
 */
public class PlaybackResourcesV2Wrapper {

    /**
     * Exactly one of mError and mPlaybackResources is present, depending on which constructor was
     * used.
     */
    public final Optional<Prsv2Error> mError;
    /**
     * Not final because update assigns it again.
     */
    public Optional<PlaybackResourcesV2> mPlaybackResources;

    /**
     * Create a Wrapper from a PlaybackResourcesV2 value
     */
    public PlaybackResourcesV2Wrapper(final PlaybackResourcesV2 playbackResources) {
        Preconditions.checkNotNull(playbackResources, "playbackResources");
        mError = Optional.absent();
        mPlaybackResources = Optional.of(playbackResources);
    }

    /**
     * Create a Wrapper from an Error Envelope
     */
    public PlaybackResourcesV2Wrapper(final Prsv2Error error) {
        Preconditions.checkNotNull(error, "error");
        mError = Optional.of(error);
        mPlaybackResources = Optional.absent();
    }

    public Optional<PlaybackResourcesV2> getPlaybackResources() {
        return mPlaybackResources;
    }

    /**
     * Check the v1 Playback Resources for the resources that PRS v2 doesn't support,
     * when both v1 and v2 resources are present.
     *
     * @param playbackResourcesWrapperV1 PRS V1 Wrapper
     * @return this wrapper
     */
    public PlaybackResourcesV2Wrapper update(final PlaybackResourcesWrapper playbackResourcesWrapperV1) {
        Preconditions.checkNotNull(playbackResourcesWrapperV1, "playbackResourcesWrapperV1");

        // Nothing is checked unless both the v2 and the v1 resources are present; otherwise this
        // wrapper is returned unchanged.
        if(mPlaybackResources.isPresent() && playbackResourcesWrapperV1.mPlaybackResources.isPresent()) {

            final PlaybackResourcesV2 resourcesV2 = mPlaybackResources.get();
            final PlaybackResources resourcesV1 = playbackResourcesWrapperV1.mPlaybackResources.get();
            Preconditions.checkNotNull(resourcesV1, "playbackResourcesV1");
            final PlaybackResourcesV2Config config = resourcesV2.mPlaybackResourcesV2Config;
            // Resources unsupported by PRS v2 must be present in the v1 resources
            for (final Iterator<?> iterator = config.translateStringSetToEnumSet(Resource.class,
                    config.mPRSV2UnsupportedResourceSet).iterator(); iterator.hasNext();) {
                final Resource resource = (Resource) iterator.next();
                if (resource == Resource.SubtitlePresets) {
                    Preconditions.checkNotNull(resourcesV1.mSubtitlePresets, "subtitlePresets");
                }
            }

            //Replace V2 wrapper with updated version of itself
            mPlaybackResources = Optional.of(resourcesV2);
        }
        return this;
    }
}
