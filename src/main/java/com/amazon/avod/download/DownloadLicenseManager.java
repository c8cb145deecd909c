package com.amazon.avod.download;

import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

/**
 * Implemented by classes which can perform actions on download licenses.
 */
public interface DownloadLicenseManager {
    /**
     * Returns the stored license rights for the given title.
     */
    DrmStoredRights getLicenseState(final String titleId);

    /**
     * Remove a license for the given asset.
     * @param assetId Asset ID to remove
     * @param drmId DRM specific identifier
     * @param drmScheme DRM scheme for which to remove the license
     */
    void removeLicense(final String assetId, final String drmId, final DrmScheme drmScheme, final RendererSchemeType rendererScheme);
}
