package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Supports an interface to the native Drm Framework.
 */
public interface DrmFramework extends MediaComponent {
    /**
     * Initializes the DRM Framework.
     */
    @Override
    void initialize();

    /**
     * @return DrmSecurityLevel how the video should be encryted
     */
    DrmSecurityLevel getDrmSecurityLevel();

    /**
     * @return the schemes supported by the framework
     */
    List<DrmScheme> getSupportedDrmSchemes();

    /**
     * @return the currently intitialized drm scheme
     */
    DrmScheme getCurrentDrmScheme();

    /**
     * Generate a license challenge.
     * @return the raw license challenge, without any web-specific wrapping or encoding which needs to be sent over the network
     * @param requestUrl Url to which the request will be sent
     * @param scheme DrmScheme used for this challenge
     * @param isRenew Whether the license request is for an initial acquire or an update (e.g. due to expired rights)
     * @throws DrmLicensingException The license challenge could not be generated. This error is fatal for playback.
     */
    byte[] generateLicenseChallenge(@Nonnull final String requestUrl,
                                    @Nonnull final DrmScheme scheme,
                                    final boolean isRenew) throws DrmLicensingException;

    /**
     * Process a DRM license response.
     * @param responseBody the raw HTTP response body which returned for example from a license server
     * @param scheme DrmScheme used for this response
     * @return the name of the license response (optional)
     * @throws DrmLicensingException Failed to process the rights response. This error is fatal for playback
     */
    @Nullable String processLicenseResponse(@Nonnull final String responseBody,
                                            @Nonnull final DrmScheme scheme,
                                            final boolean isRenew) throws DrmLicensingException;

    /**
     * Attempts to read and return the rights currently stored in the secure store.
     *
     * @return A map of rights and values. The map may also be empty or contain partial information
     */
    @Nonnull Map<String, Object> getRights(@Nonnull final String contentId, @Nonnull final String rightsId, @Nonnull final DrmScheme scheme, boolean isRenew) throws DrmLicensingException;

    /**
     * Remove rights from storage
     */
    void removeRights(@Nonnull final String contentId, @Nonnull final String rightsId, @Nonnull final DrmScheme scheme) throws DrmLicensingException;

    /**
     * Remove all the rights from storage
     */
    void removeAllRights(Set<String> unexpiredRightsIds) throws DrmLicensingException;

    /**
     * Enable DRM client calls.
     */
    void enableDrmClientCalls();

    /**
     * Disable DRM client calls.
     */
    void disableDrmClientCalls() throws DrmLicensingException;

    /**
     * Whether DRM client calls are enabled.
     */
    boolean areDrmClientCallsEnabled();

    /**
     * Whether the DRM framework shutdowns a session
     *
     * @return true if the DRM framework shutdowns a session; otherwise, false.
     */
    boolean shutdownSession();

    /**
     * Unlike isMultiSessionDrmSupported, this has no default, so every implementation must state
     * whether it supports challenge replay. When adding a framework, decide this explicitly,
     * because nothing here falls back to a conservative value.
     */
    boolean supportsChallengeReplay();

    /**
     * Indicates if the framework supports multiple simultaneous licenses with different session IDs (samples).
     *
     * @return {@code true} if multiple sessions can be opened with the DRM framework.
     */
    default boolean isMultiSessionDrmSupported() {
        // Defaults to a single session, so callers may assume only one license session at a time.
        // Implementations whose native DRM can hold several licenses with different session IDs
        // must override this and return true. Otherwise they keep the single-session behaviour
        // without any error.
        return false;
    }
}
