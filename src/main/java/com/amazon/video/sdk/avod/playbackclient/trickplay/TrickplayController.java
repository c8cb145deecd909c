/*
 * Holds the collaborators for trickplay seek thumbnails and starts thumbnail loads as playback
 * progresses. On each progress event the listener reads the last seek timecode from the seek thumb
 * handler. When a video player, a non-negative timecode and an image loader are all present, it
 * makes a fresh ImageLoaderTask, records it as the loader's current task and runs it with that
 * timecode. The index and image loader are public and mutable and start out null, so nothing loads
 * until a loader is assigned.
 */
package com.amazon.video.sdk.avod.playbackclient.trickplay;

import com.amazon.avod.content.image.TrickplayIndex;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackTrickplayFeature;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackEventDispatch;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackProgressEventListener;

import java.util.concurrent.Executor;

public class TrickplayController {
    public final TrickplayImageLoader.ImageLoaderListener mTrickplayImageLoaderListener;
    /** A handler for the trickplay seek thumb. */
    public final PlaybackTrickplayFeature.TrickplaySeekThumbHandler mSeekThumbHandler;
    public final VideoPlayer mVideoPlayer;
    public PlaybackEventDispatch mPlaybackEventDispatch;
    /** Thumbnail index. */
    public TrickplayIndex mTrickplayIndex;
    /** Thumbnail image loader. */
    public TrickplayImageLoader mTrickplayImageLoader;
    public final PlaybackProgressEventListener mProgressListener = new PlaybackProgressEventListener() {
        @Override
        public void onProgressChanged() {
            if (mVideoPlayer == null) {
                return;
            }
            final long lastSeekTimecode = mSeekThumbHandler.mLastSeekTimecode;
            if (lastSeekTimecode < 0) {
                return;
            }
            // Reading the field once keeps the null check and the task creation on the same
            // loader, even if the field is reassigned in the meantime.
            final TrickplayImageLoader imageLoader = mTrickplayImageLoader;
            if (imageLoader != null) {
                // Start a new image load task for the last seek timecode
                final TrickplayImageLoader.ImageLoaderTask task = imageLoader.new ImageLoaderTask();
                imageLoader.mImageLoaderTask = task;
                // The task takes its timecodes as varargs, so a single seek such as 90000 is
                // passed as the one-element array {90000L}.
                final Long[] timecodes = {lastSeekTimecode};
                final Executor executor = ATVAndroidAsyncTask.sAsyncTaskExecutor;
                if (executor == null) {
                    task.mAsyncTaskDelegate.execute(timecodes);
                } else {
                    task.mAsyncTaskDelegate.executeOnExecutor(executor, timecodes);
                }
            }
        }
    };

    public TrickplayController(
            TrickplayImageLoader.ImageLoaderListener trickplayImageLoaderListener,
            VideoPlayer videoPlayer,
            PlaybackEventDispatch playbackEventDispatch,
            PlaybackTrickplayFeature.TrickplaySeekThumbHandler seekThumbHandler) {
        mTrickplayImageLoaderListener = trickplayImageLoaderListener;
        mVideoPlayer = videoPlayer;
        mPlaybackEventDispatch = playbackEventDispatch;
        mSeekThumbHandler = seekThumbHandler;
    }
}
