package com.amazon.avod.playback;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;

/**
 * Audio and video callbacks both carry a PlaybackEventContext.
 */
public interface PlaybackQualityChangedEventListener {
    void onAudioQualityChanged(int size, AudioFormat currentFormat, PlaybackEventContext context);

    /**
     * Passes the current profile together with every manifest profile.
     */
    void onVideoQualityChanged(int size, VideoResolution currentProfile,
            VideoResolution[] manifestProfiles,
            PlaybackEventContext context);

    /* Reports whether or not the current playback session has enabled dynamic-range video
     * (e.g. HDR).
     */
    void onDynamicRangeChange(boolean isEnabled);
}
