/*
 * Adapts the Adroit manifest parser to the ManifestParser interface. parse copies the buffer into
 * a byte array, hands it to the underlying parser and wraps the result in a SmoothStreamManifest.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * {@link ManifestParser} for Adroit
 */
public class SmoothStreamManifestParser implements ManifestParser {
    public final com.amazon.avod.playback.smoothstream.ManifestParser mParser;

    public SmoothStreamManifestParser(final com.amazon.avod.playback.smoothstream.ManifestParser parser) {
        mParser = parser;
    }

    @Override
    public Manifest parse(
            @Nonnull final ByteBuffer buffer,
            @Nonnull final DrmScheme drmScheme) throws ContentException {
        try {
            // Sizes the copy by capacity, not remaining, so the buffer's position must leave
            // capacity bytes readable or get throws BufferUnderflowException.
            final int capacity = buffer.capacity();
            final byte[] data = new byte[capacity];
            buffer.get(data);

            final com.amazon.avod.playback.smoothstream.Manifest manifest = mParser.parse(data, 0, capacity);
            return new SmoothStreamManifest(manifest);
        } catch (final MediaException exception) {
            // A MediaException from the underlying parser is logged, then rethrown as a
            // ContentException tagged CDN_ERROR with the cause attached.
            DLog.errorf("Manifest parsing failed: %s", exception);
            throw new ContentException(ContentException.ContentError.CDN_ERROR, "manifest parsing failed",
                    exception, null);
        }
    }

    @Override
    public void reset() {
        // no-op
    }
}
