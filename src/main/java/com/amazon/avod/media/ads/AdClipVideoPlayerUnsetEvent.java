/*
 * Immutable event that carries one player object, typed as Object and set at construction.
 */
package com.amazon.avod.media.ads;

public class AdClipVideoPlayerUnsetEvent {
    public final Object mVideoPlayer;

    public AdClipVideoPlayerUnsetEvent(Object videoPlayer) {
        this.mVideoPlayer = videoPlayer;
    }
}
