package com.amazon.avod.perf;

/**
 * Marker events of content downloading and caching.
 */
public class DownloadMarkers {

    /** Marks when a writable cache record is completed and fully cached. */
    public static final Marker PLAYBACK_PERF_WRITABLE_CACHE_RECORD_STATE = new Marker("PLAYBACK_PERF_WRITABLE_CACHE_RECORD_STATE");
}
