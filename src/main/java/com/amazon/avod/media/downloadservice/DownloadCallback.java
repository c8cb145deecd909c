package com.amazon.avod.media.downloadservice;

import android.net.Uri;

/**
 * A {@link SaveCallback} that is also told when the server redirects the download.
 */
public interface DownloadCallback extends SaveCallback {
    /**
     * Called when a persisted HTTP redirect moves the download; ignored by default.
     *
     * @param location where the download was redirected to
     */
    default void onDownloadRedirected(final Uri location) {
    }
}
