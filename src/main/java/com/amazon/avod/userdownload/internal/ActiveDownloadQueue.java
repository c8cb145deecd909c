/*
 * Builds a user's queue of downloads to run. It keeps downloads in a download state whose license
 * repair is not pending and that the user may access, then orders them by three keys in turn.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

/** Queue of active downloads. */
public class ActiveDownloadQueue extends DownloadQueueFactory.UserDownloadQueue {
    private final DownloadQueueFactory mFactory;

    public ActiveDownloadQueue(final DownloadQueueFactory factory) {
        // UserDownloadQueue is an inner class, so the enclosing factory must be supplied; the
        // inherited snapshot reads that factory's persistence.
        factory.super();
        mFactory = factory;
    }

    @Override
    public UserDownloadFilter getQueueFilter(final User user) {
        return UserDownloadFilter.and(DownloadQueueFactory.DOWNLOAD_STATE_FILTER, DownloadQueueFactory.LICENSE_FILTER,
                mFactory.new AccessibleToUserFilter(user));
    }

    @Override
    public Ordering<UserDownload> getQueueComparator(final User user) {
        // Later keys only break ties: if two downloads are both outside the package and only one
        // is owned by the user, that one comes first; if both are owned, the lower queue position
        // wins.
        return Ordering.compound(ImmutableList.of(DownloadQueueFactory.IS_USER_REQUESTED_COMPARATOR,
                                                  new DownloadQueueFactory.OwningUserComparator(user),
                                                  DownloadQueueFactory.QUEUE_POSITION_COMPARATOR));
    }
}
