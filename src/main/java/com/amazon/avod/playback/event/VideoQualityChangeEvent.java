/*
 * Records a video quality change. The start time and id go to QualityChangeEvent, and the playing
 * resolution and the full set of resolutions stay in public final fields that also have getters.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;

/**
 * Captures the information about variant being played during current playback in progress.
 */
public class VideoQualityChangeEvent extends QualityChangeEvent {
    public final VideoResolution mCurrentResolution;
    public final VideoResolution[] mAvailableResolutions;

    public VideoQualityChangeEvent(final TimeSpan startTime,
                                   int id,
                                   final VideoResolution currentResolution,
                                   final VideoResolution[] availableResolutions) {
        super(startTime, id);

        mCurrentResolution = currentResolution;
        // The array reference is kept as given, not copied, so later edits to the caller's array
        // show through here.
        mAvailableResolutions = availableResolutions;
    }

    public VideoResolution getCurrentResolution() {
        return mCurrentResolution;
    }

    public VideoResolution[] getAvailableResolutions() {
        return mAvailableResolutions;
    }
}
