package com.amazon.avod.util;

import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

/**
 * This is the utility class for integrating with serialization API.
 */
public class SerializationUtils {

    /**
     * This method converts the given string to the byte array by applying GZIP.
     * @param charset The charset used to encode the string.
     * @param data The string to compress.
     * @return A byte array representing a GZIP encoding of the input string.
     * @throws IOException in case of any encoding error.
     */
    public static byte[] gzipStringToBytes(final Charset charset, final String data) throws IOException {
        Preconditions.checkNotNull(charset, "charset");
        Preconditions.checkNotNull(data, "data");

        byte[] gzippedData;
        // The initial capacity is only a sizing hint, and the buffer grows as needed.
        try (final ByteArrayOutputStream output = new ByteArrayOutputStream(data.length())) {
            // The GZIP stream must be closed before toByteArray(), because closing writes the
            // remaining compressed data and the trailer. An empty string still yields a complete
            // GZIP stream.
            try (final GZIPOutputStream gzipOutput = new GZIPOutputStream(output)) {
                gzipOutput.write(data.getBytes(charset));
            }
            gzippedData = output.toByteArray();
        }
        return gzippedData;
    }
}
