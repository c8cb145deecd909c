/*
 * Contract for a per-stream download driver: progress reports free or update slots,
 * submitDownloadRequests starts new fragment downloads, and reviewDownloadRequests re-checks the
 * ones in flight.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;

@Deprecated
public interface HeuristicsDownloadController {
    void reportDownloadProgress(final long handle,
                                final long downloaded,
                                final long totalSize,
                                final DownloadStatus segmentDownloadStatus,
                                final long latencyNs);

    void reviewDownloadRequests();

    void submitDownloadRequests();
}
