package com.amazon.avod.userdownload.internal.migration;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Possible results of migrating the files of a download.
 */
public enum DownloadFileMigrationTaskResult implements MetricParameter {

    /** The file or directory was moved successfully */
    MOVED_SUCCESSFULLY("MovedSuccessfully"),

    /** Corresponds to failure while creating dir */
    FILE_CREATE_DIR_FAILURE("FileCreateDirFailure"),

    /** Corresponds to failure of the "rename" call in Java IO used to move the file **/
    FILE_MOVE_FILE_FAILURE("FileMoveFileFailure"),

    /** Corresponds to the moved file's length not matching the source's length */
    FILE_INCORRECT_CHECKSUM("FileIncorrectChecksum");

    /**
     * Returned by toReportableString for logs and progress messages. The QA debug hook matches the
     * constant name, not this value.
     */
    public final String mReportableName;

    /**
     * Construct new {@link DownloadFileMigrationTaskResult}.
     *
     * @param reportableName The name of the {@link DownloadFileMigrationTaskResult}.
     */
    DownloadFileMigrationTaskResult(@Nonnull final String reportableName) {
        mReportableName = Preconditions.checkNotNull(reportableName, "reportableName");
    }

    @Nullable
    @Override
    public String toReportableString() {
        return mReportableName;
    }
}
