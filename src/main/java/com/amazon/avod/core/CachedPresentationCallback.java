package com.amazon.avod.core;

import com.amazon.avod.playbackclient.presentation.CachedVideoPresentation;
import com.amazon.avod.playbackclient.presentation.PrepareFailedException;

/**
 * Told the outcome of a load that takes its presentation from the presentation cache.
 */
public interface CachedPresentationCallback {
    /**
     * @param presentation the presentation the cache gave for the loaded content.
     */
    void onCachedPresentationCreated(CachedVideoPresentation presentation);

    /**
     * @param exception why the presentation could not be prepared.
     */
    void onPresentationError(PrepareFailedException exception);
}
