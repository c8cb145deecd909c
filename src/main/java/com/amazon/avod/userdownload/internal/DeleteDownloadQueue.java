/*
 * Builds a user's queue of downloads being deleted. It keeps only downloads in a delete state that
 * the user may access, ordered purely by queue position.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.collect.Ordering;

/** Queue of downloads being deleted. */
public class DeleteDownloadQueue extends DownloadQueueFactory.UserDownloadQueue {
    private final DownloadQueueFactory mFactory;

    public DeleteDownloadQueue(final DownloadQueueFactory factory) {
        // Binds this inner queue to the factory whose persistence supplies the downloads.
        factory.super();
        mFactory = factory;
    }

    @Override
    public UserDownloadFilter getQueueFilter(final User user) {
        return UserDownloadFilter.and(DownloadQueueFactory.DELETE_STATE_FILTER, mFactory.new AccessibleToUserFilter(user));
    }

    @Override
    public Ordering<UserDownload> getQueueComparator(final User user) {
        return DownloadQueueFactory.QUEUE_POSITION_COMPARATOR;
    }
}
