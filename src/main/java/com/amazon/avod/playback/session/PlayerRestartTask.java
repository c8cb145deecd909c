/*
 * A TimerTask for one delayed restart: run passes the stored spec and event to the player's
 * restart, then cancels the timer.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerRestartTask extends TimerTask {

    public final AmazonVideoPlayer player;
    public final VideoSpecification restartVideoSpec;
    public final PlaybackRestartEvent playbackRestartEvent;
    public final Timer timer;

    public PlayerRestartTask(final AmazonVideoPlayer player,
                             final VideoSpecification restartVideoSpec,
                             final PlaybackRestartEvent playbackRestartEvent,
                             final Timer timer) {
        this.player = player;
        this.restartVideoSpec = restartVideoSpec;
        this.playbackRestartEvent = playbackRestartEvent;
        this.timer = timer;
    }

    @Override
    public void run() {
        this.player.restart(restartVideoSpec, playbackRestartEvent);
        // After the restart returns, cancelling discards any other tasks on this timer and lets
        // its thread end.
        timer.cancel();
    }
}
