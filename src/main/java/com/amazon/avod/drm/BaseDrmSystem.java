package com.amazon.avod.drm;

import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRightsWithId;
import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.video.sdk.player.PlaybackEnvelope;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/***
 * Manages the various decryption implementations known to the playback system.
 */
public interface BaseDrmSystem {

    /**
     * Sets up internal resources required to support playback. Does not attempt to
     * actually initialize any renderers, input sources or acquire any licenses.
     *
     * This is a synchronous call, and will only return after initialization of resources
     * has been successfully performed or it has failed.
     *
     * @param persistence Database to save license state to.
     */
    void initialize(@Nonnull final DrmPersistence persistence);

    /**
     * Initializes decryption of content using the specified DRM scheme and
     * renderer scheme. This will always occur after initialize() has been called.
     *
     * This is a synchronous call, and will only return after the decryption scheme is
     * initialized and prepared, or it has failed.
     *
     * @param drmScheme The DrmScheme of the content.
     * @param rendererSchemeType The type of the renderer.
     * @throws DrmLicensingException If initialization failed.
     */
    void initializePlayback(@Nonnull final DrmScheme drmScheme,
                            @Nonnull final RendererSchemeType rendererSchemeType)
            throws DrmLicensingException;

    /**
     * Checks if any LicensingException/ReportingException is thrown
     * and takes necessary steps to roll content-session over if needed
     */
    @Nonnull
    MediaException handlePossibleAutoResetException(@Nonnull final MediaException mediaException);

    /**
     * Shuts down the currently executing decryption, releasing any resources associated with it.
     *
     * This method does not move the media system from shutdown to some other state
     * and will not return until the decryption is actually shut down.
     *
     * @param titleId Id of the title ie 'CR123456'. This would be required if
     *     a license like rental/delicense is sent while shutting down.
     * @param encryptionHeader The encryption header ie's PSSH or WRMHEADER. This would be required if
     *     a license like rental/delicense is sent while shutting down.
     * @param consumptionType  The consumptionType of source.
     * @param drmScheme The DrmScheme of content.
     * @param rendererSchemeType The renderer type of content.
     */
    void shutdownPlayback(@Nonnull final String titleId,
                          @Nullable final String encryptionHeader,
                          @Nonnull final ConsumptionType consumptionType,
                          @Nonnull final DrmScheme drmScheme,
                          @Nonnull final RendererSchemeType rendererSchemeType);

    /**
     * Tears down internal resources allocated to this DRMScheme type. This will always occur once
     * all content played using that type have been shutdown.
     *
     *This is a synchronous call, and will only return after the decryption is actually shut down.
     *
     * @return - true for success
     *         - false if trying to shutdown while playback is in progress.
     */
    boolean shutdownDrmSession(@Nonnull final DrmScheme drmScheme,
                               @Nonnull final RendererSchemeType rendererSchemeType);

    /**
     * Adds an observer that will receive reset state change notifications.
     *
     * @param observer An instance of ResetObserver that will receive reset state change
     *                 notifications.
     */
    void addResetObserver(@Nonnull final ResetObserver observer);

    /**
     * Acquires a license for the specified title.
     */
    @Nonnull
    DrmStoredRightsWithId acquireLicense(@Nonnull final String titleId,
                                         @Nonnull final String encryptionHeader,
                                         @Nonnull final Map<String, String> requestParameters,
                                         @Nonnull final DrmScheme drmScheme,
                                         @Nonnull final RendererSchemeType rendererSchemeType,
                                         @Nonnull final ConsumptionType consumptionType,
                                         @Nonnull final ContentType contentType,
                                         @Nonnull final LicenseAcquisitionEventReporter licenseAcquisitionEventReporter,
                                         final boolean isDash,
                                         final String offlineId,
                                         final boolean isUserInitiatedReacquisition,
                                         @Nullable final String consumptionId,
                                         final String playbackToken,
                                         @Nullable final PlaybackEnvelope playbackEnvelope,
                                         boolean isRapidRecapRequest)
            throws DrmLicensingException;

    /**
     * Deletes the existing licenses for the specified title.
     */
    void deleteLicense(@Nonnull final String titleId,
                       @Nonnull final String keyIdString,
                       @Nonnull final DrmScheme drmScheme,
                       @Nonnull final RendererSchemeType rendererSchemeType);

    /**
     * Deletes all licenses
     */
    void deleteAllLicenses();

    /**
     * Acquires the status of a license, or whether a license exists.
     * If there is no license exist, this method will return null and will not throw exception
     *
     * @param titleId The ID of the title whose license status is being queried.
     */
    @Nonnull
    DrmStoredRights getLicenseStatus(@Nonnull final String titleId);

    /**
     * Checks whether licensing is enabled and returns appropriate flag to user of this system.
     *
     * @param drmScheme The DrmScheme of the content.
     * @param rendererSchemeType The type of the renderer.
     * @return true, if enabled, false, otherwise
     */
    boolean isLicensingEnabled(@Nonnull final DrmScheme drmScheme,
                               @Nonnull final RendererSchemeType rendererSchemeType);

    /**
     * Reports whether playback is in progress. shutdownDrmSession is documented to return false in
     * that state, so callers can check this first.
     */
    boolean isPlaybackActive();

    /**
     * Whether or not this DRM system supports multiple concurrent sessions for the same key.
     */
    boolean isMultiSessionDrmSupported();
}
