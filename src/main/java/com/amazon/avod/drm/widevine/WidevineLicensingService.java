package com.amazon.avod.drm.widevine;

import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.video.sdk.player.PlaybackEnvelope;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface to the Widevine license service.
 */
public interface WidevineLicensingService extends ResetObserver {
    /**
     * Gets the Widevine license response object with HDCP limit information for the given
     * Widevine content ID and device player session ID.
     *
     * @param keySystem the {@link DrmFramework} to use
     * @param contentId Widevine content ID (contentKey)
     * @param sessionId player session ID
     * @param consumptionType streaming or download
     * @param mediaEventId XID
     * @param contentType the content type
     * @param isSparkContent this boolean represents whether the content is Spark content or not
     * @param schemeType scheme type that should be used to initialize the key systems
     * @param secureCodecRequired indicates whether a secure codec is required to play the content
     * corresponding to this license
     * @param playReadyPssh Base64-encoded PlayReady SystemID PSSH
     * @param persistLicense indicates whether license should be persisted or not
     * @param licenseAcquisitionEventReporter reporter for license acquisition events
     * @param contentInfo Metadata about content
     * @param playbackEnvelope Contains session parameters
     * @param isOpenSourcePlayback whether this is open-source playback
     * @return Widevine license response with HDCP limit information
     * @throws DrmLicensingException if the license could not be acquired
     */
    WidevineLicenseResponse getLicenseResponse(@Nonnull final DrmFramework keySystem,
            @Nullable final String contentId,
            @Nullable final String sessionId,
            @Nonnull final ConsumptionType consumptionType,
            @Nullable final String mediaEventId,
            @Nullable final ContentType contentType,
            final boolean isSparkContent,
            @Nullable final RendererSchemeType schemeType,
            final boolean secureCodecRequired,
            @Nullable final String playReadyPssh,
            final boolean persistLicense,
            @Nullable final LicenseAcquisitionEventReporter licenseAcquisitionEventReporter,
            @Nonnull Map<String, String> contentInfo,
            @Nullable final PlaybackEnvelope playbackEnvelope,
            boolean isOpenSourcePlayback) throws DrmLicensingException;
}
