/*
 * Subtitle file renderer that passes the text controller, collection manager and file path to its
 * base and also holds the video player as a public final field, checked to be non-null.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.rendering;

import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollectionManager;
import com.amazon.avod.playbackclient.subtitle.presenters.rendering.SubtitleFileRendererBase;
import com.amazon.avod.playbackclient.subtitle.views.SubtitleTextController;
import com.google.common.base.Preconditions;

public class PlaybackSubtitleFileRenderer extends SubtitleFileRendererBase {
    public final VideoPlayer mVideoPlayer;

    public PlaybackSubtitleFileRenderer(
            final VideoPlayer videoPlayer,
            final SubtitleTextController subtitleTextController,
            final SubtitleCollectionManager subtitleCollectionManager,
            final String filePath)
    {
        super(subtitleTextController, subtitleCollectionManager, filePath);
        // The check runs after the base constructor, so a null player throws a
        // NullPointerException with the message "videoPlayer".
        mVideoPlayer = Preconditions.checkNotNull(videoPlayer, "videoPlayer");
    }
}
