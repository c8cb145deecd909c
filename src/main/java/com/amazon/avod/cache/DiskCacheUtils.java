package com.amazon.avod.cache;

import com.amazon.avod.util.DLog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility functions for cache file naming.
 */
public class DiskCacheUtils {
    /**
     * @param cacheKey    The key to build the cache file name from.
     *
     * @return The hex SHA-256 hash of the UTF-8 bytes of the key, or the key itself if hashing fails.
     */
    public static String makeCacheFileName(final String cacheKey) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Signum 1 keeps the number non-negative. toString(16) drops leading zeros, so a
            // digest whose first byte is 0x0f gives 63 hex characters, not 64. A null key throws
            // here and is not caught.
            final BigInteger bigHash = new BigInteger(1, digest.digest(cacheKey.getBytes("UTF-8")));
            return bigHash.toString(16);
        } catch (final NoSuchAlgorithmException e) {
            DLog.exceptionf(e, "failed to find SHA-256 hashing algorithm");
        } catch (final UnsupportedEncodingException e) {
            DLog.exceptionf(e, "failed to find UTF-8 encoding");
        }

        return cacheKey;
    }

}
