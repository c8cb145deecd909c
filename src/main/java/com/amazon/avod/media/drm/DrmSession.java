package com.amazon.avod.media.drm;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.playback.drm.DrmScheme;

/**
 * Declares behavior for getting and releasing crypto sessions depending on a particular drm system for decryption.
 */
public interface DrmSession extends DrmFramework {
    /**
     * Opens a crypto session for the given drm data.
     *
     * @param drmHeader byte array representing the key data.
     * @param extraDrmHeader byte array representation of some sort of extra data.
     * @param opaqueCrypto opaque crypto data, may be null.
     * @param contentIdString string based content identifier.
     * @param drmScheme scheme for the crypto session.
     *
     * @return DrmCryptoSession The newly created session.
     * @throws DrmLicensingException if an exception occurs while creating a drm framework session.
     */
    DrmCryptoSession openDrmCryptoSession(byte[] drmHeader, byte[] extraDrmHeader, byte[] opaqueCrypto, String contentIdString, DrmScheme drmScheme) throws DrmLicensingException;
}
