/*
 * Availability policy that ignores primary-download changes and turns secondary downloads on
 * whenever the buffer size is reported.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.media.downloadservice.DownloadService;
import com.google.common.base.Preconditions;

/**
 * Default implementation of download availability controller
 *
 */
public class DefaultDownloadAvailabilityController implements DownloadAvailabilityController {

    public DefaultDownloadAvailabilityController() {
    }

    @Override
    public void onPrimaryDownloadStateChange(final boolean available) {
        // Primary download state changes are ignored.
    }

    @Override
    public boolean onBufferSizeChange(final DownloadService downloadService, final long bufferSize, boolean bufferSizeReached) {
        Preconditions.checkNotNull(downloadService, "downloadService");

        // Always enables secondary downloads, passing through whether the buffer size was reached.
        downloadService.enableSecondaryDownloads(true, bufferSizeReached);

        // Always reports the change as handled.
        return true;
    }
}
