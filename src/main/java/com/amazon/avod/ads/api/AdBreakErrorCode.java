/*
 * Pairs each VMAP ad break failure, document extraction or document retrieval, with the number
 * substituted into its error tracking.
 */
package com.amazon.avod.ads.api;

/**
 * VMAP error codes sent to an ad break's error tracking as the [ERROR_CODE] macro.
 */
public enum AdBreakErrorCode {
    DOCUMENT_EXTRACTION_ERROR(1006),
    DOCUMENT_RETRIVAL_ERROR(1008);

    public final int mErrorCode;

    AdBreakErrorCode(final int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
