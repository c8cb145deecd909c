/*
 * Kinds of content delivery, each paired with a fixed lowercase name kept in mReportingName.
 */
package com.amazon.avod.qos.metadata;

public enum DeliveryType {
    DOWNLOAD("download"),
    STREAMING("streaming"),
    PRECACHE("precache"),
    READYNOW("readynow"),
    FREETIME("freetime");

    public final String mReportingName;

    private DeliveryType(final String reportingName) {
        mReportingName = reportingName;
    }

}
