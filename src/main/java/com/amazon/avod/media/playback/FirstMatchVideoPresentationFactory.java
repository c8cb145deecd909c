package com.amazon.avod.media.playback;

import com.amazon.avod.playback.sye.SyeVideoPresentationFactory;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Set;

/**
 * Uses a set of {@link VideoPresentationFactory} objects to create a {@link VideoPresentation}
 * for a {@link VideoSpecification}. The SYE factory is checked first, then the set of potential
 * factories, and the first non-null match will be returned.
 */
public class FirstMatchVideoPresentationFactory implements VideoPresentationFactory {

    public final Set<VideoPresentationFactory> mFactories;
    public final VideoPresentationFactory mSyeFactory;


    public FirstMatchVideoPresentationFactory(SyeVideoPresentationFactory syeFactory,
            Set<VideoPresentationFactory> factories) {
        mFactories = factories;
        mSyeFactory = syeFactory;
    }

    /**
     * Returns null after logging an error when no factory produces a presentation. cacheDirectory
     * is passed on without a check, so it may be null.
     */
    @Override
    public VideoPresentation newVideoPresentation(VideoSpecification videoSpecification,
            File cacheDirectory, VideoOptions videoOptions) {
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        Preconditions.checkNotNull(videoOptions, "videoOptions");

        // First, check the SYE factory before the other potential factories.
        final VideoPresentation defaultPresentation = mSyeFactory.newVideoPresentation(
                videoSpecification, cacheDirectory, videoOptions);
        // A non-null SYE result wins even if a factory in the set would also match.
        if (defaultPresentation != null) {
            return defaultPresentation;
        }

        // The remaining factories are tried in the set's iteration order, so which match comes
        // first depends on the Set implementation passed in.
        for (final VideoPresentationFactory factory : mFactories) {
            final VideoPresentation candidate =
                    factory.newVideoPresentation(videoSpecification, cacheDirectory, videoOptions);
            if (candidate != null) {
                return candidate;
            }
        }

        DLog.errorf("Unable to create VideoPresentation for spec: %s", videoSpecification);
        return null;
    }
}
