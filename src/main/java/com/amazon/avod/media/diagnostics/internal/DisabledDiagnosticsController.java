/*
 * Implements every DiagnosticsController operation as a no-op. Show, hide, dispose and
 * setRenderingSettings do nothing, and each query reports false or null, so the state this
 * controller reports never changes whatever is called on it.
 */
package com.amazon.avod.media.diagnostics.internal;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.VideoRenderingSettings;

/**
 * {@link DiagnosticsController} that ignores all function and resource calls.
 */
public class DisabledDiagnosticsController implements DiagnosticsController {

    static {
        new DisabledDiagnosticsController();
    }

    @Override
    public void showDiagnosticInfoString() {
    }

    @Override
    public void hideDiagnosticInfoString() {
    }

    @Override
    public void showDiagnosticToast() {
    }

    @Override
    public void hideDiagnosticToast() {
    }

    @Override
    public void showQualityScoreGraph() {
    }

    @Override
    public boolean qualityScoreGraphVisible() {
        return false;
    }
    
    @Override
    public void hideQualityScoreGraph() {
    }

    @Override
    public void showInternalState() {
    }

    @Override
    public void hideInternalState() {
    }

    @Override
    public boolean internalStateVisible() {
        return false;
    }
    
    @Override
    public void showDiagnosticGraph(final BandwidthScale scale, final boolean isCompactView) {
    }

    @Override
    public void hideDiagnosticGraph() {
    }

    @Override
    public boolean isCompactViewEnabled() {
        return false;
    }

    /**
     * Reporting false makes DiagnosticsOverlayToggler.toggle return before posting any work,
     * whether this controller is the source or the target of the move.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }
    
    /**
     * Null is the value the toggler reads as having no diagnostic graph to move, so callers of
     * this getter must handle null.
     */
    @Override
    public BandwidthScale getBandwidthScale() {
        return null;
    }
    
    @Override
    public void showDiagnosticCdnGraph() {
    }
    
    @Override
    public void hideDiagnosticCdnGraph() {
    }
    
    @Override
    public boolean diagnosticCdnGraphVisible() {
        return false;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings videoRenderingSettings) {
    }

    /**
     * Answering false to every visibility query means no overlay is ever treated as showing here.
     */
    @Override
    public boolean diagnosticInfoStringVisible() {
        return false;
    }
}
