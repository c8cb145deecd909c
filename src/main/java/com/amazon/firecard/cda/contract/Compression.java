package com.amazon.firecard.cda.contract;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.util.Pools;

import com.amazon.firecard.utility.FireLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utility class to compress/decompress a string into a byte []
 */
@Deprecated
public class Compression {
    private static final String TAG = FireLog.getTag(Compression.class);

    /**
     * At most four 100,000-byte decompression buffers are kept for reuse. SynchronizedPool lets
     * concurrent callers acquire and release them.
     */
    private static final int BUFFER_POOL_SIZE = 4;
    private static final int DECOMPRESSION_BUFFER_SIZE = 100_000;
    /**
     * Declared uncompressed sizes above 1,000,000 bytes are rejected before any buffer is
     * allocated.
     */
    private static final int BUFFER_SIZE_THRESHOLD = 1_000_000;
    private static final Pools.Pool<byte[]> BUFFER_POOL = new Pools.SynchronizedPool<>(BUFFER_POOL_SIZE);

    /** Only static methods in this class, no instance allowed. */
    private Compression() {
    }

    /**
     * Compress an uncompressed string into a compressed byte array
     *
     * @param uncompressedString the String to be compressed
     * @return the byte array of compressed data, null if the input string is null or empty
     * @throws IOException if unable to compress input
     */
    @Nullable
    public static byte[] compress(@Nullable final String uncompressedString) throws IOException {
        // Empty string is not compressed.
        if (uncompressedString == null || uncompressedString.isEmpty()) {
            return null;
        }

        // Compress the string data
        final byte[] uncompressedData = uncompressedString.getBytes();

        final ByteArrayOutputStream compressedDataStream = new ByteArrayOutputStream(uncompressedString.length());
        try (final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(compressedDataStream)) {
            // The gzip trailer written on close stores the length of the uncompressed data at the end.
            // It is read when decompressing to pre-allocate memory for the String data
            gzipOutputStream.write(uncompressedData);
        }
        // This is read only after the try block has closed the gzip stream, because close writes
        // the trailer with the size that decompress relies on.
        return compressedDataStream.toByteArray();
    }

    /**
     * Decompress previously compressed data into a String
     *
     * @param bytes the array of bytes to decompress
     * @return the String that were decompressed
     * @throws IOException if unable to decompress bytes
     */
    @Nullable
    public static String decompress(@Nullable final byte[] bytes) throws IOException {
        // Empty string is not compressed so any string of wrong length is assumed to be invalid
        if (bytes == null || bytes.length < 4) {
            // Fewer than four bytes cannot hold the trailing size field.
            return null;
        }

        // The length of the uncompressed data is stored in the last four bytes (little endian).
        final int originalSize = (int) bytes[bytes.length - 4  + 3] << 24
                | (bytes[bytes.length - 4 + 2] & 0xFF) << 16
                | (bytes[bytes.length - 4 + 1] & 0xFF) << 8
                | (bytes[bytes.length - 4 ] & 0xFF);

        // Check the data prevent any OS level exception
        if (originalSize > BUFFER_SIZE_THRESHOLD) {
            Log.wtf(TAG, "Uncompressed text size exceeded maximum allocation size, size = " + originalSize);
            return null;
        }

        // For example, trailing bytes 0x40 0x42 0x0F 0x00 give 0x000F4240 = 1,000,000, the largest
        // size accepted. Sizes up to 100,000 share a pooled buffer.
        final byte[] buffer = getDecompressionBuffer(originalSize);
        try {
            try (final GZIPInputStream gzipInputStream =
                         new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                // Each read asks only for the bytes left up to originalSize. Once that reaches
                // zero, read returns 0 and the loop ends, so data past the declared size is not
                // read.
                int totalRead = 0;
                int numRead;

                // Read the compressed file
                while ((numRead = gzipInputStream.read(buffer, totalRead, originalSize - totalRead)) > 0) {
                    totalRead += numRead;
                    if (totalRead > originalSize) {
                        throw new IOException("Decompression stream corrupt, invalid size for returned stream length");
                    }
                }
                // getBytes in compress and this constructor both use the platform default charset,
                // so both sides must run with the same one to round-trip.
                return new String(buffer, 0, totalRead);
            }
        } finally {
            // Only buffers of the pooled size are returned to the pool
            if (buffer.length == DECOMPRESSION_BUFFER_SIZE) {
                // If the pool is full, the release is rejected and the buffer is left for garbage
                // collection.
                BUFFER_POOL.release(buffer);
            }
        }
    }

    /**
     * The returned buffer may be longer than originalSize, and only its first originalSize bytes
     * are meaningful.
     */
    private static byte[] getDecompressionBuffer(final int originalSize) {
        // If we are going to need a bigger buffer, don't add to the pool and warn
        if (originalSize > DECOMPRESSION_BUFFER_SIZE) {
            Log.w(TAG, "Uncompressed text size exceeded pre-allocated buffer, size = " + originalSize);
            return new byte[originalSize];
        } else {
            byte[] buffer = BUFFER_POOL.acquire();
            if (buffer == null) {
                buffer = new byte[DECOMPRESSION_BUFFER_SIZE];
            }
            return buffer;
        }
    }
}
