/*
 * Lists download failures as MediaErrorCode values; each constant carries a fixed number and
 * reports its enum name as both its name and its reportable string.
 */
package com.amazon.avod.media.download.error;

import com.amazon.avod.media.error.MediaErrorCode;

/**
 * Container for errors that may occur while downloading an asset
 */
public enum DownloadErrorCode implements MediaErrorCode {
    /**
     * Several constants share the number 0, so getNumber alone cannot tell them apart; lookups by
     * name, as DownloadErrorUtils does, can.
     */
    DISK_FULL(0),
    INTERNAL_DISK_FULL(4067),
    EXTERNAL_DISK_FULL(4068),
    INTERNAL_STORAGE_NOT_WRITABLE(4072),
    EXTERNAL_STORAGE_NOT_WRITABLE(4073),

    NO_SERVER_ENTITLEMENTS(0),
    AV_MARKETPLACE_CHANGE(0);

    public final int mNumber;

    /**
     * @param number Error code
     */
    private DownloadErrorCode(final int number) {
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
