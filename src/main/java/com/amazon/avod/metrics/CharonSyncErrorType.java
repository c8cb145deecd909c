/*
 * Enumerates the error kinds a sync response can produce. Each constant carries a fixed name that
 * metric reporting reads through toReportableString. The names are set once by the constructor, so
 * a constant always reports the same string.
 */
package com.amazon.avod.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * Errors relating to the Charon Sync response.
 */
public enum CharonSyncErrorType implements MetricParameter {

    SYNC_FAIL_SINCE_DOWNLOAD_DELETED("SyncFailSinceDownloadDeleted"),
    SYNC_FAIL_TO_DELETE_EXPIRED("SyncFailToDeleteExpired"),
    SYNC_FAIL_TO_FETCH("SyncFailToFetch"),
    SYNC_FAIL_TO_UPDATE_PERSISTENCE("SyncFailToUpdatePersistence"),
    MINUTES_TO_NEXT_SYNC_MISSING("MinutesToNextSyncMissing"),
    CHARON_SYNC_RESPONSE_ERROR("CharonSyncResponseError"),
    DISPLAY_MESSAGE_MISSING("DisplayMessageMissing"),
    REASON_MISSING("ReasonMissing:"),
    FAILED_TO_FIND_TITLE_TO_DOWNLOAD_FROM_METADATA("FailedToFindTitleToDownloadFromMetadata"),
    CONTENT_TYPE_NOT_SUPPORTED("ContentTypeNotSupported"),
    ILLEGAL_USER_DOWNLOAD_REQUEST("IllegalUserDownloadRequest"),
    DUPLICATE_USER_DOWNLOAD_REQUEST("DuplicateUserDownloadRequest"),
    DOWNLOAD_ALREADY_EXISTS("DownloadAlreadyExists"),
    NO_DATA_CONNECTION("NoDataConnection"),
    DOWNLOAD_TO_DELETE_DOES_NOT_EXIST("DownloadToDeleteDoesNotExisted"),
    NO_USER_PRESENT("NoUserPresent"),
    CACHED_CONTENT_TYPE_MISMATCH("CachedContentTypeMismatch");

    /**
     * Public and final, so callers may read it directly. It holds exactly the string given in the
     * constant's declaration, not name(), so SYNC_FAIL_TO_FETCH reports "SyncFailToFetch".
     */
    public final String mReportableName;

    CharonSyncErrorType(final String reportableName) {
        mReportableName = reportableName;
    }

    @Override
    public String toReportableString() {
        return mReportableName;
    }
}
