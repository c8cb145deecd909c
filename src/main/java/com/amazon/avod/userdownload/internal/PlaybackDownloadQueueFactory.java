package com.amazon.avod.userdownload.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.filter.PlaybackDownloadFilter;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.io.Serializable;
import java.util.Collection;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

/**
 * Factory responsible for building all of the playback queues from {@link PlaybackDownloadPersistence}.
 * The goal is to treat the the backing store as a Queue when possible.
 */
public class PlaybackDownloadQueueFactory extends BaseDownloadQueueFactory {

    /**
     * Both filters use immutable enum copies of the state sets from BaseDownloadQueueFactory.
     */
    public static final PlaybackDownloadFilter DOWNLOAD_STATE_FILTER =
            new PlaybackDownloadFilter.StateBasedFilter(Sets.immutableEnumSet(DOWNLOAD_STATES));
    public static final PlaybackDownloadFilter DELETE_STATE_FILTER =
            new PlaybackDownloadFilter.StateBasedFilter(Sets.immutableEnumSet(DELETE_STATES));
    /**
     * A single shared instance, since the constructor is private.
     */
    public static final Ordering<PlaybackDownload> QUEUE_POSITION_COMPARATOR = new QueuePositionComparator();
    public final PlaybackDownloadPersistence mDownloadPersistence;

    public PlaybackDownloadQueueFactory(@Nonnull final PlaybackDownloadPersistence downloadPersistence) {
        checkNotNull(downloadPersistence, "downloadPersistence");
        mDownloadPersistence = downloadPersistence;
    }

    /**
     * @return the queue of downloads in a download state, in ascending queue position. Each
     * snapshot reads persistence again.
     */
    public PlaybackDownloadQueue createDownloadQueue() {
        return new PlaybackDownloadQueue() {
            @Override
            public Ordering<PlaybackDownload> getQueueComparator() {
                return QUEUE_POSITION_COMPARATOR;
            }

            @Override
            public PlaybackDownloadFilter getQueueFilter() {
                return DOWNLOAD_STATE_FILTER;
            }
        };
    }

    /**
     * @return the queue of downloads in a delete state, in ascending queue position. Each
     * snapshot reads persistence again.
     */
    public PlaybackDownloadQueue createDeletionQueue() {
        return new PlaybackDownloadQueue() {
            @Override
            public Ordering<PlaybackDownload> getQueueComparator() {
                return QUEUE_POSITION_COMPARATOR;
            }

            @Override
            public PlaybackDownloadFilter getQueueFilter() {
                return DELETE_STATE_FILTER;
            }
        };
    }

    public abstract class PlaybackDownloadQueue {
        /**
         * Each call filters the current downloads and sorts them into a new list. The sort is
         * stable, so downloads with equal positions keep the set's iteration order.
         */
        public ImmutableList<PlaybackDownload> getQueueSnapshot() {
            final Collection<PlaybackDownload> downloads =
                    Collections2.filter(mDownloadPersistence.getAllDownloads(), getQueueFilter());

            return ImmutableList.sortedCopyOf(getQueueComparator(), downloads);
        }

        public abstract PlaybackDownloadFilter getQueueFilter();
        public abstract Ordering<PlaybackDownload> getQueueComparator();
    }

    /**
     * Orders downloads by their queue position; a null download counts as position 0.
     */
    public static class QueuePositionComparator extends Ordering<PlaybackDownload> implements Serializable {
        private QueuePositionComparator() {

        }

        @Override
        public int compare(@NullableDecl final PlaybackDownload downloadOne, @NullableDecl final PlaybackDownload downloadTwo) {
            // A null download counts as position 0, so it sorts together with downloads at
            // position 0.
            final int downloadOnePosition = (downloadOne != null) ? downloadOne.getQueuePosition() : 0;
            final int downloadTwoPosition = (downloadTwo != null) ? downloadTwo.getQueuePosition() : 0;
            // Ints.compare avoids subtraction overflow. For example, Integer.MIN_VALUE - 1 would
            // wrap to a positive number and invert the order.
            return Ints.compare(downloadOnePosition, downloadTwoPosition);
        }
    }
}
