package com.amazon.avod.playback.session.iva.simid;

/**
 * Track the overall load status of the container
 */
public enum IVAContainerLoadStatus {
    PENDING_LOAD,
    LOADING,
    SUCCEEDED,
    FAILED,
    /**
     * Set by IVAWebViewClient once its WebView load retries run out.
     */
    FAILED_PERMANENTLY
}
