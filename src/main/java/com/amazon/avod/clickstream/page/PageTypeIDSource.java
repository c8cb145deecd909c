/*
 * Enum of id kinds, each paired with the string that click logging reports for it.
 */
package com.amazon.avod.clickstream.page;

/**
 * Kinds of id reported as a page's page type id, for use with {@link PageInfoBuilder}.
 */
public enum PageTypeIDSource {
    /** The page type id is a title's ASIN. */
    ASIN("ASIN");

    /**
     * Fixed per constant at construction; this string, not the constant's name, is what gets
     * reported.
     */
    public final String mReportableString;

    PageTypeIDSource(final String reportableString) {
        mReportableString = reportableString;
    }
}
