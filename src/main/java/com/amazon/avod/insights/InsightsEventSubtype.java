package com.amazon.avod.insights;

public enum InsightsEventSubtype {
    /**
     * User's Auto Download settings when changed.
     */
    AUTO_DOWNLOADS_SETTINGS("AutoDownloadsSettings"),
    /**
     * Download Information related to a title.
     */
    DOWNLOAD_TITLE_INFO("DownloadTitleInfo"),
    /**
     Migrated downloaded info.
     */
    MIGRATION_INFO("MigrationInfo");


    /**
     * The string sent in reports. Renaming the enum constant does not change it.
     */
    public final String mReportableName;

    private InsightsEventSubtype(final String reportableName) {
        mReportableName = reportableName;

    }
}
