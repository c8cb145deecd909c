package com.amazon.avod.media.events.dao;

import java.util.List;

/**
 * Storage of media report records by numeric id. insert may return null on failure, and getById
 * returns null for an unknown id, so callers must check both results.
 */
public interface MediaReportDAO {
    /** Delete the entire legacy database. */
    void clearLegacyDatabase();

    /** Clear the table. */
    void clear();

    /**
     * Insert a row representing the data in mediaEventRecord. If serverSentTimestampMillis is not null,
     * then the caller is simply replacing data for id. So just update the timestamp.
     * Otherwise, include the current epoch millis as the new timestamp.
     *
     * @return a mediaReportRecord with all the updated fields filled in. Or null if the operation failed.
     */
    MediaReportRecord insert(MediaReportRecord mediaReportRecord);

    /** Retrieve the column for the given id. Or null, if the id is unknown. */
    MediaReportRecord getById(long id);

    /**
     * Get all of IDs in the database.
     * Returned in a List rather than a Set, to avoid reordering the list in a DB query when record removal is called.
     */
    List<Long> getAllIds();

    /**
     * Remove a record by ID.
     * @return True if the database was modified, false otherwise.
     */
    boolean remove(long id);
}
