/*
 * Stores manifests, media fragments and per-stream stat files under a directory tree. Each path
 * comes from the session type, an optional explicit storage path, the content, a runtime id and,
 * for fragments, a stream index, chunk folder and bitrate. initialize must run first: its
 * background task builds the per-type root map, applies the in-memory drive setting, purges
 * leftover streaming content and opens a latch that the lock helpers and deleteAllContent wait on.
 * Operations lock the content path, and fragment operations also lock the chunk folder, always in
 * that order. Loaded fragment buffers may be kept in a shared map until released.
 */
package com.amazon.avod.content.smoothstream.storage;

import android.content.Context;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.FileBackedContentStoreConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fileio.DiskFullIOException;
import com.amazon.avod.fileio.DiskIOException;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.resources.SurgingBufferPool;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.media.framework.storage.FileLockManager;
import com.amazon.avod.media.framework.storage.InMemoryMountedFolder;
import com.amazon.avod.pmet.ContentStoreType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A content store used to store Smooth Streaming content onto disk or into RAM.
 */
public class FileBackedContentStore implements MediaComponentContentStore {

    /**
     * Matches a run of digits directly before a trailing ".atv" at the very end of a path; the
     * format call inserts an escaped dot, so the compiled pattern is (\d+)\.atv$.
     * getBestQualityAvailable takes group 1 as the bitrate, so ".../1/42/1500000.atv" yields
     * 1500000, while names such as "stats.atv" or "manif.atv" do not match.
     */
    public static final Pattern BITRATE_REGEX = Pattern
            .compile(String.format(Locale.US, "(\\d+)\\%s$", ".atv"));

    /**
     * Hands out the per-path locks that coordinate readers, writers and deleters of the same
     * content folder or chunk folder.
     */
    public final FileLockManager mLockManager;
    /**
     * Runs the one-time initialization task that initialize submits.
     */
    public final ExecutorService mExecutor;
    /**
     * Performs every file read, write, size query, listing and deletion; this class only builds
     * the path strings passed to it and maps its exceptions.
     */
    public final DiskStorage mDiskStorage;
    /**
     * Opened by the initialization task only after mPathMap is assigned; waitForInitialization
     * blocks on it, so the lock helpers and deleteAllContent stall until initialize has finished.
     */
    public final CountDownLatch mInitializationLatch;
    /**
     * Supplies the base directories that getContentStorePath resolves for each session type.
     */
    public final FileSystem mFileSystem;
    /**
     * Read live for the in-memory drive settings and for whether fragment buffers are tracked in
     * mFragmentBufferMap.
     */
    public final SmoothStreamingPlaybackConfig mPlaybackConfig;
    /**
     * Read once at construction; when true, manifest lookups try the compressed manifest location
     * before the plain one.
     */
    public final boolean mShouldStoreCompressedManifest;
    /**
     * Read once at construction; when true, releasing DOWNLOAD or PROGRESSIVE_PLAYBACK content
     * deletes the title folder rather than only the folder of this audio track and runtime id.
     */
    public final boolean mShouldDownloadDeleteEntireFolder;
    /**
     * Lends growable buffers to fragment validators in validateAndStoreFragment, which returns
     * each one in its finally block.
     */
    public final SurgingBufferPool mSurgingBufferPool;

    /* Holds strong references to loaded fragment buffers, keyed by fragment directory path. */
    public final HashMap<String, ByteBuffer> mFragmentBufferMap;

    /**
     * Wraps the folder that updateTmpfsMount mounts in memory or unmounts; finalize also unmounts
     * it.
     */
    public final InMemoryMountedFolder mMountedFolder;

    /** The in-memory drive enabled config value that was last applied */
    public boolean mStoredIsInMemoryDriveEnabled = false;

    /**
     * Maps each non-download content session type to its root storage path.
     * This map is built during initialization.
     */
    public ImmutableMap<ContentSessionType, String> mPathMap;

    /**
     * Creates a new {@link FileBackedContentStore}.
     *
     * @param androidContext The Android application context.
     * @param fileSystem The FileSystem abstraction to use for retrieving file paths.
     * @param executorService executorService used to asynchronously perform content initialization.
     */
    public FileBackedContentStore(
            @Nonnull final Context androidContext,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final ExecutorService executorService) {
        // The compressed-manifest and delete-folder flags are sampled here once, so later config
        // changes do not affect this instance, unlike the in-memory drive flag which
        // updateTmpfsMount re-reads on each call.
        final FileBackedContentStoreConfig contentStoreConfig = FileBackedContentStoreConfig.INSTANCE;
        final boolean shouldStoreCompressedManifest = contentStoreConfig.mShouldStoreCompressedManifest.getValue().booleanValue();
        final boolean shouldDownloadDeleteEntireFolder = contentStoreConfig.mShouldDownloadDeleteEntireFolder.getValue().booleanValue();
        final InMemoryMountedFolder mountedFolder = new InMemoryMountedFolder(androidContext);

        mLockManager = Preconditions.checkNotNull(new FileLockManager(), "lockManager");
        mExecutor = Preconditions.checkNotNull(executorService, "executorService");
        mDiskStorage = Preconditions.checkNotNull(new DiskStorage(), "diskStorage");
        // The count starts at one, so waiters block until the single countDown in the
        // initialization task.
        mInitializationLatch = Preconditions.checkNotNull(new CountDownLatch(1), "initializationLatch");
        mFileSystem = Preconditions.checkNotNull(fileSystem, "fileSystem");
        mPlaybackConfig = Preconditions.checkNotNull(SmoothStreamingPlaybackConfig.INSTANCE, "playbackConfig");
        mShouldStoreCompressedManifest = shouldStoreCompressedManifest;
        mShouldDownloadDeleteEntireFolder = shouldDownloadDeleteEntireFolder;
        mMountedFolder = Preconditions.checkNotNull(mountedFolder, "mountedFolder");

        mSurgingBufferPool = new SurgingBufferPool(2);
        mFragmentBufferMap = Preconditions.checkNotNull(new HashMap<String, ByteBuffer>(), "fragmentBufferMap");
    }

    @Override
    public void initialize() {
        // The work runs on the executor, so initialize returns immediately; callers that need
        // paths or locks block in waitForInitialization until the task completes.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final ImmutableMap.Builder<ContentSessionType, String> mapBuilder = ImmutableMap.builder();
                // Each non-download session type gets a root from getContentStorePath, the base
                // directory plus its data partition; download types are left out because
                // appendContentPath requires an explicit storage path for them.
                for (final ContentSessionType contentSessionType : ContentSessionType.values()) {
                    // Skip download types as they need explicit directories
                    if (!contentSessionType.mIsDownload) {
                        mapBuilder.put(contentSessionType, getContentStorePath(contentSessionType, mFileSystem));
                    }
                }

                // Applies the in-memory drive setting before the map is published and before the
                // cleanup below, so if the drive is enabled the streaming folder is mounted before
                // leftover content in it is deleted.
                updateTmpfsMount();
                // Assigned before the latch opens; readers reach it only after
                // waitForInitialization, and the latch's countDown-before-await ordering makes the
                // built map visible to them.
                mPathMap = mapBuilder.build();

                // Clear any streaming content left over from earlier sessions.
                internalDeleteAllContent(ContentSessionType.STREAMING, null);

                // Release callers that were blocked until initialization completed.
                mInitializationLatch.countDown();
            }
        });
    }

    @Override
    public void begin(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType contentType,
                      @Nonnull final ContentManagementEventBus eventBus, @Nonnull final ContentSessionContext sessionContext) {
        // Re-applies the in-memory drive setting at each session start, so a config change since
        // the last session mounts or unmounts the folder; nothing else about the session is
        // recorded here.
        updateTmpfsMount();
    }

    @Override
    public void end(@Nonnull final ContentSessionType contentType,
                    @Nonnull final PlayableContent content, @Nonnull final String runtimeId) {
        // No-op
    }

    @Override
    public boolean isManifestAvailable(@Nonnull final ContentSessionType contentType,
                                       @Nullable final File storagePath,
                                       @Nonnull final PlayableContent content,
                                       @Nonnull final String runtimeId) {
        // The read lock is taken on the same content path that storeManifest and releaseContent
        // lock for writing, and is released in finally whatever the storage calls do.
        final Lock lock = acquireReadLock(contentType, storagePath, content, runtimeId);
        try {
            // With compression enabled, a compressed copy alone is enough; otherwise, or when it
            // is missing, the answer depends only on the plain manifest path.
            if (mShouldStoreCompressedManifest && mDiskStorage.contains(buildManifestPath(contentType, storagePath, content, runtimeId, true))) {
                return true;
            }

            return mDiskStorage.contains(buildManifestPath(contentType, storagePath, content, runtimeId, false));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public ByteBuffer loadManifest(@Nonnull final ContentSessionType contentType,
                                   @Nullable final File storagePath,
                                   @Nonnull final PlayableContent content,
                                   @Nonnull final String runtimeId) throws ContentException {
        final Lock lock = acquireReadLock(contentType, storagePath, content, runtimeId);
        try {
            // Prefers the compressed manifest when the feature is on and the file exists, and
            // falls back to the plain manifest; the last argument to getByteArray tells the
            // storage layer which kind it is reading.
            if (mShouldStoreCompressedManifest) {
                final String compressedStoragePath = buildManifestPath(contentType, storagePath, content, runtimeId, true);
                if (mDiskStorage.contains(compressedStoragePath)) {
                    return ByteBuffer.wrap(mDiskStorage.getByteArray(compressedStoragePath, true));
                }
            }

            // Any DiskIOException from either read becomes a DISK_ERROR ContentException, and the
            // lock is released in every case.
            return ByteBuffer.wrap(mDiskStorage.getByteArray(
                    buildManifestPath(contentType, storagePath, content, runtimeId, false), false));
        } catch (final DiskIOException e) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, e.getMessage(), e, null);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void storeManifest(@Nonnull final ContentSessionType contentType,
                              @Nullable final File storagePath,
                              @Nonnull final PlayableContent content,
                              @Nonnull final String runtimeId,
                              @Nonnull final InputStream inputStream,
                              final int contentLength,
                              final boolean isCompressed) throws ContentException {
        // Manifests are written under the content write lock, which also waits for initialization
        // first and is held until the finally block.
        final Lock lock = acquireWriteLock(contentType, storagePath, content, runtimeId);
        try {
            // isCompressed only chooses the target path: true adds a "compressed" folder, so a
            // plain and a compressed manifest can exist side by side.
            mDiskStorage.putInputStream(buildManifestPath(contentType, storagePath, content, runtimeId, isCompressed),
                    inputStream, contentLength);
        } catch (final DiskFullIOException diskEx) {
            // A full disk is reported as DISK_FULL apart from other disk failures, and any
            // remaining IOException is mapped to NETWORK_ERROR, so callers can react to each case
            // differently.
            throw new ContentException(ContentException.ContentError.DISK_FULL, diskEx.getMessage(), diskEx, null);
        } catch (final DiskIOException diskEx) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, diskEx.getMessage(), diskEx, null);
        } catch (final IOException ioEx) {
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, ioEx.getMessage(), ioEx, null);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean supportsCompressedManifests(@Nonnull final ContentSessionType contentType) {
        // Returns the construction-time flag, the same for every session type.
        return mShouldStoreCompressedManifest;
    }

    @Override
    public boolean isFragmentAvailable(@Nonnull final ContentSessionContext sessionContext, @Nonnull final SmoothStreamingURI fragmentURI) {
        // Unpacks the session context; the encode id of its audio/video URLs serves as the runtime
        // id segment of every path.
        return isFragmentAvailable(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, fragmentURI);
    }

    @Override
    public boolean isFragmentAvailable(@Nonnull final ContentSessionType contentType,
                                       @Nullable final File storagePath,
                                       @Nonnull final PlayableContent content,
                                       @Nonnull final String runtimeId,
                                       @Nonnull final SmoothStreamingURI fragmentURI) {
        // Content lock first, then the chunk folder lock; the finally block releases them in
        // reverse order.
        final Lock lock = acquireReadLock(contentType, storagePath, content, runtimeId);
        final Lock fragmentLock = acquireFragmentReadLock(contentType, storagePath, content, runtimeId, fragmentURI);
        try {
            // Checks only the exact file for the URI's quality, such as ".../1/42/1500000.atv"; a
            // URI without a quality checks the "0.atv" name that buildFragmentPath falls back to.
            return mDiskStorage.contains(buildFragmentPath(contentType, storagePath, content, runtimeId, fragmentURI));
        } finally {
            fragmentLock.unlock();
            lock.unlock();
        }
    }

    @Override
    public void deleteAllContent(final ContentSessionType contentType, final File storagePath) {
        // The public entry waits because the null-storagePath branch reads mPathMap; the
        // initialization task calls internalDeleteAllContent directly, since waiting on its own
        // latch there would never return.
        waitForInitialization();
        internalDeleteAllContent(contentType, storagePath);
    }

    /**
     * Deletes every entry directly under the root, which is the explicit storagePath when given
     * and otherwise the session type's root from mPathMap; each child is deleted under a write
     * lock keyed by that child's name.
     */
    public final void internalDeleteAllContent(final ContentSessionType contentType, final File storagePath) {
        final String rootPath;
        if (storagePath != null) {
            rootPath = storagePath.getAbsolutePath();
        } else {
            // Downloads require an explicit file-path per title, so we can't "delete all" of them
            Preconditions.checkState(!contentType.mIsDownload,
                    "Downloads require an explicit file path per title: %s", contentType);
            // Download types have no entry in mPathMap, so the guard above turns what would be a
            // null lookup into an IllegalStateException naming the type.
            rootPath = mPathMap.get(contentType);
        }
        for (final File child : mDiskStorage.getChildrenOf(rootPath)) {
            final String uniqueIdentifier = child.getName();
            // Entries whose name is null or empty are skipped rather than locked and deleted.
            if (Strings.isNullOrEmpty(uniqueIdentifier)) {
                continue;
            }
            // Under the session-type root, a child's name is the unique identifier segment that
            // appendContentPath adds after the root.
            final Lock lock = mLockManager.getWriteLock(uniqueIdentifier);
            lock.lock();
            DiskUtils.deleteFile(child);
            lock.unlock();
        }
    }

    @Override
    public boolean isAnyFragmentAvailable(@Nonnull final ContentSessionContext sessionContext, @Nonnull final SmoothStreamingURI fragmentURI) {
        return isAnyFragmentAvailable(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId,
                fragmentURI);
    }

    @Override
    public boolean isAnyFragmentAvailable(@Nonnull final ContentSessionType contentType,
                                          @Nullable final File storagePath,
                                          @Nonnull final PlayableContent content,
                                          @Nonnull final String runtimeId,
                                          @Nonnull final SmoothStreamingURI fragmentUriWithoutQuality) {
        // The URI carries no quality, so the chunk folder as a whole is examined rather than a
        // single bitrate file.
        final Lock lock = acquireReadLock(contentType, storagePath, content, runtimeId);
        final Lock fragmentLock = acquireFragmentReadLock(contentType, storagePath, content, runtimeId, fragmentUriWithoutQuality);
        try {
            final String fragmentFolderPath = buildFragmentDirectoryPath(contentType, storagePath, content, runtimeId, fragmentUriWithoutQuality);
            // True as soon as the chunk folder lists any entry, whatever its name; an empty
            // listing gives false.
            return !mDiskStorage.getChildrenOf(fragmentFolderPath).isEmpty();
        } finally {
            fragmentLock.unlock();
            lock.unlock();
        }
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(@Nonnull final ContentSessionContext sessionContext,
                                                      @Nonnull final SmoothStreamingURI fragmentUriWithoutQuality)
            throws ContentException {
        return getBestQualityAvailable(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId,
                fragmentUriWithoutQuality);
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(@Nonnull final ContentSessionType contentType,
                                                      @Nullable final File storagePath,
                                                      @Nonnull final PlayableContent content,
                                                      @Nonnull final String runtimeId,
                                                      @Nonnull final SmoothStreamingURI fragmentUriWithoutQuality)
            throws ContentException {
        // Both locks are held across the listing and the choice of quality level and are released
        // in reverse order in finally.
        final Lock lock = acquireReadLock(contentType, storagePath, content, runtimeId);
        final Lock fragmentLock = acquireFragmentReadLock(contentType, storagePath, content, runtimeId, fragmentUriWithoutQuality);
        try {
            // Lists every file stored for this chunk, one per stored bitrate.
            final Iterable<File> files = mDiskStorage.getChildrenOf(
                    buildFragmentDirectoryPath(contentType, storagePath, content, runtimeId, fragmentUriWithoutQuality));

            // Integer.MIN_VALUE marks that no bitrate has been parsed yet, since every value taken
            // from the digit pattern is non-negative.
            int bestBitrateSoFar = Integer.MIN_VALUE;
            for (final File file : files) {
                final String fullPath = file.getAbsolutePath();
                final Matcher matcher = BITRATE_REGEX.matcher(fullPath);

                // A name that does not end in digits plus ".atv" is logged and ignored instead of
                // failing the lookup.
                if (!matcher.find()) {
                    DLog.warnf("A file was returned that was not a fragment.");
                } else {
                    final int currentBitrate = Integer.parseInt(matcher.group(1));
                    // Example: files 800000.atv and 1500000.atv leave bestBitrateSoFar at 1500000
                    // whatever the listing order.
                    bestBitrateSoFar = Math.max(currentBitrate, bestBitrateSoFar);
                }
            }

            // Reached when the folder is empty or holds no matching names; the ContentException
            // propagates while finally still releases both locks.
            if (bestBitrateSoFar == Integer.MIN_VALUE) {
                throw new ContentException("No available bitrates.");
            }

            // The highest stored bitrate and the chunk index are handed to the stream's
            // getQualityLevelLessThanEqual, and the URI is rebuilt for the level it returns.
            final QualityLevel closestQl = fragmentUriWithoutQuality.mStream.getQualityLevelLessThanEqual(
                    fragmentUriWithoutQuality.getChunkIndex(), bestBitrateSoFar);

            return fragmentUriWithoutQuality.getSmoothStreamingUriForQuality(closestQl);
        } finally {
            fragmentLock.unlock();
            lock.unlock();
        }
    }

    @Override
    public void storeFragment(@Nonnull final ContentSessionContext sessionContext,
                              @Nonnull final SmoothStreamingURI fragmentURI,
                              @Nonnull final InputStream inputStream, final int contentLength,
                              @Nonnull final String manifestUrl) throws ContentException {
        storeFragment(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId,
                fragmentURI, inputStream, contentLength, manifestUrl);
    }

    @Override
    public void storeFragment(@Nonnull final ContentSessionType contentType,
                              @Nullable final File storagePath,
                              @Nonnull final PlayableContent content,
                              @Nonnull final String runtimeId,
                              @Nonnull final SmoothStreamingURI fragmentURI,
                              @Nonnull final InputStream inputStream,
                              final int contentLength,
                              @Nonnull final String manifestUrl) throws ContentException {
        // A content read lock lets fragments of the same content be written concurrently, while
        // the chunk folder lock below orders writers within one chunk.
        final Lock lock = acquireReadLock(contentType, storagePath, content, runtimeId);
        waitForInitialization();
        // Write lock keyed by the same chunk folder path that the fragment read helpers lock, held
        // until finally.
        final Lock fragmentLock = mLockManager.getWriteLock(buildFragmentDirectoryPath(contentType, storagePath, content, runtimeId, fragmentURI));
        fragmentLock.lock();
        try {
            // Writes the file for the URI's quality; contentLength is passed through to storage
            // unchanged.
            mDiskStorage.putInputStream(buildFragmentPath(contentType, storagePath, content, runtimeId, fragmentURI),
                    inputStream, contentLength);
        } catch (final DiskFullIOException diskEx) {
            throw new ContentException(ContentException.ContentError.DISK_FULL, diskEx.getMessage(), diskEx, null);
        } catch (final DiskIOException diskEx) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, diskEx.getMessage(), diskEx, null);
        } catch (final IOException ioEx) {
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, ioEx.getMessage(), ioEx, null);
        } finally {
            fragmentLock.unlock();
            lock.unlock();
        }
    }

    @Override
    public void validateAndStoreFragment(@Nonnull final ContentSessionContext sessionContext,
                                         @Nonnull final SmoothStreamingURI fragmentUri,
                                         @Nonnull final InputStream inputStream, final int contentLength,
                                         @Nonnull final FragmentValidator fragmentValidator,
                                         @Nonnull final String manifestUrl) throws ContentException {
        validateAndStoreFragment(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId,
                fragmentUri, inputStream, contentLength, fragmentValidator, manifestUrl);
    }

    @Override
    public void validateAndStoreFragment(@Nonnull final ContentSessionType contentType,
                                         @Nullable final File storagePath,
                                         @Nonnull final PlayableContent content,
                                         @Nonnull final String runtimeId,
                                         @Nonnull final SmoothStreamingURI fragmentUri,
                                         @Nonnull final InputStream inputStream,
                                         final int contentLength,
                                         @Nonnull final FragmentValidator fragmentValidator,
                                         @Nonnull final String manifestUrl) throws ContentException {
        // Borrows a pool buffer for the validator; finally hands it back even if validation or
        // storing throws.
        final GrowableBuffer buffer = mSurgingBufferPool.requestResource();
        InputStream fragmentCopyStream = null;
        try {
            // The validator returns the stream that is actually stored; the absolute fragment URL,
            // resolved against the manifest URL, is passed as null when it is malformed.
            fragmentCopyStream = fragmentValidator.openValidatedStream(inputStream, contentLength, fragmentUri.isAudio(), buffer,
                    URLUtils.nullWhenMalformed(fragmentUri.getAbsoluteUrl(manifestUrl)));
            // Delegates to storeFragment, so locking and error mapping match unvalidated
            // fragments.
            storeFragment(contentType, storagePath, content, runtimeId, fragmentUri, fragmentCopyStream, contentLength, manifestUrl);
        } finally {
            mSurgingBufferPool.releaseResource(buffer);
            // closeQuietly accepts null, which covers openValidatedStream throwing before the
            // stream was assigned.
            Closeables.closeQuietly(fragmentCopyStream);
        }
    }

    @Override
    public void deleteErroredFragment(@Nonnull final ContentSessionContext sessionContext, @Nonnull final SmoothStreamingURI fragmentURI) {
        // An errored fragment is removed at every bitrate, not only the one that failed.
        deleteFragmentAtAllQualities(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, fragmentURI);
    }

    @Override
    public void deleteFragmentAtAllQualities(@Nonnull final ContentSessionType contentType,
                                             @Nullable final File storagePath,
                                             @Nonnull final PlayableContent content,
                                             @Nonnull final String runtimeId,
                                             @Nonnull final SmoothStreamingURI fragmentURI) {
        final Lock lock = acquireReadLock(contentType, storagePath, content, runtimeId);
        waitForInitialization();
        // The whole chunk folder, and so every bitrate file in it, is deleted while that folder's
        // write lock is held.
        final Lock fragmentLock = mLockManager.getWriteLock(buildFragmentDirectoryPath(contentType, storagePath, content, runtimeId, fragmentURI));
        fragmentLock.lock();
        try {
            mDiskStorage.delete(buildFragmentDirectoryPath(contentType, storagePath, content, runtimeId, fragmentURI), Optional.<DiskUtils.DeletionProgressListener>absent());
        } catch (final DiskIOException dee) {
            // Failed deletions are logged and swallowed, so callers never see an exception here.
            DLog.warnf("Deletion of fragment %s for content %s failed with exception %s (this is unexpected but non-fatal)",
                    fragmentURI, content, dee);
        } finally {
            fragmentLock.unlock();
            lock.unlock();
        }
    }

    @Override
    public void deleteFragmentAtQuality(@Nonnull final ContentSessionType contentType,
                                        @Nullable final File storagePath,
                                        @Nonnull final PlayableContent content,
                                        @Nonnull final String runtimeId,
                                        @Nonnull final Integer quality,
                                        @Nonnull final SmoothStreamingURI fragmentUriWithoutQuality) {
    }

    @Override
    public void releaseFragment(@Nonnull final ContentSessionContext sessionContext, @Nonnull final SmoothStreamingURI fragmentURI) {
        // Deletes the files first and then drops any retained buffer, so both the stored data and
        // the buffer reference for the chunk are released.
        deleteFragmentAtAllQualities(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, fragmentURI);

        releaseFragmentReferences(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, fragmentURI);
    }

    @Override
    public void releaseFragmentReferences(@Nonnull final ContentSessionType contentType, @Nullable final File storagePath,
                                          @Nonnull final PlayableContent content, @Nonnull final String runtimeId,
                                          @Nonnull final SmoothStreamingURI fragmentURI) {
        // The map is touched only when the playback config enables it; with the flag off,
        // loadFragment never adds entries either.
        if (mPlaybackConfig.getIsFilebackedContentStoreMapNeeded()) {
            synchronized (mFragmentBufferMap) {
                // Removes by chunk folder path, the same key loadFragment uses, so one removal
                // covers whichever bitrate was loaded.
                mFragmentBufferMap.remove(buildFragmentDirectoryPath(contentType, storagePath, content, runtimeId, fragmentURI));
            }
        }
    }

    @Override
    public void deleteErroredContent(@Nonnull final ContentSessionType contentType, @Nullable final File storagePath,
                                     @Nonnull final PlayableContent content, @Nonnull final String runtimeId) {
        // Errored content is released exactly like any other content.
        releaseContent(contentType, storagePath, content, runtimeId);
    }

    @Override
    public void releaseContent(@Nonnull final ContentSessionType contentType, @Nullable final File storagePath,
                               @Nonnull final PlayableContent content, @Nonnull final String runtimeId) {
        // With no listener supplied, deletion progress is not reported to anyone.
        releaseContent(contentType, storagePath, content, runtimeId, Optional.<DiskUtils.DeletionProgressListener>absent());
    }

    @Override
    public void releaseContent(@Nonnull final ContentSessionType contentType, @Nullable final File storagePath,
                               @Nonnull final PlayableContent content, @Nonnull final String runtimeId,
                               @Nonnull final Optional<DiskUtils.DeletionProgressListener> deletionProgressListener) {

        // Whole-folder deletion applies only when the flag is set and the type is DOWNLOAD or
        // PROGRESSIVE_PLAYBACK; every other case deletes only this content's audio-track and
        // runtime-id folder.
        final boolean shouldDeleteEntireFolder = mShouldDownloadDeleteEntireFolder &&
                (contentType == ContentSessionType.DOWNLOAD || contentType == ContentSessionType.PROGRESSIVE_PLAYBACK);

        final PlayableContent contentUnit;
        final String id;
        if (shouldDeleteEntireFolder) {
            // Build a temp configuration to only delete content regardless of audio/video pair.
            Preconditions.checkNotNull(content, "content");

            // The copy keeps the title id and the trailer and recap flags but drops the audio
            // track, so appendContentPath leaves out the audio-track segment.
            contentUnit = new PlayableContent(content.mTitleId, content.mIsTrailer,
                    content.mIsRapidRecap, Optional.<String>absent());
            // A null id also leaves out the runtime-id segment, so the resulting path, and the
            // delete, sits above every audio-track and runtime-id folder of the title.
            id = null;
        } else {
            contentUnit = content;
            id = runtimeId;
        }
        // The write lock is keyed by that same path, whether full or shortened.
        final Lock lock = acquireWriteLock(contentType, storagePath, contentUnit, id);

        try {
            mDiskStorage.delete(buildContentPath(contentType, storagePath, contentUnit, id), deletionProgressListener);
        } catch (final DiskIOException dee) {
            DLog.warnf("Deletion of content %s failed with exception %s (this is unexpected but non-fatal)",
                    contentUnit, dee);
        } finally {
            // This runs in finally, so the map is cleared even when deletion failed; for streaming
            // sessions every entry is removed, not only this content's.
            if (mPlaybackConfig.getIsFilebackedContentStoreMapNeeded() && ContentSessionType.isStreamingSession(contentType)) {
                synchronized (mFragmentBufferMap) {
                    mFragmentBufferMap.clear();
                }
            }
            lock.unlock();
        }
    }

    @Override
    public ByteBuffer loadFragment(@Nonnull final ContentSessionContext sessionContext,
                                   @Nonnull final SmoothStreamingURI fragmentURI)
            throws ContentException {
        return loadFragment(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, fragmentURI);
    }

    @Override
    public ByteBuffer loadFragment(@Nonnull final ContentSessionType contentType,
                                   @Nullable final File storagePath,
                                   @Nonnull final PlayableContent content,
                                   @Nonnull final String runtimeId,
                                   @Nonnull final SmoothStreamingURI fragmentURI) throws ContentException {
        final Lock lock = acquireReadLock(contentType, storagePath, content, runtimeId);
        final Lock fragmentLock = acquireFragmentReadLock(contentType, storagePath, content, runtimeId, fragmentURI);
        try {
            // getFragmentSize reports 0 when storage cannot size the file, and a zero-capacity
            // buffer is then allocated.
            final int fragmentSize = getFragmentSize(contentType, storagePath, content, runtimeId, fragmentURI);
            // A direct buffer sized exactly to the file, which the copy below must fill
            // completely.
            final ByteBuffer buffer =
                ByteBuffer.allocateDirect(fragmentSize);
            final int bytesCopied = mDiskStorage.loadToBuffer(
                    buildFragmentPath(contentType, storagePath, content, runtimeId, fragmentURI), buffer);

            // A short copy, such as 4096 bytes read into a 10000-byte buffer, is reported as
            // DISK_ERROR instead of returning a partly filled buffer.
            if (bytesCopied != fragmentSize) {
                throw new ContentException(ContentException.ContentError.DISK_ERROR, String.format(
                        Locale.US, "Could not copy entire fragment to buffer, fragment size: %d, bytes copied to buffer: %d",
                        fragmentSize, bytesCopied), null, null);
            }

            // Only CONTENT_CACHE loads are retained, and only when the config enables the map; a
            // later load of the same chunk replaces the earlier buffer under the same key.
            if (mPlaybackConfig.getIsFilebackedContentStoreMapNeeded() && contentType == ContentSessionType.CONTENT_CACHE) {
                synchronized (mFragmentBufferMap) {
                    mFragmentBufferMap.put(buildFragmentDirectoryPath(contentType, storagePath, content, runtimeId, fragmentURI), buffer);
                }
            }

            return buffer;
        } catch (final DiskIOException diskEx) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, diskEx.getMessage(), diskEx, null);
        } finally {
            fragmentLock.unlock();
            lock.unlock();
        }
    }

    @Override
    public void releaseBuffer(@Nonnull final ContentSessionType contentType, @Nonnull final ByteBuffer buffer) {
        //No-op, as there is no special buffer deleting required here
    }

    /**
     * Returns the stored size in bytes of the fragment file for the URI's quality, taking its own
     * content and chunk locks, or 0 on any DiskIOException.
     */
    public int getFragmentSize(@Nonnull final ContentSessionType contentType, @Nullable final File storagePath,
                               @Nonnull final PlayableContent content, @Nonnull final String runtimeId,
                               @Nonnull final SmoothStreamingURI fragmentURI) {
        final Lock lock = acquireReadLock(contentType, storagePath, content, runtimeId);
        final Lock fragmentLock = acquireFragmentReadLock(contentType, storagePath, content, runtimeId, fragmentURI);
        try {
            return mDiskStorage.getSizeOf(buildFragmentPath(contentType, storagePath, content, runtimeId, fragmentURI));
        } catch (final DiskIOException diskEx) {
            // Zero stands in for an unknown size here; no exception reaches the caller.
            return 0;
        } finally {
            fragmentLock.unlock();
            lock.unlock();
        }
    }

    @Override
    public void storeStatFile(@Nonnull final ContentSessionContext sessionContext, @Nonnull final StreamIndex streamIndex,
                              @Nonnull final InputStream inputStream, final int contentLength) throws ContentException {
        storeStatFile(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId,
                streamIndex, inputStream, contentLength);
    }

    @Override
    public void storeStatFile(@Nonnull final ContentSessionType contentType,
                              @Nullable final File storagePath,
                              @Nonnull final PlayableContent content,
                              @Nonnull final String runtimeId,
                              @Nonnull final StreamIndex streamIndex,
                              @Nonnull final InputStream inputStream,
                              final int contentLength) throws ContentException {
        // Stat files are written under the content write lock, unlike fragments, which use a
        // content read lock plus a chunk lock.
        final Lock lock = acquireWriteLock(contentType, storagePath, content, runtimeId);
        try {
            // One stat file per stream, at the content path plus the stream index plus
            // "stats.atv".
            mDiskStorage.putInputStream(buildStatsFilePath(contentType, storagePath, content, runtimeId, streamIndex), inputStream, contentLength);
        } catch (final DiskFullIOException diskEx) {
            throw new ContentException(ContentException.ContentError.DISK_FULL, diskEx.getMessage(), diskEx, null);
        } catch (final DiskIOException diskEx) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, diskEx.getMessage(), diskEx, null);
        } catch (final IOException ioEx) {
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, ioEx.getMessage(), ioEx, null);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isStatFileAvailable(@Nonnull final ContentSessionContext sessionContext, @Nonnull final StreamIndex streamIndex) {
        return isStatFileAvailable(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, streamIndex);
    }

    @Override
    public boolean isStatFileAvailable(@Nonnull final ContentSessionType contentType,
                                       @Nullable final File storagePath,
                                       @Nonnull final PlayableContent content,
                                       @Nonnull final String runtimeId,
                                       @Nonnull final StreamIndex streamIndex) {
        final Lock lock = acquireReadLock(contentType, storagePath, content, runtimeId);
        try {
            // Checks existence only; the read lock is released in finally even if storage throws.
            return mDiskStorage.contains(buildStatsFilePath(contentType, storagePath, content, runtimeId, streamIndex));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public ByteBuffer loadStatFile(@Nonnull final ContentSessionContext sessionContext, @Nonnull final StreamIndex streamIndex)
            throws ContentException {
        return loadStatFile(
                sessionContext.mSessionType,
                sessionContext.mStoragePath,
                sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, streamIndex);
    }

    @Override
    public ByteBuffer loadStatFile(@Nonnull final ContentSessionType contentType,
                                   @Nullable final File storagePath,
                                   @Nonnull final PlayableContent content,
                                   @Nonnull final String runtimeId,
                                   @Nonnull final StreamIndex streamIndex) throws ContentException {
        final Lock lock = acquireReadLock(contentType, storagePath, content, runtimeId);
        try {
            // Reads the whole file as uncompressed into an array and wraps it; disk failures
            // become DISK_ERROR.
            return ByteBuffer.wrap(mDiskStorage.getByteArray(
                    buildStatsFilePath(contentType, storagePath, content, runtimeId, streamIndex), false));
        } catch (final DiskIOException diskEx) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, diskEx.getMessage(), diskEx, null);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public ContentStoreType getContentStoreType(@Nonnull final ContentSessionType contentType) {
        // Every session type reports the file store type.
        return ContentStoreType.FILESTORE;
    }

    /**
     * Content path alone, with no stream, chunk or file name; it keys the content-level locks and
     * is the folder that releaseContent deletes.
     */
    public final String buildContentPath(@Nonnull final ContentSessionType contentType,
                                    @Nullable final File storagePath,
                                    @Nonnull final PlayableContent content,
                                    @Nullable final String runtimeId)
    {
        final StringBuilder pathBuilder = new StringBuilder();
        appendContentPath(contentType, storagePath, content, runtimeId, pathBuilder);
        return pathBuilder.toString();
    }

    public final String buildManifestPath(@Nonnull final ContentSessionType contentType,
                                     @Nullable final File storagePath,
                                     @Nonnull final PlayableContent content,
                                     @Nullable final String runtimeId, 
                                     final boolean isCompressed) {
        // Example: with root R, unique id U, no audio track and runtime id E, a compressed
        // manifest resolves to R/U/E/compressed/manif.atv and a plain one to R/U/E/manif.atv.
        final StringBuilder pathBuilder = new StringBuilder();
        appendContentPath(contentType, storagePath, content, runtimeId, pathBuilder);

        if (isCompressed) {
            pathBuilder.append(File.separator).append("compressed");
        }

        pathBuilder.append(File.separator).append("manif.atv");
        return pathBuilder.toString();
    }

    /**
     * Layout is the content path, then the stream index, the chunk folder and finally a file named
     * by bitrate.
     */
    public final String buildFragmentPath(@Nonnull final ContentSessionType contentType,
                                     @Nullable final File storagePath,
                                     @Nonnull final PlayableContent content,
                                     @Nonnull final String runtimeId,
                                     @Nonnull final SmoothStreamingURI fragmentURI)
    {
        final StringBuilder pathBuilder = new StringBuilder();
        appendContentPath(contentType, storagePath, content, runtimeId, pathBuilder);
        appendStreamPath(fragmentURI.mStream, pathBuilder);
        appendChunkPath(fragmentURI, pathBuilder);
        final QualityLevel quality = fragmentURI.mQuality;
        int qualityLevel;
        if (quality != null) {
            qualityLevel = quality.getBitrate();
        } else {
            // A URI with no quality maps to bitrate 0, giving the file name "0.atv".
            qualityLevel = 0;
        }
        // Example: stream index 1, chunk 42 and bitrate 1500000 give "<content
        // path>/1/42/1500000.atv".
        pathBuilder.append(File.separator).append(qualityLevel).append(".atv");
        return pathBuilder.toString();
    }

    /**
     * Same as buildFragmentPath without the bitrate file name; it keys the chunk-level locks and
     * the buffer map, and its listing holds all bitrates of a chunk.
     */
    public final String buildFragmentDirectoryPath(@Nonnull final ContentSessionType contentType,
                                              @Nullable final File storagePath,
                                              @Nonnull final PlayableContent content,
                                              @Nonnull final String runtimeId,
                                              @Nonnull final SmoothStreamingURI fragmentURI)
    {
        final StringBuilder pathBuilder = new StringBuilder();
        appendContentPath(contentType, storagePath, content, runtimeId, pathBuilder);
        appendStreamPath(fragmentURI.mStream, pathBuilder);
        appendChunkPath(fragmentURI, pathBuilder);
        return pathBuilder.toString();
    }

    /**
     * Stat files sit next to a stream's chunk folders, such as "<content path>/1/stats.atv" for
     * stream index 1.
     */
    public final String buildStatsFilePath(@Nonnull final ContentSessionType contentType,
                                      @Nullable final File storagePath,
                                      @Nonnull final PlayableContent content,
                                      @Nullable final String runtimeId,
                                      @Nonnull final StreamIndex streamIndex) {
        final StringBuilder pathBuilder = new StringBuilder();
        appendContentPath(contentType, storagePath, content, runtimeId, pathBuilder);
        appendStreamPath(streamIndex, pathBuilder);
        pathBuilder.append(File.separator).append("stats.atv");
        return pathBuilder.toString();
    }

    /**
     * Example: a chunk index of 42 appends "42"; an index of -1 with a hash code of 12345 appends
     * "-12345", and with a hash code of -7 appends "7".
     */
    public final void appendChunkPath(@Nonnull final SmoothStreamingURI fragmentURI, @Nonnull final StringBuilder path) {
        // A chunk index of -1 has no usable index, so a negated hash code names the folder instead
        path.append(File.separator).append(fragmentURI.getChunkIndex() == -1
                ? fragmentURI.hashCode() * -1
                : fragmentURI.getChunkIndex());
    }

    /**
     * Appends the stream's index as one folder level, such as "/1".
     */
    public final void appendStreamPath(@Nonnull final StreamIndex streamIndex, @Nonnull final StringBuilder path) {
        path.append(File.separator).append(streamIndex.getIndex());
    }

    /**
     * Builds the prefix that every other path extends: an explicit storagePath is used as is,
     * without the unique identifier, otherwise the session type's root is followed by the
     * content's unique identifier; an audio track id and a non-null runtime id each add a further
     * segment.
     */
    public final void appendContentPath(@Nonnull final ContentSessionType contentType,
                                   @Nullable final File storagePath,
                                   @Nonnull final PlayableContent content,
                                   @Nullable final String runtimeId,
                                   @Nonnull final StringBuilder path)
    {
        if (storagePath != null) {
            path.append(storagePath.getAbsolutePath());
        } else {
            // If an explicit file path is not supplied for the content, then use the root path of the session type
            Preconditions.checkState(!contentType.mIsDownload,
                    "Downloads require an explicit file path per title: %s", contentType);
            // Reads mPathMap, which stays null until the initialization task assigns it, so
            // callers must get past waitForInitialization first.
            path.append(mPathMap.get(contentType));
            path.append(File.separator).append(content.mUniqueIdentifier);
        }

        final Optional<String> audioTrackId = content.mAudioTrackId;
        if (audioTrackId.isPresent()) {
            path.append(File.separator).append(audioTrackId.get());
        }

        // runtimeId is null when releaseContent deletes a whole folder, and the segment is then
        // left out.
        if (runtimeId != null) {
            path.append(File.separator).append(runtimeId);
        }
    }

    /**
     * Returns the base directory chosen for the type followed by a separator and the type's data
     * partition name.
     */
    public final String getContentStorePath(final ContentSessionType contentType, final FileSystem fileSystem) {
        final String generalRootPath;

        // Branches on the enum ordinal: ordinals 0 and 1 use the app files directory, 3 and 4 the
        // global shared directory, 2 and 5 throw, and any other ordinal logs an error and falls
        // back to the files directory; reordering the enum constants changes this mapping.
        switch (contentType.ordinal()) {
            case 0:
            case 1:
                generalRootPath = fileSystem.getFilesDir().getAbsolutePath();
                break;
            case 2:
            case 5:
                // These types need an explicitly supplied directory
                throw new UnsupportedOperationException(String.format(
                        Locale.US, "Implicit shared file dir not supported for %s, explicit file dir must be specified", contentType));
            case 3:
            case 4:
                generalRootPath = fileSystem.getGlobalSharedFileDir().getAbsolutePath();
                break;
            default:
                DLog.errorf("Unexpected ContentSessionType %s, returning generalRootPath", contentType);
                generalRootPath = fileSystem.getFilesDir().getAbsolutePath();
                break;
        }

        // Example: a base directory "/f" and data partition "p" give "/f/p".
        return generalRootPath + File.separator + contentType.mDataPartition;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // Unmounts the in-memory folder at finalization; any exception is swallowed and
            // super.finalize still runs.
            mMountedFolder.unmount();
        } catch (final Exception e) {
            // ignore
        } finally {
            super.finalize();
        }
    }

    /**
     * If the configurations change mount or unmount in-memory drive.
     */
    public final void updateTmpfsMount() {
        // Re-reads the live config on every call, unlike the flags fixed in the constructor.
        final boolean isInMemoryDriveEnabled = mPlaybackConfig.mIsInMemoryDriveEnabled.getValue().booleanValue();
        // No change since the last applied value means nothing to do; the stored value starts
        // false, so a first call with the drive disabled returns here without unmounting.
        if (mStoredIsInMemoryDriveEnabled == isInMemoryDriveEnabled) {
            return;
        }

        if (isInMemoryDriveEnabled) {
            DLog.logf("Mounting tmpfs folder");
            // Only the STREAMING root is mounted in memory; other session types keep their
            // ordinary directories.
            final String contentStorePath = getContentStorePath(ContentSessionType.STREAMING, mFileSystem);
            final int inMemoryDriveSizeInMb = mPlaybackConfig.getInMemoryDriveSizeInMb();
            // The folder's mount fields are checked and set while holding its sync object.
            synchronized (mMountedFolder.mSyncObject) {
                // Mount the streaming folder as tmpfs through the storage manager, if available and not yet mounted
                final Method mountMethod = InMemoryMountedFolder.MOUNT_TMPFS_METHOD;
                // A mount is attempted only when a storage manager and the reflective mount method
                // are both present and the folder is not already marked mounted.
                if (mMountedFolder.mStorageManager != null && mountMethod != null && !mMountedFolder.mPathIsMounted) {
                    mMountedFolder.mPath = Preconditions.checkNotNull(contentStorePath, "path");
                    // This check sits outside the try, so a non-positive size throws
                    // IllegalArgumentException to the caller instead of being logged.
                    Preconditions.checkArgument(inMemoryDriveSizeInMb > 0, "size_mb");
                    try {
                        // The directory is created before anything is mounted over it.
                        InMemoryMountedFolder.ensurePathExists(contentStorePath);
                        // Invoked reflectively with the path and the size in megabytes; any
                        // failure is logged and not rethrown.
                        mountMethod.invoke(mMountedFolder.mStorageManager, contentStorePath, inMemoryDriveSizeInMb);
                    } catch (final Exception e) {
                        DLog.exceptionf(e);
                    }
                    mMountedFolder.mPathIsMounted = true;
                }
            }
            // Recorded as enabled, so later calls with the same setting return at the early check.
            mStoredIsInMemoryDriveEnabled = true;
        } else {
            DLog.logf("Un-mounting tmpfs folder");
            // Disabling unmounts through the folder object and records the new state so repeated
            // calls do nothing.
            mMountedFolder.unmount();
            mStoredIsInMemoryDriveEnabled = false;
        }
    }

    /**
     * Blocks until initialization, then locks the content path for writing and returns the held
     * lock; each caller here unlocks it in a finally block.
     */
    public final Lock acquireWriteLock(@Nonnull final ContentSessionType contentType,
            @Nullable final File storagePath,
            @Nonnull final PlayableContent content,
            @Nullable final String runtimeId) {
        waitForInitialization();

        final Lock lock = mLockManager.getWriteLock(buildContentPath(contentType, storagePath, content, runtimeId));
        lock.lock();
        return lock;
    }

    /**
     * Like acquireWriteLock but takes the read half of the cached read-write lock for the content
     * path.
     */
    public final Lock acquireReadLock(@Nonnull final ContentSessionType contentType,
                                 @Nullable final File storagePath,
                                 @Nonnull final PlayableContent content,
                                 @Nullable final String runtimeId) {
        waitForInitialization();
        final String contentPath = buildContentPath(contentType, storagePath, content, runtimeId);
        // cleanUp runs the cache's pending maintenance before the lookup, and getUnchecked returns
        // the cached lock for the path, creating it if absent.
        mLockManager.mLockCache.cleanUp();
        final Lock lock = mLockManager.mLockCache.getUnchecked(contentPath).readLock();
        lock.lock();
        return lock;
    }

    public final Lock acquireFragmentReadLock(@Nonnull final ContentSessionType contentType,
                                         @Nullable final File storagePath,
                                         @Nonnull final PlayableContent content,
                                         @Nullable final String runtimeId,
                                         @Nonnull final SmoothStreamingURI fragmentURI) {
        waitForInitialization();
        // Keyed by the chunk folder path, so all bitrates of one chunk share a single lock.
        final String fragmentDirectoryPath = buildFragmentDirectoryPath(contentType, storagePath, content, runtimeId, fragmentURI);
        mLockManager.mLockCache.cleanUp();
        final Lock lock = mLockManager.mLockCache.getUnchecked(fragmentDirectoryPath).readLock();
        lock.lock();
        return lock;
    }

    /**
     * Blocks until the initialization task has counted the latch down; if initialize is never
     * called, every caller waits indefinitely.
     */
    public final void waitForInitialization() {
        try {
            // An interrupt ends the wait and the method returns without the latch having opened.
            mInitializationLatch.await();
        } catch (final InterruptedException ignored) {
            // Restore the interrupt flag so the caller can still observe it.
            DLog.warnf("Interrupted while waiting for FileBackedContentStore initialization (this is unexpected but non-fatal)");
            Thread.currentThread().interrupt();
        }
    }
}
