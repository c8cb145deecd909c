package com.amazon.avod.media.playback.reporting;

import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.playback.PlaybackEventReporter;

/**
 * Reports the QoS events of one video presentation.
 */
public interface VideoPresentationEventReporter {
    /**
     * Starts reporting for the presentation; called once it has been prepared.
     *
     * @param videoPresentation the presentation reported on
     * @param playbackSessionId the session the events belong to
     */
    void initialize(VideoPresentation videoPresentation, String playbackSessionId);

    /**
     * @return the reporter the presentation's events go through
     */
    PlaybackEventReporter getPlaybackReporter();

    /**
     * @return the id of the user's watch session the events belong to
     */
    String getUserWatchSessionId();
}
