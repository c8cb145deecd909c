package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.backgrounddownload.SingleFileDownloadConfig;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * An implementation of {@link MediaFile} that is based on Java {@link RandomAccessFile}.
 */
public class RandomAccessFileBasedMediaFile implements MediaFile {

    /**
     * Each pooled read buffer is 256 KB.
     */
    public static final int BUFFER_SIZE_IN_BYTES = (int) DataUnit.KILOBYTES.toBytes(256);
    public static class ReadBufferPool extends SurgingResourcePool<byte[]> {
        public ReadBufferPool(final int initialSize) {
            super(initialSize, new Provider<byte[]>() {
                @Override
                public byte[] get() {
                    return new byte[BUFFER_SIZE_IN_BYTES];
                }
            });
        }
    }

    public final RandomAccessFile mRandomAccessFile;
    /**
     * Each file has its own pool, which starts with 2 buffers.
     */
    public final SurgingResourcePool<byte[]> mBufferPool = new ReadBufferPool(2);

    public RandomAccessFileBasedMediaFile(@Nonnull final RandomAccessFile randomAccessFile) {
        Preconditions.checkNotNull(randomAccessFile, "randomAccessFile");
        mRandomAccessFile = randomAccessFile;
    }

    /**
     * Creates {@link RandomAccessFileBasedMediaFile} with parameters
     *
     * @param filePath absolute path of file, must not be <code>null</code>
     * @param fileSize size of file, must be non-negative
     * @throws IOException for any I/O error while accessing filesystem
     */
    public static RandomAccessFileBasedMediaFile newInstance(@Nonnull final String filePath,
                                                             final long fileSize,
                                                             @Nonnull final StorageHelper storageHelper
                                                             ) throws IOException {
        Preconditions.checkNotNull(filePath, "filePath");
        Preconditions.checkArgument(fileSize >= 0, "file size should not be negative");

        final File randomAccessFileDescriptor = new File(filePath);

        final File parentFile = randomAccessFileDescriptor.getParentFile();
        // A folder-creation failure is reported before the file is opened.
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            throw new IOException("Cannot create parent folder(s)");
        }

        // Mode "rw" creates the file if it is missing and keeps any existing contents, so bytes
        // from an earlier run stay in place.
        final RandomAccessFile randomAccessFile = new RandomAccessFile(randomAccessFileDescriptor, "rw");

        // The file is preallocated to its full size only when it is not on external storage
        final File single = new File(filePath);
        // Canonical paths are compared so that links or ".." segments cannot hide that the file
        // lies under the external download directory.
        final boolean downloadingToExternalStorage = storageHelper.getExternalDownloadDir().isPresent() &&
                single.getCanonicalPath().startsWith(storageHelper.getExternalDownloadDir().get().getCanonicalPath());

        boolean fasterDownloadToSdCard =
                SingleFileDownloadConfig.SingletonHolder.INSTANCE.mFasterSdCardDownload.getValue();
        // Resizing happens only when the flag is on, the file is not on external storage, and the
        // length differs. setLength also truncates a longer file. Otherwise the file grows only as
        // bytes are written.
        if (fasterDownloadToSdCard && !downloadingToExternalStorage && fileSize != randomAccessFile.length()) {
            randomAccessFile.setLength(fileSize);
        }

        return new RandomAccessFileBasedMediaFile(randomAccessFile);
    }

    @Override
    public void close() throws IOException {
        // Closing takes the same lock as get and put, so it cannot land between a seek and its
        // read or write.
        synchronized (mRandomAccessFile) {
            mRandomAccessFile.close();
        }
    }

    @Override
    public ByteBuffer get(ByteRange byteRange) throws IOException {
        // Range sizes must fit in an int. readFully throws EOFException if the file ends before
        // the range end.
        final ByteBuffer buffer = ByteBuffer.allocate((int) byteRange.getSizeBytes());
        final byte[] array = buffer.array();
        // The file pointer is shared, so the seek and the read must happen under one lock or
        // another thread could move the pointer between them.
        synchronized (mRandomAccessFile) {
            mRandomAccessFile.seek(byteRange.getStart());
            mRandomAccessFile.readFully(array);
        }
        return buffer;
    }

    /**
     * Consumes InputStream and writes it to this MediaFile at specific byte range
     *
     * @param source   Stream to consume until the end, must not be <code>null</code>
     * @param byteRange ByteRange to write to, must not be <code>null</code>
     * @throws IOException      for any I/O exceptions
     * @throws ContentException for any ContentException exceptions
     * @note Doesn't close source InputStream and doesn't skip bytes for required range - expects to  be positioned already
     */
    @Override
    public void put(@Nonnull final InputStream source, @Nonnull final ByteRange byteRange) throws IOException, ContentException {

        long offset = byteRange.getStart();
        // Counts down as bytes are written and must reach exactly 0.
        int remaining = (int) byteRange.getSizeBytes();
        int bytesRead;

        // The buffer is returned to the pool in the finally block, even when a read or write
        // fails.
        byte[] buffer = mBufferPool.requestResource();
        try {
            // Reads until the end of the stream, not until the range is full. The stream must
            // already be positioned at the range start and end exactly at the range end.
            while ((bytesRead = source.read(buffer)) != -1) {
                // The seek and write hold the lock per chunk only. Writes to other ranges of the
                // same file can run between chunks, because each chunk seeks to its own offset
                // first.
                synchronized (mRandomAccessFile) {
                    mRandomAccessFile.seek(offset);
                    try {
                        mRandomAccessFile.write(buffer, 0, bytesRead);
                    } catch (IOException exp) {
                        // any write failure is reported as a full disk
                        throw new ContentException(ContentException.ContentError.DISK_FULL, null, exp, null);
                    }

                    remaining -= bytesRead;
                    offset += bytesRead;
                }
            }
        } finally {
            mBufferPool.releaseResource(buffer);
        }

        // Non-zero when the stream length differs from the range size in either direction. The
        // bytes that were read are already in the file when this is thrown.
        if (remaining != 0) {
            throw new IOException(String.format(Locale.US, "Could not write the whole fragment into file."));
        }
    }
}
