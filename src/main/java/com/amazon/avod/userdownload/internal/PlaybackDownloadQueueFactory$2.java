package com.amazon.avod.userdownload.internal;

import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.filter.PlaybackDownloadFilter;
import com.google.common.collect.Ordering;

/** Sorted queue of downloads in a delete state. */
public class PlaybackDownloadQueueFactory$2 extends PlaybackDownloadQueueFactory.PlaybackDownloadQueue {
    /**
     * Downloads in DELETE_STATES, in ascending queue position. Each snapshot reads persistence
     * again.
     */
    public PlaybackDownloadQueueFactory$2(PlaybackDownloadQueueFactory playbackDownloadQueueFactory) {
        playbackDownloadQueueFactory.super();
    }

    @Override
    public Ordering<PlaybackDownload> getQueueComparator() {
        return PlaybackDownloadQueueFactory.QUEUE_POSITION_COMPARATOR;
    }

    @Override
    public PlaybackDownloadFilter getQueueFilter() {
        return PlaybackDownloadQueueFactory.DELETE_STATE_FILTER;
    }
}
