package com.amazon.avod.media.diagnostics;

import com.amazon.avod.media.playback.VideoRenderingSettings;

/**
 * Allows control of various components of diagnostics.
 */
public interface DiagnosticsController {

    /**
     * The different types of scaling supported by the bandwidth-quality graph.
     */
    enum BandwidthScale {
        /**
         * getBandwidthScale may return null instead of one of these. DiagnosticsOverlayToggler
         * reads null as no diagnostic graph to move. It passes any constant through unchanged, so
         * adding one needs no change there.
         */
        LINEAR,
        LOGARITHMIC,
        EQUISPACED
    };

    /**
     * Tells the controller to show the diagnostic information string.
     */
    void showDiagnosticInfoString();

    /**
     * Tells the controller to hide the diagnostic information string.
     */
    void hideDiagnosticInfoString();

    /**
     * @return true if the diagnostic information string is visible.
     */
    boolean diagnosticInfoStringVisible();

    /**
     * Tells the controller to show the diagnostic toast.
     */
    void showDiagnosticToast();

    /**
     * Tells the controller to hide the diagnostic toast.
     */
    void hideDiagnosticToast();

    /**
     * Tells the controller to show the quality score graph.
     */
    void showQualityScoreGraph();

    /**
     * Tells the controller to hide the quality score graph.
     */
    void hideQualityScoreGraph();

    /**
     * @return true if quality score graph is visible.
     */
    boolean qualityScoreGraphVisible();
    
    /**
     * Tells the controller to show the internal state.
     */
    void showInternalState();

    /**
     * Tells the controller to hide the internal state.
     */
    void hideInternalState();

    /**
     * @return true if internal state is visible.
     */
    boolean internalStateVisible();
    
    /**
     * Tells the controller to show the diagnostic graph.
     *
     * @param scale The requested bandwidth scale to be displayed.
     * @param isCompactView Whether the requested view is compact or not.
     */
    void showDiagnosticGraph(final BandwidthScale scale, final boolean isCompactView);

    /**
     * Tells the controller to hide the diagnostic graph.
     */
    void hideDiagnosticGraph();

    /**
     * @return true if the diagnostic graph is in compact view.
     */
    boolean isCompactViewEnabled();

    /**
     * @return the BandwidthScale of the diagnostic graph.
     */
    BandwidthScale getBandwidthScale();
    
    /**
     * Tells the controller to show the CDN information graph.
     */
    void showDiagnosticCdnGraph();

    /**
     * Tells the controller to hide the CDN information graph.
     */
    void hideDiagnosticCdnGraph();
    
    /**
     * @return true if diagnostic CDN graph is visible.
     */
    boolean diagnosticCdnGraphVisible();

    /**
     * @return true if this should be functional.
     */
    boolean isEnabled();

    /**
     * Disposes the DiagnosticsController. This is an optional method to help clean up various dialogs, views, threads,
     * resources, and listening components that the diagnostics controller is utilizing. Some implementations of the
     * diagnostics controller may choose to do nothing.
     */
    void dispose();
    
    /**
     * Sets the video rendering settings.
     *
     * @param videoRenderingSettings The {@link VideoRenderingSettings} used by the current player.
     */
    void setRenderingSettings(final VideoRenderingSettings videoRenderingSettings);
}
