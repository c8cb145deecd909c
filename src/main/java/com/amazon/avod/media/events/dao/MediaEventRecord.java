/*
 * Holds one media event row as final fields, assigned as given with no null or range checks.
 */
package com.amazon.avod.media.events.dao;

public class MediaEventRecord {
    public final long mSequence;
    public final String mAppInstanceId;
    public final long mTimeStamp;
    public final String mType;
    public final String mPayload;

    public MediaEventRecord(final long databaseId, final String appInstanceId,
            final long timestamp, final String type, final String payload) {
        // The databaseId argument becomes mSequence, which matches the table's sequence column.
        mSequence = databaseId;
        mAppInstanceId = appInstanceId;
        mTimeStamp = timestamp;
        mType = type;
        mPayload = payload;
    }
}
