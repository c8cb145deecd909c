package com.amazon.avod.media.playback.iva;

/**
 * PMET metrics utilized and defined to encapsulate PMET interactions.
 */
public enum IVAPmetMetric {

    // IVA Webview metrics
    IVA_WEBVIEW_CLIENT_LOADING,
    IVA_WEBVIEW_CLIENT_LOAD_SUCCESS,
    IVA_WEBVIEW_CLIENT_LOAD_ERROR,

    // Init Container Load
    INIT_CONTAINER_LOADING,
    /**
     * Retries have their own loading and success constants, kept apart from the initial load, and
     * both share one load error constant.
     */
    RETRY_CONTAINER_LOADING,
    CONTAINER_SEND_INIT_LOAD_SUCCESS,
    CONTAINER_SEND_RETRY_LOAD_SUCCESS,
    CONTAINER_SEND_LOAD_ERROR,
    /**
     * Distinct from the per-attempt error constant above.
     */
    CONTAINER_LOAD_FAILURE_AFTER_RETRIES,

    // Init Creative Preload
    CREATIVE_INIT_PRELOADING,
    CREATIVE_PRELOADING,
    CREATIVE_PRELOAD_ERROR,

    // Init Creative Start
    CREATIVE_START_SUCCESS,
    CREATIVE_START_FAILURE,

    CREATIVE_IMPRESSION,
    CREATIVE_FATAL_ERROR,
    CREATIVE_ENDED,

    PLAYER_FATAL_ERROR,

    // Init Error and Event Trackers
    ERROR_TRACKER_LOADING,
    ERROR_TRACKER_FAILURE,
    EVENT_TRACKER_LOADING,
    EVENT_TRACKER_FAILURE,
}
