/*
 * Callback with one method, called as a seek begins.
 */
package com.amazon.avod.playback.sye.listeners;

/**
 * Told when the player starts seeking, with the target position in UTC milliseconds.
 */
public interface ISeekActionListener {
    void onSeekStart(long positionMillis);
}
