/*
 * Holds two constant state sets with no state in common. A state in neither set, such as
 * DOWNLOADED, keeps a download out of both queues.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.userdownload.UserDownloadState;
import com.google.common.collect.ImmutableSet;

/**
 * The download states that put a download in the download queue or in the deletion queue.
 */
public class BaseDownloadQueueFactory {
    /**
     * States that keep a download in the active queue. ERROR is included, so failed downloads stay
     * listed there.
     */
    public static final ImmutableSet<UserDownloadState> DOWNLOAD_STATES =
            ImmutableSet.of(UserDownloadState.QUEUED, UserDownloadState.PAUSED, UserDownloadState.WAITING,
                    UserDownloadState.DOWNLOADING, UserDownloadState.ERROR);
    /**
     * Covers both a deletion that has been requested and one already in progress.
     */
    public static final ImmutableSet<UserDownloadState> DELETE_STATES =
            ImmutableSet.of(UserDownloadState.DELETING, UserDownloadState.DELETE_REQUESTED);
}
