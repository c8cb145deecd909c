/*
 * Classifies an address as local when its scheme is file, compared without regard to case. There
 * are overloads for java.net.URL and android.net.Uri.
 */
package com.amazon.avod.media.framework.util;

import android.net.Uri;

import java.net.URL;

/**
 * Tells local content (a file on the device) from content streamed over the network.
 */
public final class UrlUtils {
    private static final String FILE_SCHEME = "file";

    private UrlUtils() {
    }

    /**
     * @param url the content's address
     * @return true when the address names a file on the device
     */
    public static boolean isLocal(final URL url) {
        return FILE_SCHEME.equalsIgnoreCase(url.getProtocol());
    }

    /**
     * @param uri the content's address
     * @return true when the address names a file on the device
     */
    public static boolean isLocal(final Uri uri) {
        // A Uri without a scheme gives null here, and equalsIgnoreCase(null) is false, so such a
        // Uri counts as streamed.
        return FILE_SCHEME.equalsIgnoreCase(uri.getScheme());
    }
}
