/*
 * Moves each internal-storage download listed in the target database's download table into the
 * target downloads directory, along with its per-title content cache, then rewrites the stored
 * paths. doInBackground waits for the download manager to initialize and scans every row under
 * mMigrationLock. For each row it calls migrateFiles and collects the rewritten row or the failed
 * title, then hands the rows to updateDownloadPath before closing the database. Failed titles are
 * marked as errored and redownloaded after the lock is released. One result object, shared by
 * these methods, collects the state, the reason, the counts and the megabytes moved.
 */
package com.amazon.avod.userdownload.internal.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.identity.User;
import com.amazon.avod.insights.ApplicationInsightsEventType;
import com.amazon.avod.insights.InsightsEventReporter;
import com.amazon.avod.insights.InsightsEventSubtype;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.qahooks.PlaybackQASettings;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.migration.MigrationEventReporter;
import com.amazon.avod.userdownload.migration.MigrationMetrics;
import com.amazon.avod.userdownload.migration.SharedStorageDeprecationConfig;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;
import com.amazon.avod.userdownload.reporting.RedownloadCause;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Task that moves download files and their content cache into the target downloads directory.
 */
public class DownloadFileMigrationAsyncTask extends ATVAndroidAsyncTask<DownloadFileMigrationTaskParameter, String, StorageMigrationTaskResult> {

    /**
     * Assigned from the first parameter in doInBackground; the lifecycle callbacks forward to its
     * task only once this is set.
     */
    public DownloadFileMigrationTaskParameter mDownloadFileMigrationTaskParameter;

    @Nonnull
    public final String mLogPrefix;

    /**
     * Guards the scan of the download table and the path rewrite; updateDownloadPath takes it
     * again while doInBackground already holds it, which Java's reentrant monitors allow.
     */
    @Nonnull
    public final Object mMigrationLock = new Object();

    /**
     * Both doInBackground and migrateFiles record state and unsuccessful reasons on this one
     * object, and doInBackground returns it.
     */
    @Nonnull
    public final StorageMigrationTaskResult mStorageMigrationTaskResult;

    /**
     * Running total of moved file sizes, converted to megabytes file by file as each rename is
     * verified; files of a moved content cache add to it too.
     */
    public long mMigratedFileSizeMB = 0;

    public DownloadFileMigrationAsyncTask(@Nonnull final String logPrefix,
                                          @Nonnull final StorageMigrationTaskResult.MigrationType migrationType) {
        mLogPrefix = Preconditions.checkNotNull(logPrefix, "logPrefix");
        mStorageMigrationTaskResult = new StorageMigrationTaskResult(Preconditions.checkNotNull(migrationType, "migrationType"));
        // doInBackground replaces this with FAILED, INTERRUPTED or COMPLETED before it returns.
        mStorageMigrationTaskResult.setResultState(StorageMigrationTaskResultState.SCHEDULED);
    }

    @Override
    public StorageMigrationTaskResult doInBackground(final DownloadFileMigrationTaskParameter... params) {
        // Without a parameter the task reports a weak failure and returns FAILED without touching
        // the database or any file.
        if (params == null || params.length < 1) {
            Preconditions2.failWeakly("No DownloadFileMigrationTaskParameter passed");
            mStorageMigrationTaskResult.setResultState(StorageMigrationTaskResultState.FAILED);
            return mStorageMigrationTaskResult;
        }

        // The redownload step after the scan goes through this instance's download manager, so its
        // media initialization is awaited first, without being interruptible.
        final Downloads downloads = Downloads.Holder.sInstance;
        // Wait for DownloadManager to initialize
        downloads.mDownloadManager.mInitializationLatchMedia.waitOnInitializationUninterruptibly();

        mDownloadFileMigrationTaskParameter = params[0];

        // Rows to write back with their new path, and titles whose move failed and must be
        // redownloaded; both are filled during the scan and consumed after it.
        final ImmutableList.Builder<ContentValues> downloadRowListBuilder = new ImmutableList.Builder<>();
        final ImmutableList.Builder<String> redownloadAsinBuilder = new ImmutableList.Builder<>();

        boolean isPlaying = false;
        boolean migrationStatus;
        // Starts as the row count and drops by one for each row that needs no migration, so it
        // ends as the number of eligible rows; rows skipped for playback stay counted.
        int totalItemCount;
        int migratedRowCount = 0;

        // This handle serves both the scan and the rewrite and is closed at the end of the locked
        // block, so the code after that block must not use it.
        SQLiteDatabase sqLiteDatabase = mDownloadFileMigrationTaskParameter.mTargetDBOpenHelper.getWritableDatabase();

        synchronized (mMigrationLock) {
            // Empty query gives all downloads
            Cursor cursor = sqLiteDatabase.query("download", null, null, null, null, null, null);

            totalItemCount = cursor.getCount();

            while (cursor.moveToNext()) {

                String currentPath = CursorUtils.getStringFromCursor(cursor, "storage_path");
                String asin = CursorUtils.getStringFromCursor(cursor, "offer_asin");
                File currentFile = new File(currentPath);
                String storePath = CursorUtils.getStringFromCursor(cursor, "storage_path_type");
                // The storage_path_type column decides eligibility, since needToMigrate accepts
                // only rows whose type maps to INTERNAL_STORAGE.
                UserDownloadLocation storePathType = UserDownloadLocation.fromPersistenceName(storePath);

                // Example: with target /t/downloads, a row stored at /t/downloads/a.mp4 contains
                // the target path and is left alone, shrinking totalItemCount; a file that no
                // longer exists is skipped the same way.
                if (!needToMigrate(mDownloadFileMigrationTaskParameter.mTargetDownloadsDir ,currentFile, storePathType)) {
                    DLog.logf("%s Not migrating, %s since it's in %s", mLogPrefix, currentPath, mDownloadFileMigrationTaskParameter.mTargetDownloadsDir.getAbsolutePath());
                    totalItemCount--;
                    continue;
                }

                // Skip the download that is currently being played
                final SharedStorageDeprecationConfig sharedStorageDeprecationConfig = SharedStorageDeprecationConfig.SingletonHolder.sInstance;
                // The playing title id comes from the debug setting when QA migration debug is on,
                // and from the live setting otherwise.
                final String playingTitleId = PlaybackQASettings.getInstance().isDownloadsMigrationDebugEnabled()
                        ? sharedStorageDeprecationConfig.mPlayingTitleIdDebug.getValue()
                        : sharedStorageDeprecationConfig.mPlayingTitleId.getValue();
                // The match ignores case. The playing row is not counted as migrated, and the
                // final state becomes INTERRUPTED with FILE_DOWNLOADS_IN_PLAY unless the task
                // FAILED.
                if(asin.equalsIgnoreCase(playingTitleId)){
                    DLog.logf("%s Skipping migration due to playback %s in %s", mLogPrefix, asin, currentPath);
                    isPlaying = true;
                    continue;
                }
                // Only the file name is kept, so the file lands directly in the target directory
                // whatever folder it came from; two sources with the same name map to the same
                // target.
                String targetPath = mDownloadFileMigrationTaskParameter.mTargetDownloadsDir.getAbsolutePath() + File.separator + currentFile.getName();
                File newFile = new File(targetPath);
                DLog.logf("%s migrating %s to %s", mLogPrefix, currentPath, targetPath);
                // Keeps returned enum if not MOVED_SUCCESSFULLY
                final DownloadFileMigrationTaskResult storageTaskResult = migrateFiles(currentFile, newFile);
                DLog.logf("%s migration status: %s, %s to %s", mLogPrefix, storageTaskResult.toReportableString(), currentPath, targetPath);

                // The title's content cache lives at root/content cache partition/asin; it is
                // looked up under the source cache root and, if eligible, moved to the same layout
                // under the target cache root.
                File sourceFileProgCacheDir = getGlobalContentCacheDir(
                        mDownloadFileMigrationTaskParameter.mSourceGlobalCacheDir.getAbsolutePath(), asin);

                if (sourceFileProgCacheDir.exists()) {
                    DLog.logf("%s Global Cache exist %s", mLogPrefix, sourceFileProgCacheDir.getAbsolutePath());
                    if (needToMigrate(mDownloadFileMigrationTaskParameter.mTargetGlobalCacheDir, sourceFileProgCacheDir, storePathType)) {
                        File targetFileProgCacheDir = getGlobalContentCacheDir(
                                mDownloadFileMigrationTaskParameter.mTargetGlobalCacheDir.getAbsolutePath(), asin);
                        DLog.logf(" %s Migrating global cache %s", mLogPrefix, targetFileProgCacheDir.getAbsolutePath());
                        // This result is not checked, so only the download file's own result
                        // decides the row's outcome; a failure here still records an unsuccessful
                        // reason on the shared result.
                        migrateFiles(sourceFileProgCacheDir, targetFileProgCacheDir);
                    }
                }

                if (storageTaskResult != DownloadFileMigrationTaskResult.MOVED_SUCCESSFULLY){
                    // Without a connection the title could not be redownloaded, so the task is
                    // marked FAILED and the scan stops; rows gathered before this one are still
                    // written back below.
                    if(!SharedStorageDeprecationConfig.SingletonHolder.sInstance.hasConnection()) {
                        mStorageMigrationTaskResult.setResultState(StorageMigrationTaskResultState.FAILED);
                        break;
                    }
                    // The download is marked as errored and redownloaded after the loop
                    redownloadAsinBuilder.add(asin);
                    // This state can still be replaced by COMPLETED at the end, because a failed
                    // row still counts as migrated and may bring the counts level.
                    mStorageMigrationTaskResult.setResultState(StorageMigrationTaskResultState.INTERRUPTED);
                }

                // A row whose move failed is counted too, and its stored path is also rewritten to
                // the target.
                ++migratedRowCount;
                final ContentValues valuesRow = new ContentValues();
                // Copies every column of the current row, so the written row matches the stored
                // one except for storage_path.
                DatabaseUtils.cursorRowToContentValues(cursor, valuesRow);
                valuesRow.put("storage_path", targetPath);
                downloadRowListBuilder.add(valuesRow);

                // The progress text reads like "Download B0ABC Migration MovedSuccessfully", using
                // the result's reportable name.
                mAsyncTaskDelegate.publishProgressExternal(new String[] {String.format(Locale.US, "Download %s Migration %s", asin, storageTaskResult.toReportableString())});
            }

            // The path rewrite must run before the database is closed two lines down; the cursor
            // can be closed afterwards because every needed row value was already copied.
            migrationStatus = updateDownloadPath(downloadRowListBuilder.build(), sqLiteDatabase);
            cursor.close();
            sqLiteDatabase.close();
            mAsyncTaskDelegate.publishProgressExternal(new String[] {String.format(Locale.US, "Updating Download Path %s", (migrationStatus)? "succeeded" : "failed")});
        }

        // This part runs outside the lock and after the database is closed, so it works only
        // through the download manager.
        ImmutableList<String> redownloadAsinList = redownloadAsinBuilder.build();
        final User user = mDownloadFileMigrationTaskParameter.mUser;
        final UserDownloadManager downloadManager = downloads.mDownloadManager;
        for (String asin : redownloadAsinList) {
            // The lookup is limited to downloads the migrating user can access; an absent result
            // means the download no longer exists for that user.
            Optional<UserDownload> userDownload = downloadManager.getDownloadForAsin(asin, UserDownloadFilter.newAccessBasedFilter(user));
            if (userDownload.isPresent()) {
                // An initialization check comes before each delegate call; the title is first
                // marked as errored with FILE_MISSING, then queued for redownload to internal
                // storage.
                downloadManager.mInitializationLatch.checkInitialized();
                downloadManager.mDelegate.markAsErrored(userDownload.get(), StandardErrorCode.FILE_MISSING, MarkAsErroredCause.MIGRATION_ERROR);
                downloadManager.mInitializationLatch.checkInitialized();
                downloadManager.mDelegate.redownload(userDownload.get(), RedownloadCause.DOWNLOAD_TO_INTERNAL_STORAGE);
            } else {
                DLog.logf("%s Download: %s is deleted.", mLogPrefix, asin);

                // For a download that is gone, a counter metric and a download insights event with
                // reason MissingDownloadRedownload are reported instead, with "Unknown" or false
                // for fields that would need the download record.
                MigrationEventReporter migrationEventReporter = new MigrationEventReporter();
                boolean isAdult = user.isAdult();
                // Create metrics
                ValidatedCounterMetricBuilder metricBuilder = new ValidatedCounterMetricBuilder(MigrationMetrics.MISSING_DOWNLOAD_REDOWNLOAD, true);
                metricBuilder.addValueParameters(migrationEventReporter.getGenericValueParameters(isAdult));
                metricBuilder.report();

                // Send insights
                final InsightsEventReporter insightsEventReporter = InsightsEventReporter.SingletonHolder.INSTANCE;
                final Optional<String> reason = Optional.of("MissingDownloadRedownload");
                final ImmutableMap<String, Object> eventData = ImmutableMap.<String, Object>builder()
                        .put("titleId", asin)
                        .put("contentType", "Unknown")
                        .put("isAutoDownload", false)
                        .put("isFullyWatched", false)
                        .put("downloadQuality", "Unknown")
                        .put("userDownloadState", "Unknown")
                        .put("reason", reason.get())
                        .build();
                insightsEventReporter.mReportEventExecutor.execute(insightsEventReporter.new CreateAndQueueEvent(
                        ApplicationInsightsEventType.DOWNLOAD,
                        InsightsEventSubtype.DOWNLOAD_TITLE_INFO.mReportableName,
                        eventData,
                        Collections.emptyMap()));
            }
        }

        StorageMigrationTaskResultState resultState = mStorageMigrationTaskResult.mStorageMigrationTaskResultState;
        // Playback takes priority over completion. Example: 3 eligible rows, 1 playing and 2
        // moved, gives 3 total and 2 migrated, so the state is INTERRUPTED even though the other
        // rows moved.
        if (resultState != StorageMigrationTaskResultState.FAILED && isPlaying) {
            mStorageMigrationTaskResult.setUnsuccessfulReason(UnsuccessfulReason.FILE_DOWNLOADS_IN_PLAY);
            mStorageMigrationTaskResult.setResultState(StorageMigrationTaskResultState.INTERRUPTED);
        } else if (totalItemCount == migratedRowCount) {
            mStorageMigrationTaskResult.setResultState(StorageMigrationTaskResultState.COMPLETED);
        }

        mStorageMigrationTaskResult.setTotalItemCountToMigrate(totalItemCount);
        mStorageMigrationTaskResult.setItemCountMigrated(migratedRowCount);
        // The moved size is checked to be non-negative before it is copied into the result.
        Preconditions2.checkAtLeast(mMigratedFileSizeMB, 0L, "migratedFileSizeMB");
        mStorageMigrationTaskResult.mMigratedFileSizeMB = mMigratedFileSizeMB;
        return mStorageMigrationTaskResult;
    }

    @Override
    public void onPreExecute() {
        // If this runs before doInBackground assigns the field, the start notice is skipped unless
        // the field was set from outside.
        if (mDownloadFileMigrationTaskParameter != null) {
            mDownloadFileMigrationTaskParameter.mDownloadFileMigrationTask.notifyTaskStarted();
        }
    }

    @Override
    public void onProgressUpdate(final String... values) {
        // Null or empty updates are dropped, and only the first string is forwarded.
        if (values == null || values.length < 1){
            return;
        }

        if (mDownloadFileMigrationTaskParameter != null) {
            mDownloadFileMigrationTaskParameter.mDownloadFileMigrationTask.notifyProgress(values[0]);
        }
    }

    @Override
    public void onPostExecute(final StorageMigrationTaskResult taskResult) {
        // A null result is rejected before the task is told it ended; no error message is passed
        // along.
        Preconditions.checkNotNull(taskResult, "taskResult");
        if (mDownloadFileMigrationTaskParameter != null) {
            mDownloadFileMigrationTaskParameter.mDownloadFileMigrationTask
                    .notifyTaskEnded(taskResult, Optional.<String>absent());
        }
    }

    /**
     * Moves one file, or a whole directory tree, from currentFile to targetFile and returns the
     * first failure. Each failure also records the matching unsuccessful reason on the shared
     * result, and each verified file adds its size to mMigratedFileSizeMB.
     */
    public final DownloadFileMigrationTaskResult migrateFiles(@Nonnull final File currentFile, @Nonnull final File targetFile) {
        if(currentFile == null || targetFile == null){
            mStorageMigrationTaskResult.setUnsuccessfulReason(UnsuccessfulReason.FILE_MOVE_FILE_FAILURE);
            return DownloadFileMigrationTaskResult.FILE_MOVE_FILE_FAILURE;
        }

        // With QA migration debug on, a configured name that matches a result constant, ignoring
        // case, is returned at once and no file is touched; a name with no match falls through to
        // the real move.
        final boolean debugEnabled = PlaybackQASettings.getInstance().isDownloadsMigrationDebugEnabled();
        if (debugEnabled) {
            SharedStorageDeprecationConfig sharedStorageDeprecationConfig = SharedStorageDeprecationConfig.SingletonHolder.sInstance;
            String debugMigrationEnum = sharedStorageDeprecationConfig.mMigrationErrorCodeDebug.getValue();

            DownloadFileMigrationTaskResult errorCode = null;
            for (DownloadFileMigrationTaskResult downloadFileMigrationTaskResult : DownloadFileMigrationTaskResult.values()) {
                if (downloadFileMigrationTaskResult.name().equalsIgnoreCase(debugMigrationEnum)) {
                    errorCode = downloadFileMigrationTaskResult;
                    break;
                }
            }
            if (errorCode != null) {
                mStorageMigrationTaskResult.setUnsuccessfulReason(UnsuccessfulReason.fromString(debugMigrationEnum));
                return errorCode;
            }
        }

        // Directories are recreated in the target and each child is moved recursively; the source
        // directories themselves stay in place, because only files are renamed.
        if (currentFile.isDirectory()) {
            if (!targetFile.exists()) {
                // mkdir creates only the last path element, so the target's parent must already
                // exist.
                boolean directoryCreated = targetFile.mkdir();
                if (directoryCreated) {
                    DLog.logf("%s Target directory created: %s", mLogPrefix, targetFile.getAbsolutePath());
                } else {
                    DLog.warnf("%s Unable to create directory : %s", mLogPrefix, targetFile.getAbsolutePath());
                    mStorageMigrationTaskResult.setUnsuccessfulReason(UnsuccessfulReason.FILE_CREATE_DIR_FAILURE);
                    return DownloadFileMigrationTaskResult.FILE_CREATE_DIR_FAILURE;
                }
            }

            String[] children = currentFile.list();
            // list() returns null when the directory cannot be read, and that case counts as a
            // success with nothing moved.
            if (children == null){
                return DownloadFileMigrationTaskResult.MOVED_SUCCESSFULLY;
            }

            DownloadFileMigrationTaskResult storageTaskResult = DownloadFileMigrationTaskResult.MOVED_SUCCESSFULLY;
            // Stops at the first child that fails, leaving later children in the source; an empty
            // directory gives MOVED_SUCCESSFULLY.
            for (String child : children) {
                storageTaskResult = migrateFiles(
                        new File(currentFile, child),
                        new File(targetFile, child));
                if (storageTaskResult != DownloadFileMigrationTaskResult.MOVED_SUCCESSFULLY){
                    return storageTaskResult;
                }
            }
            return storageTaskResult;
        } else {
            try {
                long length = currentFile.length();
                // renameTo moves the file without copying it and reports failure by returning
                // false rather than throwing; it fails, for example, across different file
                // systems.
                boolean success = currentFile.renameTo(targetFile);
                if(!success){
                    mStorageMigrationTaskResult.setUnsuccessfulReason(UnsuccessfulReason.FILE_MOVE_FILE_FAILURE);
                    return DownloadFileMigrationTaskResult.FILE_MOVE_FILE_FAILURE;
                }
                // The size read before the rename is compared with the target's size afterwards; a
                // mismatch is reported as FILE_INCORRECT_CHECKSUM.
                if(length != targetFile.length()){
                    mStorageMigrationTaskResult.setUnsuccessfulReason(UnsuccessfulReason.FILE_INCORRECT_CHECKSUM);
                    return DownloadFileMigrationTaskResult.FILE_INCORRECT_CHECKSUM;
                }
                // Target File size is same as source hence add it to mMigratedFileSizeMB
                mMigratedFileSizeMB += DataUnit.BYTES.toMegaBytes(targetFile.length());
                return DownloadFileMigrationTaskResult.MOVED_SUCCESSFULLY;
            } catch (NullPointerException e) {
                DLog.exceptionf(e, "%s Failed to move %s to %s", mLogPrefix, currentFile.getAbsolutePath(), targetFile.getAbsolutePath());
                mStorageMigrationTaskResult.setUnsuccessfulReason(UnsuccessfulReason.FILE_MOVE_FILE_FAILURE);
                return DownloadFileMigrationTaskResult.FILE_MOVE_FILE_FAILURE;
            }
        }
    }

    // Writes the updated download rows inside one transaction.
    public final boolean updateDownloadPath(final ImmutableList<ContentValues> downloadRowList,
                                    final SQLiteDatabase sqLiteDatabase) {
        // An empty list writes nothing and reports success.
        if (downloadRowList.isEmpty()) {
            return true;
        }

        boolean status = false;
        // doInBackground already holds this lock when it calls here; re-entering it is allowed
        // because Java monitors are reentrant.
        synchronized (mMigrationLock) {
            try {
                sqLiteDatabase.beginTransaction();
                final Iterator<ContentValues> iterator = downloadRowList.listIterator();
                status = true;
                while (iterator.hasNext()) {
                    // CONFLICT_REPLACE makes a row that clashes with a stored one on a unique
                    // constraint replace it. A return of 0 or -1 sets the status to false, but the
                    // remaining rows are still written.
                    long updatedRowCount = sqLiteDatabase.insertWithOnConflict("download", null, iterator.next(), SQLiteDatabase.CONFLICT_REPLACE);
                    if(updatedRowCount <=0) {
                        status = false;
                    }
                }
            } catch (SQLException e) {
                // On an SQL error false is returned, and the finally block below still ends the
                // transaction.
                DLog.exceptionf(e, "%s Failed to update DB for download path", mLogPrefix);
                return false;
            } finally {
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
            }
        }
        return status;
    }

    /**
     * Example: cacheFilePath /c and asin B01 give /c, then the content cache partition name, then
     * B01, joined with the platform separator.
     */
    public final File getGlobalContentCacheDir(@Nonnull final String cacheFilePath,
                                          @Nonnull final String asin) {
        StringBuilder sb = new StringBuilder(cacheFilePath);
        sb.append(File.separator);
        sb.append(ContentSessionType.CONTENT_CACHE.mDataPartition);
        sb.append(File.separator);
        sb.append(asin);
        return new File(sb.toString());
    }

    /**
     * True only for an existing file whose non-empty absolute path does not contain toPath's
     * absolute path as a substring, and whose row is stored as INTERNAL_STORAGE.
     */
    public final boolean needToMigrate(@Nonnull final File toPath,
                                  @Nonnull File inputFile,
                                  @Nonnull final UserDownloadLocation storagePathType) {
        return inputFile.exists() &&
                !inputFile.getAbsolutePath().isEmpty() &&
                !inputFile.getAbsolutePath().contains(toPath.getAbsolutePath()) &&
                storagePathType == UserDownloadLocation.INTERNAL_STORAGE;
    }
}
