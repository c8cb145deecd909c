/*
 * Defines the callbacks through which the playback engine's events for the feature and its ads
 * reach an Aloysius reporter, plus the application instance id that the reports carry. Several
 * callbacks share a name across feature and ad event types, and the stop callback takes only a
 * time span instead of an event.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.playback.AdPlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPausedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPlayingEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackStartedEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;

/**
 * Receives the playback engine's state changes of the feature and its ads, to report them to
 * Aloysius as playback events.
 */
public interface AloysiusPlaybackReporterInterface {
    /**
     * Overloaded with the ad variant below; the compile-time type of the event decides which one
     * is called.
     */
    void handlePlaybackLoadedEvent(PlaybackLoadedEvent playbackLoadedEvent);

    void handlePlaybackLoadedEvent(AdPlaybackLoadedEvent playbackLoadedEvent);

    void handlePlaybackStartEvent(PlaybackStartEvent playbackStartEvent);

    /**
     * Ads have a separate started callback, while feature start comes through
     * handlePlaybackStartEvent.
     */
    void handleAdPlaybackStartedEvent(AdPlaybackStartedEvent adPlaybackStartedEvent);

    /**
     * Despite its general name, this callback takes only the ad playing event.
     */
    void handlePlaybackPlayingEvent(AdPlaybackPlayingEvent playbackPlayingEvent);

    void handleResumeEvent(ResumeEvent resumeEvent);

    void handleSeekStart(SeekStartEvent seekStartEvent);

    /**
     * Stop carries a time span instead of an event object.
     */
    void handlePlaybackStopEvent(TimeSpan timeSpan);

    /**
     * This paused callback is for ads only; a feature pause comes through handlePauseEvent.
     */
    void handlePlaybackPausedEvent(AdPlaybackPausedEvent playbackPausedEvent);

    void handlePauseEvent(PauseEvent pauseEvent);

    void handleBufferStartEvent(BufferStartEvent bufferStartEvent);

    /**
     * @return the application instance id the events are reported under
     */
    String getAppInstanceId();
}
