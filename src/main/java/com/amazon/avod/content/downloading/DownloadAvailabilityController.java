package com.amazon.avod.content.downloading;

import com.amazon.avod.media.downloadservice.DownloadService;

import javax.annotation.Nonnull;

/**
 * This class is responsible for controlling when data should be retrieved based on amount
 * of buffered data.
 */
public interface DownloadAvailabilityController {

    /**
     * Called on each buffer size change with the download service and whether primary download is
     * inactive.
     */
    boolean onBufferSizeChange(@Nonnull final DownloadService downloadService, final long bufferSize,
            final boolean primaryDownloadInActive);

    void onPrimaryDownloadStateChange(boolean primaryDownloadState);

}
