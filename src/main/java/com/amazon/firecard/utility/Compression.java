package com.amazon.firecard.utility;

import android.util.Log;

import androidx.core.util.Pools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Provides GZIP compression for large compressible data structures to reduce useful RAM and
 * persistent storage usage.
 */
public final class Compression {
    private static final String TAG = FireLog.getTag(Compression.class);

    private static final int DECOMPRESSION_BUFFER_SIZE = 100_000;
    private static final int BUFFER_POOL_SIZE = 4;
    private static final int BUFFER_SIZE_THRESHOLD = 1_000_000;
    private static final Pools.Pool<byte[]> BUFFER_POOL =
            new Pools.SynchronizedPool<>(BUFFER_POOL_SIZE);

    private Compression() {} // Prevent instantiation of Compression for Compression.<etc...>

    /**
     * Compress input string using GZIP content encoding.
     *
     * @param content The content to compress
     *
     * @return The compressed content
     *
     * @throws IOException if failure occurs compressing content
     */
    public static byte[] compress(final String content) throws IOException {
        // Do not compress on empty or null input, return null
        if (content == null || content.isEmpty()) {
            // Empty input returns null, so decompress(compress("")) returns null rather than "".
            return null;
        }

        // Pre-size output to length of decompressed string
        ByteArrayOutputStream output = new ByteArrayOutputStream(content.length());
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)){
            // Both this call and the String constructor in decompress use the platform default
            // charset, so the two must stay matched.
            gzip.write(content.getBytes());
        } // Use try-with-resources to chain exceptions in case of failure
        return output.toByteArray();
    }

    /**
     * Decompress GZIP compressed content. This is the inverse of compress().
     *
     * @param compressedContent The compressed content
     *
     * @return The decompressed string
     *
     * @throws IOException if failure occurs decompressing content
     */
    public static String decompress(final byte[] compressedContent) throws IOException {
        // Null input decompresses to null
        if (compressedContent == null) {
            return null;
        }

        // GZIP appends the uncompressed length in bytes as a 4 byte int in little-endian format,
        // so the last four bytes give the size of the buffer needed for the uncompressed content.
        // Content larger than BUFFER_SIZE_THRESHOLD bytes is not inflated.
        if (compressedContent.length < Integer.BYTES) {
            throw new IOException("Decompression stream corrupt, invalid GZIP format");
        }

        // These are the last four bytes read little-endian. For example, 0x10 0x27 0x00 0x00 gives
        // 10000.
        int bufferSize = (0xFF & compressedContent[compressedContent.length - 4])
                | (0xFF & compressedContent[compressedContent.length - 3]) << 8
                | (0xFF & compressedContent[compressedContent.length - 2]) << 16
                | compressedContent[compressedContent.length - 1] << 24;

        // Error checking on compressed content to determine the uncompressed buffer size
        if (bufferSize > BUFFER_SIZE_THRESHOLD) {
            // Content over 1,000,000 bytes returns null instead of throwing.
            Log.e(TAG, "Uncompressed text size exceeded maximum allocation size, size = "
                    + bufferSize);
            return null;
        }

        // A pooled buffer is 100,000 bytes even when bufferSize is smaller. Reads below are
        // bounded by bufferSize, not by the buffer length.
        byte[] binaryOutput = getDecompressionBuffer(bufferSize);
        try {
            try (GZIPInputStream gzip = new GZIPInputStream(
                    new ByteArrayInputStream(compressedContent))) {
                int offset = 0;
                int remaining;
                int read;
                // The loop ends at end of stream (-1), or with 0 once remaining reaches zero. This
                // caps the output at bufferSize bytes.
                while((read = gzip.read(binaryOutput, offset, (remaining = bufferSize - offset)))
                        > 0) {
                    // Prevent length overflow of the buffer
                    if ((offset += read) > bufferSize) {
                        throw new IOException("Decompression stream corrupt, invalid size for " +
                                "returned stream length");
                    }
                }

                // Copy valid contents from uncompressed buffer as a String (no copy except for
                // the String constructor)
                return new String(binaryOutput, 0, offset);
            }
        } finally{
            // Only buffers of the pooled size are returned to the pool
            if (binaryOutput.length == DECOMPRESSION_BUFFER_SIZE) {
                // Release happens in finally, so the buffer also returns to the pool on the error
                // path. Its stale bytes past offset are never read.
                BUFFER_POOL.release(binaryOutput);
            }
        }
    }

    private static byte[] getDecompressionBuffer(final int bufferSize) {
        byte[] binaryOutput;
        // Sizes up to 100,000 share the pool. With at most 4 pooled buffers, extra concurrent
        // callers allocate a fresh one.
        if (bufferSize <= DECOMPRESSION_BUFFER_SIZE) {
            binaryOutput = BUFFER_POOL.acquire();
            if (binaryOutput == null) {
                binaryOutput = new byte[DECOMPRESSION_BUFFER_SIZE];
            }
        }
        else {
            Log.w(TAG, "Uncompressed text size exceeded pre-allocated buffer, size = " + bufferSize);
            // Sizes from 100,001 to 1,000,000 get an exact-size buffer, which is never pooled.
            binaryOutput = new byte[bufferSize];
        }

        return binaryOutput;
    }
}
