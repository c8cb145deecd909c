/*
 * Declares the licensing call that turns a PlayReady content identifier and playback context into
 * a PlayReadyLicenseResponse, throwing DrmLicensingException on failure. Implementations are also
 * ResetObservers and expose resetState.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.video.sdk.player.PlaybackEnvelope;

import java.util.Map;

public interface PlayReadyLicensingService extends ResetObserver {
    /**
     * Callers hand in their own event reporter with each request, so the interface itself holds no
     * reporter.
     */
    PlayReadyLicenseResponse getLicenseResponse(DrmFramework drmFramework, PlayReadyContentIdentifier identifier, ConsumptionType consumptionType, String videoMaterialType, ContentType contentType, boolean isPreview, boolean isPrePlay, RendererSchemeType rendererSchemeType, boolean isOffline, String drmDeviceId, boolean isTrial, LicenseAcquisitionEventReporter licenseAcquisitionEventReporter, Map<String, String> widevineMetadata, PlaybackEnvelope playbackEnvelope, boolean isOfflineRequest) throws DrmLicensingException;

    void resetState();
}
