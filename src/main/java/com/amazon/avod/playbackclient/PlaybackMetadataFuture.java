/*
 * Adapts playback listener callbacks into a Guava SettableFuture of playback metadata.
 * onContentMetadataAvailable completes it with the frame rate wrapped in PlaybackMetadata, and
 * onError fails it with a PlaybackException built from the error code's reportable string; the
 * other callbacks do nothing. A SettableFuture completes only once, so whichever of these two
 * callbacks runs first decides the outcome, and later calls have no effect.
 */
package com.amazon.avod.playbackclient;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;

/**
 * Future that is completed with the playback metadata once content metadata is available,
 * or fails when playback reports an error.
 */
public class PlaybackMetadataFuture implements PlaybackContentEventListener, VideoPresentationEventListener {
    public static class PlaybackMetadata {
        public final double mVideoFramerateFps;

        public PlaybackMetadata(final VideoResolution[] availableVideoResolutionsParam, final double videoFramerateFps) {
            // Rejects a null array; the ImmutableList copy below also throws on any null element,
            // since ImmutableList does not accept nulls.
            Preconditions.checkNotNull(availableVideoResolutionsParam, "availableVideoResolutions");

            // Copied only as a sanity check; the resolutions themselves are not kept
            @SuppressWarnings("unused")
            final ImmutableList<VideoResolution> availableVideoResolutionsSanityCheck =
                    ImmutableList.copyOf(availableVideoResolutionsParam);
            mVideoFramerateFps = videoFramerateFps;
        }

        public double getVideoFramerateFps() {
            return mVideoFramerateFps;
        }
    }

    /**
     * Completed by the first of onContentMetadataAvailable or onError to run; callers wait on it
     * for the result.
     */
    public final SettableFuture<PlaybackMetadata> mInnerFuture;

    public PlaybackMetadataFuture() {
        final SettableFuture<PlaybackMetadata> innerFuture = SettableFuture.create();
        Preconditions.checkNotNull(innerFuture, "innerFuture");
        mInnerFuture = innerFuture;
    }

    @Override
    public void onContentDownloaded() {

    }

    @Override
    public void onContentMetadataAvailable(VideoResolution[] availableVideoResolutionsParam,
                                           double videoFramerateFps) {
        final PlaybackMetadata playbackMetadata =
                new PlaybackMetadata(availableVideoResolutionsParam, videoFramerateFps);
        // If an error has already failed the future, this set returns false and the metadata is
        // dropped.
        mInnerFuture.set(playbackMetadata);
    }

    @Override
    public void onPrepared(VideoPresentation videoPresentation, PlaybackDataSource dataSourceUsedForContent) {

    }

    @Override
    public void onStarted(VideoPresentation videoPresentation, PlaybackDataSource dataSourceUsedForContent) {

    }

    @Override
    public void onError(final VideoPresentation videoPresentation, final MediaErrorCode errorCode) {
        // The failure carries only the error code's reportable string as its message.
        mInnerFuture.setException(new PlaybackException(errorCode.toReportableString()));
    }

    @Override
    public void onCompletion(final VideoPresentation videoPresentation) {

    }

    @Override
    public void onTerminated() {

    }
}
