/*
 * The callback carries no arguments, only the signal that progress changed.
 */
package com.amazon.video.sdk.avod.playbackclient.control;

/**
 * Told when the playback position moves.
 */
public interface PlaybackProgressEventListener {
    void onProgressChanged();
}
