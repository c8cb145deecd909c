package com.amazon.avod.perf;

/**
 * Basic marker events that can occur during playback.
 */
public class PlaybackMarkers {

    /** Marks when the item player onPrepared event is fired. */
    public static final Marker PLAYBACK_ONPREPARED = new Marker("PLAYBACK_ONPREPARED");
}
