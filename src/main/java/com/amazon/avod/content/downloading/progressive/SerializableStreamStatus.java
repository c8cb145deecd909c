/*
 * Stores progressive download progress as a total chunk count and a 0-based last downloaded
 * segment, and moves it to and from bytes with Java object serialization. deserialize accepts
 * either this type or a list of ProgressiveChunkInfo, which it converts into a status with nothing
 * marked downloaded. Serialization failures in either direction surface as ContentException with
 * DISK_ERROR.
 */
package com.amazon.avod.content.downloading.progressive;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.serialization.SerializationException;
import com.amazon.avod.util.serialization.SerializationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Serializable record of stream download progress, with utilities to store and restore it.
 */
public class SerializableStreamStatus implements Serializable {
    /**
     * Fixed so stored bytes keep matching this class under Java serialization.
     */
    private static final long serialVersionUID = -8235364848320757401L;

    private final int mTotalChunks;
    private final int mLastDownloaded;

    public SerializableStreamStatus(final int totalChunks, final int lastDownloadedSegmentNumber) {
        mTotalChunks = totalChunks;
        mLastDownloaded = lastDownloadedSegmentNumber;
    }

    public static SerializableStreamStatus deserialize(final InputStream inputStream) throws ContentException {
        try {
            Object stream = SerializationUtils.deserialize(inputStream);
            if (stream instanceof SerializableStreamStatus) {
                return (SerializableStreamStatus) stream;
            } else {
                // older format: a list of chunk infos
                final ArrayList<ProgressiveChunkInfo> list = (ArrayList<ProgressiveChunkInfo>) stream;
                if (list.size() > 0) {
                    // A null first element makes requireNonNull throw NullPointerException, which
                    // the catch below does not convert.
                    Objects.requireNonNull(list.get(0));
                }
                return new SerializableStreamStatus(list.size(), -1);
            }
        } catch (final SerializationException e) {
            DLog.exceptionf(e);
            throw new ContentException(ContentError.DISK_ERROR, "Serialization exception.", e, null);
        }

    }

    /*
     * @return The 0-based last segment number we've successfully downloaded.
     */
    public int getLastDownloaded() {
        return mLastDownloaded;
    }

    /*
     * @return Total segments to be downloaded.
     */
    public int getTotalChunks() {
        return mTotalChunks;
    }

    public byte[] serialize() throws ContentException {
        try {
            // Avoid disk-bound behavior for small streams.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(baos);
                out.writeObject(this);
            } catch (final IOException e) {
                // Wrapped so the outer catch turns it into a DISK_ERROR ContentException.
                throw new SerializationException(e);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (final IOException e) {
                    // ByteArrayOutputStream does nothing.
                }
            }

            // Read after close in the finally block, so the object stream has written all its data
            // into baos.
            return baos.toByteArray();
        } catch (final SerializationException e) {
            DLog.exceptionf(e);
            throw new ContentException(ContentError.DISK_ERROR, "Serialization exception.", e, null);
        }
    }
}
