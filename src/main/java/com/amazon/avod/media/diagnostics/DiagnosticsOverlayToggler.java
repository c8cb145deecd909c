package com.amazon.avod.media.diagnostics;

import android.os.Handler;

import com.amazon.avod.media.framework.platform.Handlers;

/**
 * Aids in switching overlays from one {@link DiagnosticsController} to another.
 * <p>
 * Note, the toggle happens on the UI thread and is finished by the next operation queued on the UI thread. If
 * appropriate, add a callback to the UI thread to actually evaluate the state of the {@link DiagnosticsController}.
 */
public class DiagnosticsOverlayToggler {
    
    /**
     * All overlay moves are posted here, so toggle returns before the switch has happened.
     */
    public final Handler mUIHandler;
    
    /**
     * Constructor for the {@link DiagnosticsOverlayToggler}.
     */
    public DiagnosticsOverlayToggler() {
        mUIHandler = Handlers.UIHandlerHolder.INSTANCE;
    }

    /**
     * Moves overlay information from one {@link DiagnosticsController} to another.
     *
     * @param from Diagnostics controller copying from. This diagnostic controller will be left in a clean state (not
     *            showing anything).
     * @param to Diagnostics controller that will copy the enabled state from the {@link DiagnosticsController} that
     *            is
     *            moving. Will be shown (if appropriate) after this operation.
     */
    public void toggle(final DiagnosticsController from, final DiagnosticsController to) {
        // Nothing moves when either side reports disabled, as DisabledDiagnosticsController always
        // does.
        if (!from.isEnabled() || !to.isEnabled()) {
            return;
        }
        // Scale and compact flag are read now on the calling thread. The other visibility checks
        // run later inside the posted task.
        final DiagnosticsController.BandwidthScale bandwidthScale = from.getBandwidthScale();
        final boolean compactViewEnabled = from.isCompactViewEnabled();
        mUIHandler.post(new Runnable() {

            @Override
            public void run() {
                // A null scale means there is no graph to move. The graph is hidden on from before
                // it is shown on to.
                if (bandwidthScale != null) {
                    from.hideDiagnosticGraph();
                    to.showDiagnosticGraph(bandwidthScale, compactViewEnabled);
                }
                if (from.diagnosticInfoStringVisible()) {
                    from.hideDiagnosticInfoString();
                    // The no-argument show is used, so the text itself is not carried over.
                    to.showDiagnosticInfoString();
                }
                if (from.diagnosticCdnGraphVisible()) {
                    from.hideDiagnosticCdnGraph();
                    to.showDiagnosticCdnGraph();
                }
                if (from.qualityScoreGraphVisible()) {
                    from.hideQualityScoreGraph();
                    to.showQualityScoreGraph();
                }
                if (from.internalStateVisible()) {
                    from.hideInternalState();
                    to.showInternalState();
                }
            }
        });
    }
}
