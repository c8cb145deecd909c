package com.amazon.avod.media.playback;

import java.io.File;

/**
 * Provides the necessary functionality to create {@link VideoPresentation} objects.
 */
public interface VideoPresentationFactory {

    /**
     * Creates the the new Video Presentation.
     *
     * @param videoSpecification The video specification.
     * @param storagePath Optional path to downloaded content
     * @return The new VideoPresentation.
     */
    public VideoPresentation newVideoPresentation(final VideoSpecification videoSpecification,
                                                  final File storagePath,
                                                  final VideoOptions videoOptions);
}
