/*
 * Contract for a cache of video presentations keyed by VideoSpecification: start preparing one in
 * the background, fetch one (which can fail with PrepareFailedException), be told when preparation
 * finishes or fails, and destroy one asynchronously.
 */
package com.amazon.avod.playbackclient.presentation;

import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoSpecification;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface PresentationCache {
    void destroyPresentationAsync(@Nonnull VideoSpecification videoSpecification, boolean launchingNextEpisode);

    @Nonnull
    CachedVideoPresentation getPresentation(@Nonnull VideoSpecification videoSpecification, @Nonnull VideoOptions videoOptions, @Nullable File file, @Nonnull VideoPresentationEventListener videoPresentationEventListener) throws PrepareFailedException;

    /**
     * CachedVideoPresentation calls this when it reaches PREPARED or ERRORED.
     */
    void onPresentationPreparedOrErrored(@Nonnull VideoSpecification videoSpecification);

    void preparePresentationAsync(@Nonnull VideoSpecification videoSpecification, @Nonnull VideoOptions videoOptions, @Nullable File file, @Nonnull VideoPresentationEventListener videoPresentationEventListener);
}
