package com.amazon.video.sdk.avod.playbackclient.debug;

import lombok.AllArgsConstructor;

/**
 * A runnable responsible for disposing off the diagnosticscontroller
 */
@AllArgsConstructor
public final class DisposeDiagnosticsRunnable implements Runnable {
    public final DebugDialogFeature feature;

    @Override
    public final void run() {
        final DebugDialogFeature debugfeature = feature;
        // mDiagnosticsController must be set. If it is null, this throws NullPointerException.
        debugfeature.mDiagnosticsController.dispose();
    }
}
