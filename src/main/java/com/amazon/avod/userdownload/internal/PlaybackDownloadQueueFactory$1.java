package com.amazon.avod.userdownload.internal;

import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.filter.PlaybackDownloadFilter;
import com.google.common.collect.Ordering;

/** Sorted queue of downloads in a download state. */
public class PlaybackDownloadQueueFactory$1 extends PlaybackDownloadQueueFactory.PlaybackDownloadQueue {
    /**
     * Downloads in DOWNLOAD_STATES, in ascending queue position. Each snapshot reads persistence
     * again.
     */
    public PlaybackDownloadQueueFactory$1(PlaybackDownloadQueueFactory playbackDownloadQueueFactory) {
        playbackDownloadQueueFactory.super();
    }

    @Override
    public Ordering<PlaybackDownload> getQueueComparator() {
        return PlaybackDownloadQueueFactory.QUEUE_POSITION_COMPARATOR;
    }

    @Override
    public PlaybackDownloadFilter getQueueFilter() {
        return PlaybackDownloadQueueFactory.DOWNLOAD_STATE_FILTER;
    }
}
