package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.playback.drm.DrmScheme;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Turns the bytes of a downloaded manifest into a {@link Manifest}.
 */
public interface ManifestParser {

    /**
     * @param buffer the manifest bytes, from position 0 to the capacity
     * @param drmScheme the DRM scheme the protection headers are read for
     */
    Manifest parse(@Nonnull ByteBuffer buffer, @Nonnull DrmScheme drmScheme) throws ContentException;

    /**
     * Drops whatever the parser kept from earlier parses.
     */
    void reset();
}
