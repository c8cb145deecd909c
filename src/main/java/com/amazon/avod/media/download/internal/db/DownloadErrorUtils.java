/*
 * Maps an error name stored in the download database back to a MediaErrorCode by comparing it with
 * the constant names of six error enums in a fixed order, logging and returning
 * DOWNLOAD_UNKNOWN_ERROR when none matches.
 */
package com.amazon.avod.media.download.internal.db;

import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.error.PurchaseErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.util.DLog;

public class DownloadErrorUtils {
    /**
     * Given an error name from the DB, return the corresponding error code.
     *
     * @return {@link MediaErrorCode}, or {@link StandardErrorCode#DOWNLOAD_UNKNOWN_ERROR} if the name is unknown
     */
    public MediaErrorCode fromErrorName(final String errorName) {
        // Order matters: if two enums held a constant with the same name, the earlier loop wins,
        // so StandardErrorCode names take precedence over the rest.
        for (final StandardErrorCode errorCode : StandardErrorCode.values()) {
            // Matching is exact and case-sensitive; a null errorName matches nothing, because
            // equals(null) returns false, so it falls through to the default.
            if (errorCode.name().equals(errorName)) {
                return errorCode;
            }
        }

        for (final DrmErrorCode errorCode : DrmErrorCode.values()) {
            if (errorCode.name().equals(errorName)) {
                return errorCode;
            }
        }

        for (final ServiceErrorCode errorCode : ServiceErrorCode.values()) {
            if (errorCode.name().equals(errorName)) {
                return errorCode;
            }
        }

        for (final PurchaseErrorCode errorCode : PurchaseErrorCode.values()) {
            if (errorCode.name().equals(errorName)) {
                return errorCode;
            }
        }

        for (final DownloadExecutionErrorCode errorCode : DownloadExecutionErrorCode.values()) {
            if (errorCode.name().equals(errorName)) {
                return errorCode;
            }
        }

        for (final DownloadErrorCode errorCode : DownloadErrorCode.values()) {
            if (errorCode.name().equals(errorName)) {
                return errorCode;
            }
        }


        // String concatenation logs a null name as the text null rather than throwing.
        DLog.logf("Unable to translate the following error to known error codes, returning default error : " +
                errorName);

        // Unknown or null names never raise an exception here; callers always receive a non-null
        // code.
        return StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR;
    }
}
