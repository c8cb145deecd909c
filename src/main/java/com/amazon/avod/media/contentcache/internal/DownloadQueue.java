package com.amazon.avod.media.contentcache.internal;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The cache's work list as the download executor sees it: hands out the next item to work on and
 * takes back the outcome of each task.
 */
public interface DownloadQueue {
    /**
     * @return the next item to download or delete, or null when there is nothing to do.
     */
    @Nullable
    Downloadable getNextItem();

    /**
     * Records the outcome of a task run for the item.
     */
    void updateItem(@Nonnull Downloadable item,
                    @Nonnull DownloadableState newState,
                    @Nullable ContentSession contentSession,
                    @Nonnull Optional<String> offlineKeyId,
                    @Nullable TimeSpan duration,
                    long sizeUpdateInKilobytes);
}
