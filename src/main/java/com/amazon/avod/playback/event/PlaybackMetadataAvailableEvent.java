/*
 * Bundles what the content offers for video: its resolutions, an optional frame rate and its
 * quality levels. The event is not tied to a playback position, so the base event gets
 * TimeSpan.ZERO and no session id.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;

/**
 * Posted when the content metadata (resolutions, frame rate, video quality levels) is known.
 */
public class PlaybackMetadataAvailableEvent extends PlaybackEvent {
    public final VideoResolution[] mAvailableResolutions;
    /**
     * Null when the content did not give it.
     */
    public final Double mVideoFramerateFps;
    /**
     * Sorted by bitrate.
     */
    public final VideoQualityLevel[] mVideoQualityLevels;

    public PlaybackMetadataAvailableEvent(final VideoResolution[] availableResolutions, final Double videoFramerateFps, final VideoQualityLevel[] videoQualityLevels) {
        super(TimeSpan.ZERO, null);
        mAvailableResolutions = availableResolutions;
        mVideoFramerateFps = videoFramerateFps;
        mVideoQualityLevels = videoQualityLevels;
    }

    public double getVideoFramerateFps() {
        // Unboxes the rate, so 29.97 stays 29.97. A missing rate yields 0.0 instead of a
        // NullPointerException, which gives callers a primitive in both cases.
        return mVideoFramerateFps != null ? mVideoFramerateFps : 0;
    }
}
