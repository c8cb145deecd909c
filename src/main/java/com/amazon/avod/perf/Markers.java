package com.amazon.avod.perf;

/**
 * Markers are used to mark certain points of time onwards which the system behavior is of interest.
 * Various metrics can be derived from the emitted markers.
 */
public class Markers {

    /**
     * Listeners receive the string CLOSED_CAPTIONS_ON, not the field name, so anything matching on
     * the name must use that string.
     */
    public static final Marker PLAYSTATE_CHANGED_TO_SUBTITLES_ON =
        new Marker("PLAYSTATE_CHANGED_TO_CLOSED_CAPTIONS_ON");

    public static final Marker PLAYBACK_PERF_WRITABLE_CACHE_RECORD_STATE =
            new Marker("PLAYBACK_PERF_WRITABLE_CACHE_RECORD_STATE");
}
