/*
 * Holds one stored report as the reports DAO reads it back: an id, the SDK version string, a long
 * timestamp and the report body as text.
 */
package com.amazon.avod.sonarclientsdk.database;

public class SonarReportRecord {

    /**
     * Every field is final and is set only in the constructor, so a record never changes once
     * built, and any null argument is stored as given.
     */
    private final String reportId;
    private final String sdkVersion;
    private final long timeStamp;
    private final String report;

    public SonarReportRecord(final String reportId, final String sdkVersion, final long timeStamp, final String report) {
        this.reportId = reportId;
        this.sdkVersion = sdkVersion;
        this.timeStamp = timeStamp;
        this.report = report;
    }

    public String getReport() {
        return report;
    }

    public String getReportId() {
        return reportId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
