/*
 * Random access over one file: get returns the bytes of a range as a ByteBuffer, put writes a
 * stream into a range, and close releases the file.
 */
package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.content.ContentException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A media file of a single-file download, read and written by byte range.
 */
public interface MediaFile extends Closeable {
    ByteBuffer get(ByteRange byteRange) throws IOException;

    /**
     * Unlike get, put can also fail with ContentException.
     */
    void put(InputStream source, ByteRange byteRange) throws IOException, ContentException;
}
