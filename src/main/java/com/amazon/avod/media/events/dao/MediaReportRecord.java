/*
 * Holds one media report row; the id may be null, but appInstanceId and payload must not be.
 */
package com.amazon.avod.media.events.dao;

import com.google.common.base.Preconditions;

public class MediaReportRecord {

    public final Long mId;

    public final String mAppInstanceId;

    public final String mPayload;

    public MediaReportRecord(Long id, String appInstanceId, String payload) {
        mId = id;
        // A null argument throws NullPointerException with a message naming it.
        mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");
        mPayload = Preconditions.checkNotNull(payload, "payload");
    }
}
