/*
 * Lists the kinds of download a request can be. Each is tied to a lowercase string that is used
 * for display and for parsing from JSON.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Preconditions;

/**
 * Defines different types of download request so that the CDN can be chosen properly.
 */
public enum DownloadType {
    MANIFEST("manifest"),

    FRAGMENT("fragment"),

    ANY("any");

    public final String mDownload;

    private DownloadType(final String download) {
        Preconditions.checkNotNull(download, "download");
        mDownload = download;
    }

    @Override
    public String toString() {
        return mDownload;
    }

    @JsonCreator
    public static DownloadType forValue(final String value) {
        // Parsing never returns null. Null and unknown strings fall back to ANY, the unknown ones
        // with a warning. Surrounding whitespace and case are ignored, so " Fragment " gives
        // FRAGMENT.
        if (value == null) {
            return ANY;
        }

        String trimmedValue = value.trim();

        if (trimmedValue.equalsIgnoreCase(MANIFEST.mDownload)) {
            return MANIFEST;
        } else if (trimmedValue.equalsIgnoreCase(FRAGMENT.mDownload)) {
            return FRAGMENT;
        } else if (trimmedValue.equalsIgnoreCase(ANY.mDownload)) {
            return ANY;
        } else {
            DLog.warnf("No matching download type found for: %s, returning default!", value);
            return ANY;
        }
    }
}
