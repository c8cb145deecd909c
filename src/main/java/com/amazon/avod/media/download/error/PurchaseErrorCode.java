package com.amazon.avod.media.download.error;

import com.amazon.avod.media.error.MediaErrorCode;

/**
 * Container for errors that may occur while purchasing an asset
 */
public enum PurchaseErrorCode implements MediaErrorCode {
    /**
     * Both carry 0, so only name() tells them apart. DownloadErrorUtils matches stored names
     * against these constant names.
     */
    PURCHASE_CHARGE_ERROR(0),
    GENERIC_PURCHASE_ERROR(0);

    public final int mNumber;

    /**
     * @param number Error code
     */
    private PurchaseErrorCode(final int number) {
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
