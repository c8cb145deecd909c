/*
 * Chooses on each call between a full smooth-streaming diagnostics controller and a disabled one.
 * The choice follows the shared diagnostics config, and the device configuration given at
 * construction is passed to the full controller.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.internal.DisabledDiagnosticsController;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;

import javax.annotation.Nonnull;

public class DiagnosticsControllerProvider {

    public final DeviceConfiguration mDeviceConfig;
    /**
     * This is a shared singleton, so every provider reads the same settings.
     */
    public final DiagnosticsConfig mConfig = DiagnosticsConfig.SingletonHolder.INSTANCE;

    public DiagnosticsControllerProvider(@Nonnull final DeviceConfiguration deviceConfig) {
        mDeviceConfig = deviceConfig;
    }

    @Nonnull
    public DiagnosticsController newController(@Nonnull final DiagnosticDataCollector dataCollector) {
        final DiagnosticsController diagViewController;
        // The flag is read on every call, so a config change only affects controllers created
        // afterwards.
        if (mConfig.isDiagnosticsViewAvailable()) {
            diagViewController = new SmoothStreamingDiagnosticsController(mDeviceConfig, dataCollector, mConfig);
        } else {
            diagViewController = new DisabledDiagnosticsController();
        }
        return diagViewController;
    }


}
