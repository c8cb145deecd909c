package com.amazon.avod.download;

import com.google.common.base.Optional;

/**
 * Holds files in download order.
 */
public interface DownloadQueue<E extends Downloadable> {

    /**
     * @return the next file to be deleted.
     */
    Optional<E> getNextDeletion();

    /**
     * @return the next file to be downloaded, or empty if none available.
     */
    Optional<E> getNextDownload();
}
