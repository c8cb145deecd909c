/*
 * Tracks where app files live on internal storage and on an SD card, and keeps the SD card paths
 * current as the card is mounted and unmounted. A mount event cancels any pending discovery and
 * starts a DiscoverSdCardStatusTask on the discovery executor. That task reads four paths from
 * mSecondaryStorageUtils and stores them in the shared ExternalStoragePaths under
 * mExternalStorageStateLock. It retries at one-second intervals while the result is incomplete,
 * then may notify listeners and queue the card's trash bin for deletion. An unmount clears the
 * paths at once, and each getter of a path or of SD card state calls
 * mInitializationLatch.checkInitialized() first. File deletion runs as DeleteTask on
 * mClearTrashBinExecutor.
 */
package com.amazon.avod.acos;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import com.amazon.avod.acos.internal.GenericPlatformStorage;
import com.amazon.avod.acos.internal.PlatformStorage;
import com.amazon.avod.acos.internal.StructStatProxy;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.fileio.ExternalStorageStatusChangeListener;
import com.amazon.avod.fileio.ExternalStorageStatusChangeReceiver;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as a central place to manage and query pathing information for app-specific storage
 * directories on both internal and external storage. Paths are exposed via getters, and updated
 * based on platform storage state changes.
 */
public class StorageHelper {

    /**
     * Delay before each rescheduled discovery run; with at most ten retries, discovery stops after
     * roughly ten seconds of waiting plus the time the disk reads take.
     */
    public static final long EXTERNAL_STORAGE_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(1);

    // Lazy init singleton
    public static class Holder {
        /**
         * Created when Holder is first loaded, for example by the first getInstance() call, so
         * class loading gives the lazy, once-only construction.
         */
        public static volatile StorageHelper sInstance = new StorageHelper();

        private Holder() { }
    }

    /**
     * Result of inferStorageLocationForFile, decided by comparing the volume device ids of files.
     */
    public enum StorageLocation {
        INTERNAL_STORAGE, SD_CARD
    }

    public static StorageHelper getInstance() {
        return Holder.sInstance;
    }

    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Several methods cast this to GenericPlatformStorage, so they throw ClassCastException if
     * another PlatformStorage implementation is set here.
     */
    public PlatformStorage mPlatformStorage;
    public SecondaryStorageUtils mSecondaryStorageUtils;

    /**
     * Holds the four SD card paths plus a state derived from them; StorageHelper keeps one shared
     * instance guarded by mExternalStorageStateLock.
     */
    public static class ExternalStoragePaths {

        public enum ExternalStorageState {
            UNKNOWN,
            UNAVAILABLE,
            AVAILABLE
        }

        /**
         * When true, neither areAllPathsPresent nor areAllPathsAbsent can return true, so update
         * always leaves the state UNKNOWN whatever paths it is given.
         */
        public final boolean mIsForceSdCardFailureEnabled;

        public ExternalStorageState mExternalStorageState;

        public Optional<File> mExternalStoragePath;

        /** Absent if this storage is not writable. */
        public Optional<File> mExternalStoragePathIfWritable;

        public Optional<File> mExternalStorageDownloadPath;

        public Optional<File> mExternalStoragePlaybackDownloadPath;

        public ExternalStoragePaths(final boolean failureEnabled) {
            mIsForceSdCardFailureEnabled =  failureEnabled;
            mExternalStorageState =  ExternalStorageState.UNKNOWN;
            mExternalStoragePath = Optional.absent();
            mExternalStoragePathIfWritable = Optional.absent();
            mExternalStorageDownloadPath = Optional.absent();
            mExternalStoragePlaybackDownloadPath = Optional.absent();
        }

        public boolean areAllPathsPresent() {
            return mExternalStoragePath.isPresent() &&
                   mExternalStoragePathIfWritable.isPresent() &&
                   mExternalStorageDownloadPath.isPresent() &&
                   mExternalStoragePlaybackDownloadPath.isPresent() &&
                   !mIsForceSdCardFailureEnabled;
        }

        public boolean areAllPathsAbsent() {
            return !mExternalStoragePath.isPresent() &&
                   !mExternalStoragePathIfWritable.isPresent() &&
                   !mExternalStorageDownloadPath.isPresent() &&
                   !mExternalStoragePlaybackDownloadPath.isPresent() &&
                   !mIsForceSdCardFailureEnabled;
        }

        public void update(final  Optional<File> externalStoragePath,
                           final  Optional<File> externalStoragePathIfWritable,
                           final  Optional<File> externalStorageDownloadPath,
                           final  Optional<File> externalStoragePlaybackDownloadPath) {
            // Null is rejected with NullPointerException, so absence must be passed as
            // Optional.absent(); a throw on a later argument leaves the earlier fields already
            // replaced and the state not recomputed.
            mExternalStoragePath = Preconditions.checkNotNull(externalStoragePath, "externalStoragePath");
            mExternalStoragePathIfWritable = Preconditions.checkNotNull(externalStoragePathIfWritable, "externalStoragePathIfWritable");
            mExternalStorageDownloadPath = Preconditions.checkNotNull(externalStorageDownloadPath, "externalStorageDownloadPath");
            mExternalStoragePlaybackDownloadPath = Preconditions.checkNotNull(externalStoragePlaybackDownloadPath, "externalStoragePlaybackDownloadPath");

            // Example: four present paths with no forced failure give AVAILABLE, four absent give
            // UNAVAILABLE, and two present with two absent give UNKNOWN, which makes
            // DiscoverSdCardStatusTask retry.
            if (areAllPathsPresent()) {
                mExternalStorageState =  ExternalStorageState.AVAILABLE;
            } else if (areAllPathsAbsent()) {
                mExternalStorageState =  ExternalStorageState.UNAVAILABLE;
            } else {
                mExternalStorageState =  ExternalStorageState.UNKNOWN;
            }
        }
    }

    public ExternalStoragePaths mExternalStoragePaths;
    public boolean mIsSDCardSlotPresent;

    public  ExternalStorageStatusChangeReceiver mExternalStorageStatusChangeReceiver;

    public  ExecutorService mClearTrashBinExecutor;
    /**
     * Runs discovery tasks, both the immediate ones submitted on mount events and the delayed
     * retries.
     */
    public  ScheduledExecutorService mDiscoverExternalStorageExecutor;

    public final InitializationLatch mExternalStorageInitializationLatch =
        new InitializationLatch("StorageHelper:ExternalStorage", Watchdog.SingletonHolder.INSTANCE);

    // Since each ExternalStoragePaths has its own internal state (mExternalStorageState, etc.),
    // and given that we need to do disk IO in order to propertly update an ExternalStoragePaths,
    // here we define an object lock to protect accesses to mExternalStorageState,
    // mDiscoverSdCardStatusTask, and mIsSDCardSlotPresent.
    // Internal read/write accesses of class fields and setters can be protected with an explicit
    // synchronized{} block.
    public final Object mExternalStorageStateLock = new Object();

    public final CopyOnWriteArraySet<ExternalStorageStatusChangeListener> mListeners =
            new CopyOnWriteArraySet<>();

    /**
     * The one discovery task allowed to write shared state, or absent when none is pending; a
     * newer mount or unmount event sets the held task's mCancelled before replacing it, so a stale
     * run stops at its next check.
     */
    public Optional<DiscoverSdCardStatusTask> mDiscoverSdCardStatusTask = Optional.absent();

    /**
     * One pass of SD card discovery; every check of mCancelled happens under
     * mExternalStorageStateLock, and a cancelled task skips its writes to the shared fields.
     */
    public final class DiscoverSdCardStatusTask implements Runnable {
        /**
         * True only for tasks built with a try count; such a task also retries while every path is
         * absent, whereas the initial task accepts an all-absent result as final.
         */
        public final boolean mShouldRetry;
        public final int mCurrentTry;
        public boolean mCancelled;

        // Task to be used initially, before any need of retries
        public DiscoverSdCardStatusTask() {
            mCancelled = false;
            mShouldRetry = false;
            mCurrentTry = 0;
        }

        public DiscoverSdCardStatusTask(final int currentTry) {
            mCancelled = false;
            mShouldRetry = true;
            mCurrentTry = currentTry;
        }

        @Override
        public void run() {
            // Early exit before the disk reads, which run outside the lock so that getters are not
            // held up by slow storage access.
            synchronized (mExternalStorageStateLock) {
                if (mCancelled) {
                    return;
                }
            }

            final Optional<File> externalStoragePath = mSecondaryStorageUtils.getExternalStoragePath();
            final Optional<File> externalStoragePathIfWritable =
                mSecondaryStorageUtils.getExternalStoragePathIfWritable();
            final Optional<File> externalStorageDownloadPath =
                mSecondaryStorageUtils.getExternalPathForUserDownload();
            final Optional<File> externalStoragePlaybackDownloadPath =
                mSecondaryStorageUtils.getExternalPathForPlaybackDownload();

            // All or nothing. Paths either all present, or all absent.
            // Once one path present and the other absent, the SD card status is considered unknown.
            final boolean areAllPathsPresent;
            final boolean areAllPathsAbsent;
            // Checked again after the reads because a mount or unmount event may have cancelled
            // this task meanwhile, and its results must not overwrite the newer state.
            synchronized (mExternalStorageStateLock) {
                if (mCancelled) {
                    return;
                }

                // update derives the state; the two flags are copied here so later decisions use
                // this run's result even if another thread changes the shared object.
                mExternalStoragePaths.update(externalStoragePath,
                                             externalStoragePathIfWritable,
                                             externalStorageDownloadPath,
                                             externalStoragePlaybackDownloadPath);
                areAllPathsPresent = mExternalStoragePaths.areAllPathsPresent();
                areAllPathsAbsent = mExternalStoragePaths.areAllPathsAbsent();
            }

            // Places a .nomedia file in the writable root and in the download directory, done
            // outside the lock because it touches disk.
            if (externalStoragePathIfWritable.isPresent()) {
                disableMediaScanning(externalStoragePathIfWritable.get());
            }

            if (externalStorageDownloadPath.isPresent()) {
                disableMediaScanning(externalStorageDownloadPath.get());
            }

            // Any present path, or a forced failure, counts as a detected slot; nothing in this
            // class sets the flag back to false.
            if (!areAllPathsAbsent) {
                DLog.logf("StorageHelper: An SD card slot has been detected");
                synchronized (mExternalStorageStateLock) {
                    if (!mCancelled) {
                        mIsSDCardSlotPresent = true;
                    }
                }

                mSecondaryStorageUtils.onSDCardMounted();
            }

            // Retry (up to 10 times) while a retrying task has not found all paths, or while the
            // paths are neither all present nor all absent.
            final boolean isStateUnknown = !areAllPathsAbsent && !areAllPathsPresent;
            // Example: a task from a mount event (try 0, mShouldRetry true) that sees all paths
            // absent schedules try 1 after 1000 ms, and so on; try 10 fails the < 10 test, so
            // there are at most eleven runs, and the last one falls through with its all-absent
            // result.
            if (((mShouldRetry && !areAllPathsPresent) || isStateUnknown) && mCurrentTry < 10) {
                scheduleNextRetry();
                return;
            }

            // Out of retries with mixed paths: the stored state stays UNKNOWN, listeners are not
            // told, and the task slot is freed so a later mount event starts fresh.
            if (isStateUnknown) {
                synchronized (mExternalStorageStateLock) {
                    if (!mCancelled) {
                        mDiscoverSdCardStatusTask = Optional.absent();
                    }
                }
                DLog.warnf("StorageHelper: Could not determine the External Storage Status after multiple retries");
                return;
            }

            synchronized (mExternalStorageStateLock) {
                if (mCancelled) {
                    return;
                }
            }

            final ExternalStoragePaths.ExternalStorageState externalStorageState;
            synchronized (mExternalStorageStateLock) {
                // Need to copy the value inside this synchronized block since |mExternalStoragePaths|
                // is a class wide object.
                externalStorageState = mExternalStoragePaths.mExternalStorageState;
                // Only an uncancelled task clears the slot, because a cancelled one may already
                // have been replaced by a newer task that still needs it.
                if (!mCancelled) {
                    mDiscoverSdCardStatusTask = Optional.absent();
                }
            }

            Preconditions.checkNotNull(externalStorageState, "externalStorageState");

            // Notify external storage state changes to the listeners.
            if (mIsSDCardSlotPresent) {
                if (externalStorageState == ExternalStoragePaths.ExternalStorageState.AVAILABLE) {
                    for (ExternalStorageStatusChangeListener listener : mListeners) {
                        listener.onExternalStorageMounted();
                    }
                } else if (externalStorageState == ExternalStoragePaths.ExternalStorageState.UNAVAILABLE) {
                    for (ExternalStorageStatusChangeListener listener : mListeners) {
                        listener.onExternalStorageUnmounted();
                    }
                }
            }

            DLog.logf("StorageHelper: Updated SD card path: %s (%s)",
                DLog.maskString(mExternalStoragePaths), externalStoragePathIfWritable.isPresent() ?
                    "Writable" : "Read-Only");

            // Each completed discovery that found a writable root queues the children of the
            // card's delete directory for background deletion.
            if (externalStoragePathIfWritable.isPresent()) {
                final File pendingDeletionDir = new File(externalStoragePathIfWritable.get(), "delete");
                clearTrashBin(pendingDeletionDir);
            }
        }

        /**
         * Hands the slot to a successor with mCurrentTry + 1 while holding the lock, so a cancel
         * that arrives later targets the successor; if this task was already cancelled, the retry
         * chain ends here.
         */
        public final void scheduleNextRetry() {
            DiscoverSdCardStatusTask mTask;
            synchronized (mExternalStorageStateLock) {
                if (mCancelled) {
                    return;
                }
                mTask = new DiscoverSdCardStatusTask(mCurrentTry + 1);
                mDiscoverSdCardStatusTask = Optional.of(mTask);
            }
            mDiscoverExternalStorageExecutor.schedule(mTask,
                    EXTERNAL_STORAGE_RETRY_DELAY_MS,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Receives platform mount and unmount events and turns them into a new discovery run or an
     * immediately cleared state.
     */
    public class ExternalStorageListener implements ExternalStorageStatusChangeListener {
        @Override
        public void onExternalStorageMounted() {
            DiscoverSdCardStatusTask mTask;
            synchronized (mExternalStorageStateLock) {
                if (mDiscoverSdCardStatusTask.isPresent()) {
                    mDiscoverSdCardStatusTask.get().mCancelled = true;
                }
                // A mount event starts at try 0 with retries on, unlike the initial task, so
                // all-absent paths are polled again for up to ten more runs.
                mTask = new DiscoverSdCardStatusTask(0);
                mDiscoverSdCardStatusTask = Optional.of(mTask);
            }
            // Submitted after the lock is released; the task takes the lock itself for each of its
            // checks.
            mDiscoverExternalStorageExecutor.execute(mTask);
        }

        @Override
        public void onExternalStorageUnmounted() {
            // Unmount is applied directly without any disk access: all paths are cleared, the
            // state becomes UNAVAILABLE, and a pending discovery is cancelled so it cannot restore
            // the old paths.
            synchronized (mExternalStorageStateLock) {
                mExternalStoragePaths.mExternalStoragePath = Optional.absent();
                mExternalStoragePaths.mExternalStoragePathIfWritable = Optional.absent();
                mExternalStoragePaths.mExternalStorageDownloadPath = Optional.absent();
                mExternalStoragePaths.mExternalStoragePlaybackDownloadPath = Optional.absent();
                mExternalStoragePaths.mExternalStorageState = ExternalStoragePaths.ExternalStorageState.UNAVAILABLE;

                if (mDiscoverSdCardStatusTask.isPresent()) {
                    mDiscoverSdCardStatusTask.get().mCancelled = true;
                    mDiscoverSdCardStatusTask = Optional.absent();
                }
            }

            // Listeners are told here without the mIsSDCardSlotPresent test used by discovery;
            // CopyOnWriteArraySet lets listeners be added during this loop without
            // ConcurrentModificationException.
            for (ExternalStorageStatusChangeListener listener : mListeners) {
                listener.onExternalStorageUnmounted();
            }
        }
    }


    /**
     * Deletes each given folder in turn through DiskUtils.deleteFile inside a profiler trace named
     * after the folder; a folder already gone is logged and skipped, so an empty or already
     * deleted set does nothing.
     */
    public static class DeleteTask implements Runnable {
        public final  ImmutableSet<File> mFoldersToDelete;

        public DeleteTask(final  ImmutableSet<File> foldersToDelete) {
            // A null set is rejected when the task is built rather than later on the executor
            // thread.
            mFoldersToDelete = Objects.requireNonNull(foldersToDelete);
        }

        @Override
        public void run() {
            for (File folderToDelete : mFoldersToDelete) {
                if (!folderToDelete.exists()) {
                    DLog.warnf("StorageHelper: %s doesn't exist.", DLog.maskString(folderToDelete.getAbsolutePath()));
                    continue;
                }
                DLog.logf("StorageHelper: Deleting folder %s", DLog.maskString(folderToDelete));
                final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "StorageHelper:Delete:%s", folderToDelete.getName());
                DiskUtils.deleteFile(folderToDelete);
                Profiler.endTrace(trace);
            }
        }
    }

    /**
     * Decides the volume by comparing the file's st_dev with that of the internal general file
     * directory, then with that of the writable SD card root. An absent id is compared as 0, so a
     * failed stat matches another failed or zero stat; the counters record those
     * internal-directory cases. Example: file dev 20, internal 10, card 20 gives SD_CARD.
     */
    public Optional<StorageLocation> inferStorageLocationForFile(final File file) {
        Optional<Long> deviceId = getDeviceIdForFile(file);
        // A failed lookup is only logged; the file still goes through both comparisons with id 0.
        if (!deviceId.isPresent()) {
            DLog.errorf("StorageHelper: %s failed accessing device id for file",
                                DLog.maskString(file.getAbsolutePath()));
        }
        final Optional<File> externalStorageIfAvailable;
        // Only the writable root is used, so a read-only card never yields SD_CARD.
        synchronized (mExternalStorageStateLock) {
            externalStorageIfAvailable = mExternalStoragePaths.mExternalStoragePathIfWritable;
        }

        final Optional<Long> internalDeviceId =
                getDeviceIdForFile(((GenericPlatformStorage) mPlatformStorage).mGeneralFileDir);

        if (deviceId.or(0L).equals(internalDeviceId.or(0L))) {

            if (!internalDeviceId.isPresent()) {
                Profiler.incrementCounter("StructStat-AbsentForInternalDir");
            } else if (internalDeviceId.get() == 0) {
                Profiler.incrementCounter("StructStat-ZeroForInternalDir");
            }

            DLog.logf("StorageHelper: file %s on %s", DLog.maskString(file.getAbsolutePath()), StorageLocation.INTERNAL_STORAGE);
            return Optional.of(StorageLocation.INTERNAL_STORAGE);
        }

        // With no writable card, a file not on the internal volume has no known location.
        if (!externalStorageIfAvailable.isPresent()) {
            return Optional.absent();
        }

        final Optional<Long> externalDeviceId = getDeviceIdForFile(externalStorageIfAvailable.get());

        if (deviceId.or(0L).equals(externalDeviceId.or(0L))) {
            DLog.logf("StorageHelper: file %s on %s", DLog.maskString(file.getAbsolutePath()), StorageLocation.SD_CARD);
            return Optional.of(StorageLocation.SD_CARD);
        }

        DLog.errorf("StorageHelper: %s doesn't exist on internal or external storage", DLog.maskString(file.getAbsolutePath()));
        return Optional.absent();
    }

    public File getInternalDownloadDir() {
        mInitializationLatch.checkInitialized();
        return mPlatformStorage.getInternalDownloadDir();
    }

    public File getGlobalSharedDir() {
        mInitializationLatch.checkInitialized();
        return ((GenericPlatformStorage) mPlatformStorage).mGlobalFileDir;
    }

    /**
     * False only while the stored state is UNKNOWN: before any completed update, or after mixed or
     * forced-failure results.
     */
    public boolean isExternalStorageStateKnown() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.mExternalStorageState != ExternalStoragePaths.ExternalStorageState.UNKNOWN;
        }
    }

    /**
     * Returns the Optional held at the time of the call; a later unmount replaces the field but
     * not the value already returned.
     */
    public Optional<File> getExternalDownloadDir() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.mExternalStorageDownloadPath;
        }
    }

    public Optional<File> getExternalPlaybackDownloadDir() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.mExternalStoragePlaybackDownloadPath;
        }
    }

    public Optional<File> getExternalStoragePathIfWritable() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.mExternalStoragePathIfWritable;
        }
    }

    /**
     * Once a discovery run has seen a path this stays true, even after the card is unmounted.
     */
    public boolean isSDCardSlotPresent() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mIsSDCardSlotPresent;
        }
    }

    /**
     * Bytes available to this app on the volume holding path.
     */
    public long getAvailableStorageInBytes(final File path) {
        // File.getUsableSpace returns 0 when the volume cannot be found, so requestStorage then
        // fails for any positive request.
        Preconditions.checkNotNull(path, "path");
        return path.getUsableSpace();
    }

    public Optional<File> getExternalStoragePath() {
        mInitializationLatch.checkInitialized();
        synchronized (mExternalStorageStateLock) {
            return mExternalStoragePaths.mExternalStoragePath;
        }
    }

    /**
     * Returns the st_dev that Os.stat reports for the path, the id of the device holding it;
     * absent for a null file, a stat error such as a missing path, or a null stat result, which is
     * reported through StructStatProxy.
     */
    public static Optional<Long> getDeviceIdForFile(File file) {
        if (file == null) {
            return Optional.absent();
        }
        final String path = file.getAbsolutePath();
        Preconditions.checkNotNull(path, "path");
        StructStatProxy.StructStat stat = null;
        try {
            final StructStat osStat = Os.stat(path);
            if (osStat != null) {
                stat = new StructStatProxy.StructStat(osStat.st_mode, osStat.st_uid, osStat.st_gid, osStat.st_dev);
            } else {
                StructStatProxy.reportMissingOrBadImplementation();
            }
        } catch (ErrnoException e) {
            DLog.exceptionf(e, "Stat check failed for file at path: %s", DLog.maskString(path));
        }
        return stat == null ? Optional.<Long>absent() : Optional.of(stat.st_dev);
    }

    public File getGeneralFileDir() {
        mInitializationLatch.checkInitialized();
        return ((GenericPlatformStorage) mPlatformStorage).mGeneralFileDir;
    }

    public void disableMediaScanning(File file) {
        // Requires only that initialization has started, not that it has finished as the getters
        // do.
        mInitializationLatch.checkStarted();
        if (file == null) {
            return;
        }

        final File nomedia = new File(file, ".nomedia");
        boolean isCreated = false;
        // An existing .nomedia is left in place and counts as success; createNewFile returning
        // false or throwing makes the method give up with a warning.
        if (!nomedia.exists()) {
            // Keep the media scanner out of this directory
            try {
                isCreated = nomedia.createNewFile();
                if (!isCreated) {
                    DLog.warnf("StorageHelper: Could not disable media scanner for: %s",
                            DLog.maskString(file.getAbsolutePath()));
                    return;
                }
            } catch (IOException e) {
                DLog.warnf("StorageHelper: Could not disable media scanner for: %s (%s)",
                        DLog.maskString(file.getAbsolutePath()), e.getMessage());
                return;
            }
        }

        if (isCreated) {
            DLog.logf("StorageHelper: Disabled media scanner for: %s",
                DLog.maskString(file.getAbsolutePath()));
        } else {
            // Media scanner was already disabled for this directory
            DLog.maskString(file.getAbsolutePath());
        }
    }

    public void addExternalStorageStatusChangeListener(final ExternalStorageStatusChangeListener listener) {
        // A null listener fails here, and a listener already registered is not added twice because
        // the set ignores duplicates.
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    /**
     * Runs the task on the calling thread when the platform found the app's data cleared at this
     * start.
     */
    public void runIfClearedDataOnAppStartup(final Runnable runnable) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(runnable, "runnable");
        if (((GenericPlatformStorage) mPlatformStorage).mWasClearDataInvoked) {
            runnable.run();
        }
    }

    /**
     * Renames each file into a trash name beside it, then deletes the renamed files in the
     * background.
     *
     * @return the files moved away; a file missing or not renamed is left out.
     */
    public ImmutableSet<File> deleteSharedStorageFilesAsync(final ImmutableSet<File> filesToDelete) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(filesToDelete, "filesToDelete");
        final ImmutableSet.Builder<File> moved = ImmutableSet.builder();
        final ImmutableSet.Builder<File> trash = ImmutableSet.builder();
        for (final File file : filesToDelete) {
            // The trash name stays in the same parent directory, so the rename does not cross
            // volumes; example: /d/movie becomes /d/.trash-movie-123456 with the current nanoTime,
            // which makes clashes between repeated deletes of one name unlikely.
            final File trashFile = new File(file.getParentFile(), ".trash-" + file.getName() + "-" + System.nanoTime());
            // Once renamed, the original path no longer exists, so callers can treat the file as
            // gone while the slower delete finishes later.
            if (file.exists() && file.renameTo(trashFile)) {
                moved.add(file);
                trash.add(trashFile);
            }
        }
        // Submitted even when nothing moved, in which case DeleteTask iterates an empty set.
        mClearTrashBinExecutor.execute(new DeleteTask(trash.build()));
        return moved.build();
    }

    /**
     * @return true if the directory's volume has at least the requested bytes available.
     */
    public boolean requestStorage(final long requestedBytes, final File requestingDirectory) {
        // Example: a request for 500 bytes with 500 usable returns true, and with 499 usable
        // returns false.
        return getAvailableStorageInBytes(requestingDirectory) >= requestedBytes;
    }

    /**
     * Makes the file readable, and a directory searchable, by other processes, such as the media
     * server playing it.
     */
    public void shareFile(final File file) {
        Preconditions.checkNotNull(file, "file");
        // setReadable(true, false) grants read to all users, not just the owner, and directories
        // also need execute so their entries can be reached; if the read grant fails, the execute
        // grant is not tried.
        if (!file.setReadable(true, false) || (file.isDirectory() && !file.setExecutable(true, false))) {
            DLog.warnf("StorageHelper: could not share %s", DLog.maskString(file.getAbsolutePath()));
        }
    }

    /**
     * Queues each direct child of trashBin for background deletion while trashBin itself stays;
     * listFiles gives null when trashBin is missing or not a directory, and then nothing is
     * queued.
     */
    public final void clearTrashBin (final File trashBin) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(trashBin, "trashBin");
        final File[] folders = trashBin.listFiles();

        if (folders != null && folders.length != 0) {
            final ImmutableSet<File> mFoldersToDelete = ImmutableSet.<File> copyOf(folders);
            mClearTrashBinExecutor.execute(new DeleteTask(mFoldersToDelete));
        }
    }
}
