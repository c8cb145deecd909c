package com.amazon.avod.userdownload.internal.migration;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.internal.PlatformStorage;
import com.amazon.avod.fileio.ExternalStorageStatusChangeListener;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Mimics the behavior of a {@link StorageHelper} with extended migration aware functions.
 */
public class MigrationStorageHelper extends StorageHelper {

    // Underlying storage helper that calls are delegated to.
    public final StorageHelper mStorageHelper;

    /**
     * Only STARTED and COMPLETE_PENDING_FORCE_DEPRECATION make the directory getters redirect;
     * NOT_STARTED and COMPLETE both use the underlying helper.
     */
    @Nonnull
    public StorageMigrationState mMigrationState;

    /**
     * Absent until setTargetStorage is called. While absent, every call goes to the underlying
     * helper even if migration is in progress.
     */
    @Nonnull
    public Optional<PlatformStorage> mTargetStorage;

    /**
     * States of the full migration process.
     */
    public enum StorageMigrationState {
        // Migration not started.
        NOT_STARTED,
        // Migration started.
        STARTED,
        // Migration completed, pending force deprecation.
        COMPLETE_PENDING_FORCE_DEPRECATION,
        // Migration completed successfully.
        COMPLETE
    }

    /**
     * Gets an instance for the migration storage helper.
     */
    public static MigrationStorageHelper getMigrationStorageHelperInstance() {
        // Returns whatever Holder.sInstance holds at call time. The field is public and volatile,
        // so it may have been replaced since the first call.
        return MigrationStorageHelper.Holder.sInstance;
    }

    public MigrationStorageHelper() {
        // Default values.
        mMigrationState = StorageMigrationState.NOT_STARTED;
        mTargetStorage = Optional.absent();
        // Read once here into a final field, so a later replacement of
        // StorageHelper.Holder.sInstance is not picked up by this instance.
        mStorageHelper = StorageHelper.Holder.sInstance;
    }

    /**
     * Gets the {@link MigrationStorageHelper} instance typed as a {@link StorageHelper}.
     */
    public static StorageHelper getInstance() {
        return getMigrationStorageHelperInstance();
    }

    /** Sets migration state. */
    public void setMigrationState(@Nonnull final StorageMigrationState migrationState) {
        Preconditions.checkNotNull(migrationState, "migrationState");
        mMigrationState = migrationState;
    }

    /** Sets the target storage for migration. */
    public void setTargetStorage(@Nonnull final PlatformStorage platformStorage) {
        Preconditions.checkNotNull(platformStorage, "platformStorage");
        mTargetStorage = Optional.of(platformStorage);
    }

    /** Returns whether migration between file systems is in progress. */
    public final boolean isMigrationInProgress() {
        // Any state added to the enum counts as not in progress unless it is listed here.
        return mMigrationState == StorageMigrationState.STARTED
                || mMigrationState == StorageMigrationState.COMPLETE_PENDING_FORCE_DEPRECATION;
    }

    /**
     * Returns the internal download directory of the target storage during migration if present, otherwise
     * returns the one of the underlying {@link StorageHelper}.
     */
    @Override
    public File getInternalDownloadDir() {
        // Both checks are needed: calling get() on an absent Optional throws
        // IllegalStateException, so an in-progress state without a target falls back instead.
        if (isMigrationInProgress() && mTargetStorage.isPresent()) {
            DLog.logf("DWNLD Redirecting getInternalDownloadDir in MigrationStorageHelper");
            return mTargetStorage.get().getInternalDownloadDir();
        }
        return mStorageHelper.getInternalDownloadDir();
    }

    /** Utility method to get {@code GeneralFileDir} for migration purposes. */
    @Override
    public File getGeneralFileDir() {
        if (isMigrationInProgress() && mTargetStorage.isPresent()) {
            DLog.logf("DWNLD Redirecting getGeneralFileDir in MigrationStorageHelper");
            return mTargetStorage.get().getGeneralFileDir();
        }
        return mStorageHelper.getGeneralFileDir();
    }

    /** Returns the directory for the shared storage of the application. */
    @Override
    public File getGlobalSharedDir() {
        if (isMigrationInProgress() && mTargetStorage.isPresent()) {
            DLog.logf("DWNLD Redirecting GetGlobalSharedDir in MigrationStorageHelper");
            // The target's global file dir stands in for the global shared dir during migration.
            return mTargetStorage.get().getGlobalFileDir();
        }
        return mStorageHelper.getGlobalSharedDir();
    }

    /**
     * The following methods are pass-through methods to the underlying {@link StorageHelper} instance.
     */

    @Override
    public boolean requestStorage(final long size, @Nonnull final File targetDir) {
        // Not redirected: this and the methods below use the underlying helper even while a target
        // storage is set. Space checks and location inference therefore reflect the underlying
        // helper's storage, not the target.
        return mStorageHelper.requestStorage(size, targetDir);
    }

    @Override
    public Optional<StorageLocation> inferStorageLocationForFile(@Nonnull final File file) {
        return mStorageHelper.inferStorageLocationForFile(file);
    }

    @Override
    public long getAvailableStorageInBytes(@Nonnull final File path) {
        return mStorageHelper.getAvailableStorageInBytes(path);
    }

    @Override
    public void addExternalStorageStatusChangeListener(
            final ExternalStorageStatusChangeListener listener) {
        mStorageHelper.addExternalStorageStatusChangeListener(listener);
    }

    @Override
    public ImmutableSet<File> deleteSharedStorageFilesAsync(
            @Nonnull final ImmutableSet<File> filesToDelete) {
        return mStorageHelper.deleteSharedStorageFilesAsync(filesToDelete);
    }

    @Override
    public Optional<File> getExternalDownloadDir() {
        return mStorageHelper.getExternalDownloadDir();
    }

    @Override
    public Optional<File> getExternalStoragePath() {
        return mStorageHelper.getExternalStoragePath();
    }

    @Override
    public Optional<File> getExternalStoragePathIfWritable() {
        return mStorageHelper.getExternalStoragePathIfWritable();
    }

    @Override
    public boolean isExternalStorageStateKnown() {
        return mStorageHelper.isExternalStorageStateKnown();
    }

    @Override
    public boolean isSDCardSlotPresent() {
        return mStorageHelper.isSDCardSlotPresent();
    }

    @Override
    public void runIfClearedDataOnAppStartup(@Nonnull final Runnable runnable) {
        mStorageHelper.runIfClearedDataOnAppStartup(runnable);
    }

    @Override
    public void disableMediaScanning(@Nonnull final File directory) {
        mStorageHelper.disableMediaScanning(directory);
    }

    @Override
    public void shareFile(@Nonnull final File file) {
        mStorageHelper.shareFile(file);
    }

    /**
     * Singleton Holder for {@link MigrationStorageHelper}.
     */
    public static class Holder {
        /**
         * Built when Holder is first initialized. It is volatile so that a replacement assigned on
         * one thread is visible to readers on others.
         */
        public static volatile MigrationStorageHelper sInstance = new MigrationStorageHelper();
    }
}
