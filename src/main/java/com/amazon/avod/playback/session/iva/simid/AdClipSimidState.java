/*
 * Stages of one SIMID clip, from preload through its playback outcome.
 */
package com.amazon.avod.playback.session.iva.simid;

public enum AdClipSimidState {
    PENDING_PRELOAD,
    PRELOAD_SUCCEEDED,
    PRELOAD_FAILED,
    PLAYING,
    START_FAILED,
    ENDED,
    FATAL_ERROR;
}
