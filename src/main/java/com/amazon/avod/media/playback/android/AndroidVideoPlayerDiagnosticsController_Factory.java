/*
 * Dagger factory that returns a new diagnostics controller on every get(); one shared INSTANCE
 * serves because it needs no dependencies.
 */
package com.amazon.avod.media.playback.android;

import dagger.internal.Factory;

public final class AndroidVideoPlayerDiagnosticsController_Factory implements Factory<AndroidVideoPlayerDiagnosticsController> {
    public static final AndroidVideoPlayerDiagnosticsController_Factory INSTANCE = new AndroidVideoPlayerDiagnosticsController_Factory();

    @Override
    public AndroidVideoPlayerDiagnosticsController get() {
        return new AndroidVideoPlayerDiagnosticsController();
    }
}
