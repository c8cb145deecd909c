package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.framework.error.MediaException;

/**
 * Parses a smooth streaming manifest document into a {@link Manifest}.
 */
@Deprecated
public interface ManifestParser {
    /**
     * @param buffer holds the manifest document.
     * @param offset where the document starts in the buffer.
     * @param length length of the document in bytes.
     */
    Manifest parse(byte[] buffer, int offset, int length) throws MediaException;
}
