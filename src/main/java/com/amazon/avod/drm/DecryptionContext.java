package com.amazon.avod.drm;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;

/**
 * Base interface for media format-specific content encryption logic.
 */
public interface DecryptionContext {
    /**
     * Initializes a decryption context.
     */
    void initialize() throws MediaException;

    /**
     * Shuts down a decryption context.
     */
    void shutdown();

    /**
     * Repairs failure to initialize a decryption context.
     */
    void repairDecryptionInitializationFailure(MediaException exception) throws MediaException;

    /**
     * Returns the DRM scheme for this decryption context.
     */
    DrmScheme getDrmScheme();
}
