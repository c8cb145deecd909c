/*
 * Wraps java.util.Base64, encoding with the basic encoder and decoding with the more lenient MIME
 * decoder.
 */
package com.amazon.avod.util;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648, padded) text for binary data such as DRM headers and licences.
 */
public final class Base64 {
    private Base64() {}

    public static String encodeBytes(final byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * @throws IOException if {@code encoded} is not Base64.
     */
    public static byte[] decode(final String encoded) throws IOException {
        try {
            // The MIME decoder ignores line breaks and other characters outside the alphabet, so
            // wrapped input still decodes.
            return java.util.Base64.getMimeDecoder().decode(encoded);
        } catch (final IllegalArgumentException e) {
            // Turns the unchecked error into the declared IOException and keeps the original as
            // its cause.
            throw new IOException("Invalid Base64: " + e.getMessage(), e);
        }
    }
}
