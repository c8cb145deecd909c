package com.amazon.avod.media.downloadservice;

import com.amazon.avod.media.framework.error.MediaException;

import java.io.InputStream;

/**
 * Defines a callback for {@link StorageStrategy}, provides an {@link InputStream} through which
 * clients can read to save the contents directly in its designated location.
 */
public interface SaveCallback {

    /**
     * Pulls data out of the provided combinedInputStream and gives the caller the opportunity to
     * do something with that data.
     * @param combinedInputStream the characters being provided.
     * @param bytesToRead The number of bytes to be read.
     * @throws MediaException for any failure encountered during the operation.
     */
    void save(InputStream combinedInputStream, int bytesToRead) throws MediaException;
}
