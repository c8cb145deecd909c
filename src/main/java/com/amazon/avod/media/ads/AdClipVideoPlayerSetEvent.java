/*
 * Immutable event that carries one player object, typed as Object and set at construction.
 */
package com.amazon.avod.media.ads;

public class AdClipVideoPlayerSetEvent {
    public final Object mVideoPlayer;

    public AdClipVideoPlayerSetEvent(Object videoPlayer) {
        this.mVideoPlayer = videoPlayer;
    }
}
