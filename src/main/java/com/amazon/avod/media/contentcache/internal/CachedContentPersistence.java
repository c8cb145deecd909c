package com.amazon.avod.media.contentcache.internal;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.playback.VideoSpecification;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface to represent operations needed to persist and retrieve the cached offline content.
 */
public interface CachedContentPersistence {
    /**
     * The return value reports whether the record was stored.
     */
    boolean putRecord(@Nonnull WritableCacheRecord record);

    boolean deleteRecord(@Nonnull WritableCacheRecord record);

    @Nonnull
    List<WritableCacheRecord> getAllRecords();

    int getTotalRecords();

    @Nonnull
    List<WritableCacheRecord> getRecordsIgnoringStartTime(
            @Nonnull VideoSpecification videoSpecification);

    /**
     * Returns null when no record matches the specification.
     */
    @Nullable
    WritableCacheRecord getRecordForSpec(@Nonnull VideoSpecification videoSpecification);

    @Nonnull
    List<WritableCacheRecord> getAllRecordsOfTypeDownloadedBefore(@Nonnull Date beforeDate,
                                                                  ContentSessionType contentSessionType);

    /**
     * Counts only the records that are in the given download state.
     */
    int getNumRecordsByState(@Nonnull Downloadable.DownloadableState downloadableState);

    @Nullable
    WritableCacheRecord getRecordByState(@Nonnull Downloadable.DownloadableState downloadableState,
            @Nonnull PriorityOrder priorityOrder);

    long getTotalCacheFilesizeKb();


    /**
     * Persists a list of records
     *
     * @param records list of records to persist
     * @return true if all records were successfully persisted
     */
    boolean putRecordBatch(@Nonnull List<WritableCacheRecord> records);

    /**
     * Passed to getRecordByState to choose which single record to return when several share a
     * state.
     */
    enum PriorityOrder {
        MAX,
        MIN;
    }
}
