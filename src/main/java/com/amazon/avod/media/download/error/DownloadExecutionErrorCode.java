package com.amazon.avod.media.download.error;

import com.amazon.avod.media.error.MediaErrorCode;

/**
 * Container for errors that may occur while preparing to download an asset
 */
public enum DownloadExecutionErrorCode implements MediaErrorCode {
    /**
     * Every constant carries 0. DownloadErrorUtils resolves stored errors by constant name, so
     * renaming a constant breaks that lookup.
     */
    NOT_READY_TO_WATCH(0),
    MISSING_ASSET_ID(0),
    BAD_DRM_RECORD(0),
    MISSING_DRM_RECORD(0),
    MISSING_DASH_METADATA(0);

    public final int mNumber;

    /**
     * @param number Error code
     */
    private DownloadExecutionErrorCode(final int number) {
        mNumber = number;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public int getNumber() {
        return mNumber;
    }

    @Override
    public String toReportableString() {
        return name();
    }
}
