/*
 * Four callbacks: three for a change in one download's progress, state or availability, and one
 * for a batch of downloads whose availability changed together.
 */
package com.amazon.avod.userdownload;

import com.google.common.collect.ImmutableSet;

/**
 * Told about changes of {@link PlaybackDownload}s: progress, state and availability.
 */
public interface PlaybackDownloadChangeListener {
    void onDownloadProgressChanged(PlaybackDownload download);

    void onDownloadStateChanged(PlaybackDownload download);

    void onDownloadAvailabilityChanged(PlaybackDownload download);

    void onDownloadsAvailabilityChanged(ImmutableSet<PlaybackDownload> downloads);
}
