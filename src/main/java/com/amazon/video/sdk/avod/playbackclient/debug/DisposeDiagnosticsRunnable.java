/*
 * Disposes the diagnostics controller of the given DebugDialogFeature when run, on whatever thread
 * runs it.
 */
package com.amazon.video.sdk.avod.playbackclient.debug;

/**
 * A runnable responsible for disposing off the diagnosticscontroller
 */
public final class DisposeDiagnosticsRunnable implements Runnable {
    public final DebugDialogFeature feature;

    public DisposeDiagnosticsRunnable(final DebugDialogFeature feature) {
        this.feature = feature;
    }

    @Override
    public final void run() {
        final DebugDialogFeature debugfeature = feature;
        // Throws NullPointerException if the feature's mDiagnosticsController was never set.
        debugfeature.mDiagnosticsController.dispose();
    }
}
