/*
 * Bundles the inputs of one file migration run: where downloads and content caches go, where
 * caches come from, the database helper whose download table is scanned and rewritten, the user
 * whose failed titles are redownloaded, and the task told of start, progress and end. Every
 * argument is checked non-null in the constructor, so doInBackground uses the fields without
 * further checks.
 */
package com.amazon.avod.userdownload.internal.migration;

import com.amazon.avod.db.DBOpenHelper;
import com.amazon.avod.identity.User;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * Parameters used by {@link DownloadFileMigrationAsyncTask} during {@link DownloadFileMigrationAsyncTask#doInBackground(DownloadFileMigrationTaskParameter...)}
 */
public class DownloadFileMigrationTaskParameter {
    /**
     * Moved files keep only their name here, and any download whose path already contains this
     * directory's path is left alone.
     */
    public final File mTargetDownloadsDir;
    public final File mSourceGlobalCacheDir;
    public final File mTargetGlobalCacheDir;
    public final DBOpenHelper mTargetDBOpenHelper;
    public final User mUser;
    /**
     * Receives the start, progress and end notices from the async task's callbacks.
     */
    public final DownloadFileMigrationTask mDownloadFileMigrationTask;

    public DownloadFileMigrationTaskParameter(final File targetDownloadsDir,
                                              final File sourceGlobalCacheDir,
                                              final File targetGlobalCacheDir,
                                              final DBOpenHelper targetDBOpenHelper,
                                              final User user,
                                              final DownloadFileMigrationTask downloadFileMigrationTask) {
        mTargetDownloadsDir = Preconditions.checkNotNull(targetDownloadsDir, "targetDownloadsDir");
        mSourceGlobalCacheDir = Preconditions.checkNotNull(sourceGlobalCacheDir, "sourceGlobalCacheDir");
        mTargetGlobalCacheDir = Preconditions.checkNotNull(targetGlobalCacheDir, "targetGlobalCacheDir");
        mTargetDBOpenHelper = Preconditions.checkNotNull(targetDBOpenHelper, "targetDBOpenHelper");
        mUser = Preconditions.checkNotNull(user, "user");
        mDownloadFileMigrationTask = Preconditions.checkNotNull(downloadFileMigrationTask, "migrationTask");
    }
}
