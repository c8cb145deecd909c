/*
 * Enum of page types, each paired with the string that click logging reports for it.
 */
package com.amazon.avod.clickstream.page;

/**
 * Page types reported in click logging's page info, for use with {@link PageInfoBuilder}.
 */
public enum PageType {
    /** The downloads landing page. */
    DOWNLOADS_LANDING("DownloadsLanding");

    /**
     * Fixed per constant at construction; this string, not the constant's name, is what gets
     * reported.
     */
    public final String mReportableString;

    PageType(final String reportableString) {
        mReportableString = reportableString;
    }
}
