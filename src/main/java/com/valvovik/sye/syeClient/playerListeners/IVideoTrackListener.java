/*
 * SyePlayer's onVideoStreamChange callback feeds the first method, through its multicast listener,
 * with a SyeVideoStreamInfo parsed from native JSON. onVideoTrackChange reports the old and the
 * new track in one call.
 */
package com.valvovik.sye.syeClient.playerListeners;

import com.valvovik.sye.syeClient.video.ISyeVideoStreamInfo;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;

import java.util.List;

/**
 * Video stream changes and the video tracks on offer. Each method has an empty default, so a
 * listener implements only the events it needs.
 */
public interface IVideoTrackListener {
    default void onVideoStreamChange(ISyeVideoStreamInfo syeVideoStreamInfo) {}

    default void onVideoTrackChange(ISyeVideoTrack oldTrack, ISyeVideoTrack newTrack) {}

    default void onVideoTracks(List<ISyeVideoTrack> videoTracks) {}
}
