package com.amazon.avod.media.events.dao;

import java.util.List;

/**
 * Storage of media event records, keyed by a persistence id assigned on insert. Records carry an
 * appInstanceId, which is backfilled on older records and passed again to remove to limit which
 * rows are deleted.
 */
public interface MediaEventDAO {
    /**
     * Insert a media event record, returning the record object with its persistence id if insertion was successful.
     */
    MediaEventRecord insert(MediaEventRecord mediaEventRecord);

    /**
     * Return the mediaEventRecords whose appInstanceId is not null.
     */
    List<MediaEventRecord> getNonNullAppInstanceId();

    /**
     * Return a set of mediaEventRecords to be backfilled with an appInstanceId.
     */
    List<MediaEventRecord> backfillAppInstanceId(String appInstanceId);

    /**
     * Return the oldest numToGet MediaEventRecords from the db.
     */
    List<MediaEventRecord> getOldestEvents(long numToGet);

    /**
     * Remove the given ids.
     *
     * The appInstanceId param helps protect removal of app instance records that appears after a populateAppInstanceIds().
     * @return number of rows affected
     */
    int remove(String appInstanceId, List<Long> ids);

    /**
     * Clear the whole table.
     * @return number of row affected
     */
    int clear();

    /**
     * Get the size of the database file for allowed recordCount. Quickly.
     */
    long fastGetDBSize(long recordCount, boolean fastExit);

    /**
     * Get the id of the last record in the db.
     */
    long getLatestId();
}
