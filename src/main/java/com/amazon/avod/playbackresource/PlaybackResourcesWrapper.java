/*
 * Holds the outcome of a playback resources request as two Optionals; each constructor fills
 * exactly one and leaves the other absent, and a null argument throws NullPointerException.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.PRSException;
import com.google.common.base.Optional;

public class PlaybackResourcesWrapper {
    public final Optional<PlaybackResources> mPlaybackResources;

    public final Optional<PRSException> mError;

    public PlaybackResourcesWrapper(
            final PlaybackResources playbackResources) {
        if (playbackResources == null) {
            throw new NullPointerException();
        }

        mPlaybackResources = Optional.of(playbackResources);
        mError = Optional.absent();
    }

    public PlaybackResourcesWrapper(
            final PRSException error) {
        mPlaybackResources = Optional.absent();

        // Rejecting null means no wrapper can be built with neither value present.
        if (error == null) {
            throw new NullPointerException();
        }

        mError = Optional.of(error);
    }
}
