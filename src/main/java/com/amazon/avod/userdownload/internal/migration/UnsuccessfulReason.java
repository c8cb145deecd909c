package com.amazon.avod.userdownload.internal.migration;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Reasons that can be attributed to a migration task failure and need to be reported.
 */
public enum UnsuccessfulReason implements MetricParameter {

    // The migration step was unable to transition to the requested stage.
    NOT_ALLOWED_STAGE_TRANSITION("NotAllowedStageTransition"),

    // A failure occurred while processing the metadata table.
    DB_METADATA_TABLE_FAILURE("DBMetadataTableFailure"),

    // A failure occurred while processing the DRM table.
    DB_DRM_TABLE_FAILURE("DBDrmTableFailure"),

    // A failure occurred while processing the display message table.
    DB_DISPLAY_MSG_TABLE_FAILURE("DBDisplayMSGTableFailure"),

    // A failure occurred while processing the downloads table.
    DB_DOWNLOADS_TABLE_FAILURE("DBDownloadsTableFailure"),

    // The download file has to be redownloaded.
    FILE_REDOWNLOAD("FileRedownload"),

    // A directory could not be created.
    FILE_CREATE_DIR_FAILURE("FileCreateDirFailure"),

    // A file could not be moved.
    FILE_MOVE_FILE_FAILURE("FileMoveFileFailure"),

    // The checksum of the moved file did not match that of the source file.
    FILE_INCORRECT_CHECKSUM("FileIncorrectChecksum"),

    // Downloads were in play while files were to be moved.
    FILE_DOWNLOADS_IN_PLAY("FileDownloadsInPlay"),

    // Some of the source files could not be deleted.
    PARTIAL_FILE_DELETION_FAILURE("PartialFileDeletionFailure"),

    // The source file could not be deleted.
    FILE_DELETION_FAILURE("FileDeletionFailure"),

    // The shared storage could not be accessed.
    SHARED_STORAGE_ACCESS_FAILURE("SharedStorageAccessFailure"),

    // No failure category is associated with the event.
    NONE("None");

    /**
     * The metric value; it is not what fromString matches against.
     */
    @Nonnull
    public final String mReason;

    private UnsuccessfulReason(@Nonnull final String reason) {
        mReason = reason;
    }

    /**
     * Matches the constant name ignoring case, not mReason. "file_redownload" returns
     * FILE_REDOWNLOAD, but the reported form "FileRedownload" does not match because it lacks the
     * underscore.
     */
    public static UnsuccessfulReason fromString(@Nonnull final String reason) {
        for (final UnsuccessfulReason reasonType : values()) {
            if (reasonType.name().equalsIgnoreCase(reason)) {
                return reasonType;
            }
        }

        // Unknown input, and null input (equalsIgnoreCase(null) is false), return null rather than
        // throwing or returning NONE. Callers must handle null.
        return null;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Reports mReason rather than name(), so a value read back through fromString will not
        // round-trip.
        return mReason;
    }
}
