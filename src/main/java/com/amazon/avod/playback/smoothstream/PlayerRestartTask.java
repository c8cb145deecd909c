/*
 * Schedules one player restart: when its Timer fires, it restarts the given
 * SmoothStreamingVideoPlayer with the stored specification and restart event, then cancels that
 * same Timer.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple TimerTask implementation that calls the restart() method on the SmoothStreaming player
 * and then cancels its timer.
 */
public class PlayerRestartTask extends TimerTask {
    public final PlaybackRestartEvent playbackRestartEvent;
    public final Timer timer;
    public final SmoothStreamingVideoPlayer player;
    public final VideoSpecification restartVideoSpec;

    public PlayerRestartTask(final SmoothStreamingVideoPlayer player,
                             final VideoSpecification videoSpec,
                             final PlaybackRestartEvent event,
                             final Timer timer) {
        this.player = player;
        this.restartVideoSpec = videoSpec;
        this.playbackRestartEvent = event;
        this.timer = timer;
    }

    @Override
    public void run() {
        player.restart(restartVideoSpec, playbackRestartEvent);
        // Cancelling from inside run lets this execution finish and stops the timer, so no other
        // task scheduled on it will run.
        timer.cancel();
    }
}
