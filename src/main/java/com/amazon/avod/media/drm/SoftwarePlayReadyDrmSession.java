/*
 * Opens crypto sessions on the software PlayReady framework it extends, configuring it, applying
 * the header and waiting before handing back a session tied to this object.
 */
package com.amazon.avod.media.drm;

import android.content.Context;

import com.amazon.avod.drm.SoftwarePlayReadyDrmFramework;
import com.amazon.avod.drm.playready.PlayReadyException;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.playback.drm.DrmScheme;

/**
 * Implementation of {@link DrmSession} that will take care of crypto sessions powered by software based
 * playready.
 */
public class SoftwarePlayReadyDrmSession extends SoftwarePlayReadyDrmFramework implements DrmSession {

    /**
     * Hands all three dependencies straight to the framework superclass.
     */
    public SoftwarePlayReadyDrmSession(final Context activityContext,
                                final FileSystem fileSystem,
                                final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        super(activityContext, fileSystem, nativeLibrariesLoader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DrmCryptoSession openDrmCryptoSession(final byte[] drmHeader,
                                                 final byte[] extraDrmHeader,
                                                 final byte[] opaqueCrypto,
                                                 final String contentIdString,
                                                 final DrmScheme drmScheme) throws DrmLicensingException {
        // Order matters: the framework is configured before the header is set, and the wait blocks
        // until the header is applied.
        try {
            configureDrm();
            setPlayReadyHeader(drmHeader);
            waitForSetPlayReadyHeader();
        } catch (final PlayReadyException playReadyException) {
            // Wrapping turns PlayReadyException into the DrmLicensingException this interface
            // declares, keeping it as the cause.
            throw new DrmLicensingException(playReadyException);
        }

        // The crypto session is built on this same framework instance rather than on a new one.
        return new SoftwarePlayReadyCryptoSession(this);
    }
}
