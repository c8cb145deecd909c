/*
 * Plain holder of public, mutable subtitle counters, start and end times in nanoseconds, and a
 * timeline reference. The counters begin at zero and the timeline at null.
 */
package com.amazon.avod.playback.subtitles;

import com.amazon.avod.playback.player.VideoPlaybackTimeline;

/** Holds aggregated subtitle statistics for a playback. */
public class SubtitlesAggregator {

    public long mSuccessfullySubmittedSubtitleSamplesCount;

    public long mDroppedSubtitleSamplesCount;

    public long mStartDownloadCount;

    public long mStopDownloadCount;

    public long mStartTimeInNanos;

    public long mEndTimeInNanos;

    public VideoPlaybackTimeline mVideoPlaybackTimeline;
}
