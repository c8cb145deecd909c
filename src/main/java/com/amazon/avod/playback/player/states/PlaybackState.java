package com.amazon.avod.playback.player.states;

/**
 * Keys of the transition table and of PlaybackStateFactory's map. Prepared is the only value with
 * no engine state registered there.
 */
public enum PlaybackState
{

    /** Empty state. */
    Uninitialized,

    /** Initializing the playback framework components. */
    Initializing,

    /** Buffering the data to fill internal buffers */
    Buffering,

    Error,

    /** Ready for playback to start. */
    Paused,

    /** Playing state. Normal playback. */
    Playing,

    /** Loading content. */
    Loading,

    /** We are getting playback ready. */
    Launching,

    /** All data that is needed to start playback is available. */
    Prepared,

    /** Seeking State, this is a special state that we go into in order to handle a Seek. */
    Seeking,

    Shutdown,
}
