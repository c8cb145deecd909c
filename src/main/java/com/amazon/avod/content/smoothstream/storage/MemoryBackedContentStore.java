/*
 * Stores manifests, stat files and media fragments for playback sessions in a native heap obtained
 * from a MemoryAllocator, and forwards each operation to the FileBackedContentStore whenever no
 * heap is allocated. begin() counts sessions per content and, when no heap is allocated, sizes the
 * heap, retrying at smaller sizes after out-of-memory, and posts a ContentStoreEvent describing
 * the store chosen; end() uncounts, releases the content's entries and frees the whole heap once
 * no content has sessions. Each stored item is keyed in AllocationInfo by a path of int codes:
 * session type hash, content hash, encode id hash, then stream index, chunk index and bitrate, or
 * one of two fixed codes for manifests and stat files. mSyncObj guards the allocation flag, the
 * session map and the allocation tree, while byte copies run partly outside the lock. To catch
 * stale writes, copies re-check content activity, thread interruption and the heap version.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.DynamicMemoryStoreConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.ContentStoreEvent;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.FragmentValidationMode;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.pmet.ContentStoreType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.Throwables2;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Provider;

/**
 * This is an implementation of {@link MediaComponentContentStore} using native heap.
 * When the native memory is not allocated, calls are directed to the {@link FileBackedContentStore}.
 */
public class MemoryBackedContentStore implements MediaComponentContentStore
{
    /** Allocation code for manifests */
    private static final int STREAM_MANIFESTS = 195269199;

    /** Allocation code for stat files */
    private static final int STREAM_STATUS = 1381927440;

    /** Resource pool for content read buffers */
    public SurgingResourcePool<byte[]> mReadBufferPool;

    /**
     * Supplies the heap sizes in megabytes, the retry back-off, the spill and fragmentation
     * percentages and the allocator flags used by begin(), plus the switches that enable the
     * in-memory store and make allocation failures report DISK_FULL.
     */
    public final SmoothStreamingPlaybackConfig mPlaybackConfig;

    /**
     * Read in begin() for the three check flags below and for the gap added to the estimated
     * minimum when the heap is sized dynamically.
     */
    public final DynamicMemoryStoreConfig mDynamicMemoryStoreConfig;

    /**
     * Used only as an input to DynamicMemoryStoreEstimator when begin() sizes the heap
     * dynamically.
     */
    public final PlaybackConfig mConfig;

    /**
     * Refreshed from configuration on each allocation attempt in begin(); when set,
     * isAllocatorValid reports false once the copying thread is interrupted, which stops
     * copyStream and skips registration in storeAndValidateStream.
     */
    public boolean mCheckThreadInterrupt;

    /**
     * When set, isAllocatorValid compares the heap version captured before an allocation with the
     * current one, so any version change between allocate and the end of the copy stops the write.
     */
    public boolean mCheckHeapVersion;

    /**
     * Selects the per-chunk check in copyStream: true stops the copy when the content has no
     * active session, false stops it only when the heap is no longer allocated.
     */
    public boolean mCopyStreamCheckContentActive;

    /**
     * Owns the native heap: begin/end create and destroy it, and allocate/map/unmap/free work on
     * per-item handles; most calls on it are made while holding mSyncObj.
     */
    public final MemoryAllocator mAllocator;

    /**
     * Target of every operation while mMemoryAllocated is false; begin() initializes it and
     * updates its tmpfs mount whenever the in-memory heap is not chosen.
     */
    public final FileBackedContentStore mFileBackedStore;

    /**
     * Tree of code paths to native handles; storeStream and storeAndValidateStream add to it, the
     * load and availability methods look up nodes or child code sets, and release removes subtrees
     * and frees their handles.
     */
    public final AllocationInfo mAllocationInfo;

    /**
     * Receives the heap's allocated, used and available sizes after begin() and after each
     * allocation.
     */
    public final DeviceResources mDeviceResources;

    /**
     * Its zero-copy renderer flag is set true only when begin() picks the in-memory store and is
     * cleared when the store falls back or end() frees the heap.
     */
    public final MediaDefaultConfiguration mMediaDefaultConfiguration;

    /**
     * A lock object guarding the allocation state of this store.
     */
    public final Object mSyncObj = new Object();

    /**
     * A switch to determine whether to use in-memory content store or directing to use file-backed content store.
     */
    public volatile boolean mMemoryAllocated = false;

    /**
     * Used to monitor when in-memory content is to be deallocated.
     * HashMap <Content, Count of active sessions>
     */
    public final Map<PlayableContent, Integer> mContentToSessionCountMap = new HashMap<PlayableContent, Integer>();

    /**
     * This will be MEMSTORE if content use in-memory content store or FILESTORE/FILESTORE_FALLBACK if file-backed
     * content store is currently in use.
     */
    public ContentStoreType mContentStoreType = ContentStoreType.MEMSTORE;

    /**
     * Takes only the allocator and the fallback store; every other collaborator comes from a
     * singleton, and checkNotNull throws NullPointerException at construction if any of them is
     * unset. The read buffer pool is not built here but in begin(), so copyStream can run only
     * after a successful allocation.
     */
    public MemoryBackedContentStore(final MemoryAllocator allocator, final FileBackedContentStore fileBackedStore) {
        super();
        mAllocator = Preconditions.checkNotNull(allocator, "memoryAllocator");
        mPlaybackConfig = Preconditions.checkNotNull(SmoothStreamingPlaybackConfig.INSTANCE, "smoothStreamingPlaybackConfig");
        mFileBackedStore = Preconditions.checkNotNull(fileBackedStore, "fileBackedStore");
        mAllocationInfo = new AllocationInfo();
        mDeviceResources = Preconditions.checkNotNull(DeviceResources.Holder.INSTANCE, "deviceResources");
        mMediaDefaultConfiguration = Preconditions.checkNotNull(MediaDefaultConfiguration.INSTANCE, "mediaDefaultConfiguration");
        mDynamicMemoryStoreConfig = Preconditions.checkNotNull(DynamicMemoryStoreConfig.INSTANCE, "dynamicMemoryStoreConfig");
        mConfig = Preconditions.checkNotNull(PlaybackConfig.SingletonHolder.INSTANCE, "playbackConfig");
    }

    @Override
    public void initialize() {
        // intentionally left blank, no initialize() requirements for MemoryBackedContentStore.
    }

    /**
     * Counts the new session, then sizes and allocates the heap only if none is allocated. A later
     * session for any content reuses the existing heap.
     */
    @Override
    public void begin(final PlayableContent content, final ContentSessionType sessionType, final ContentManagementEventBus eventBus,
                      final ContentSessionContext contentSessionContext) throws ContentException {
        int nativeMemoryAllocationMinInBytes;
        int nativeMemoryAllocationMaxInBytes;
        final boolean reOpenVramLibraryOnRetry;
        int backOffSize;
        final boolean configEnableMemstore;
        synchronized (mSyncObj) {
            DLog.logf("MemStore.begin() for content %s", content);

            // Done before the allocation check so every begin is counted, including ones that
            // reuse the heap or end up on the file store; end() depends on one matching decrement
            // per begin.
            updateSessionCountForContent(content, true /*contentStarting*/);

            // After a fallback to the file store the flag stays false, so each later begin repeats
            // the sizing and the allocation attempt.
            if (!mMemoryAllocated) {
                final int nativeMemoryAllocationInBytes;
                // The three check flags are captured from configuration on each allocation attempt
                // and stay fixed until the next one.
                mCheckHeapVersion = mDynamicMemoryStoreConfig.mCheckHeapVersion.getValue();
                mCheckThreadInterrupt = mDynamicMemoryStoreConfig.mCheckThreadInterrupt.getValue();
                mCopyStreamCheckContentActive = mDynamicMemoryStoreConfig.mCopyStreamCheckContentActive.getValue();
                // Dynamic sizing needs the manifest content store switch and a non-null session
                // context; without either, the configured static max and min are used.
                if (mPlaybackConfig.shouldUseManifestContentStore() && contentSessionContext != null) {
                    final DynamicMemoryStoreEstimator dynamicMemoryStoreEstimator = new DynamicMemoryStoreEstimator(
                                    contentSessionContext,
                                    MediaQualityConfig.INSTANCE,
                                    mPlaybackConfig,
                                    mDynamicMemoryStoreConfig,
                                    mConfig);
                    // this is the dynamic minimum
                    nativeMemoryAllocationMinInBytes = (int)DataUnit.MEGABYTES.toBytes(
                            dynamicMemoryStoreEstimator.getNativeMemoryAllocationMinInMegabytes());
                    // this is the dynamic startingVal
                    nativeMemoryAllocationMaxInBytes = nativeMemoryAllocationMinInBytes + (int)DataUnit.MEGABYTES.toBytes(
                            mDynamicMemoryStoreConfig.getNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes());
                    // The dynamic starting size is the estimated minimum plus the configured gap,
                    // e.g. an estimate of 100 MB and a gap of 20 MB give a start and max of 120 MB
                    // and a min of 100 MB.
                    nativeMemoryAllocationInBytes = nativeMemoryAllocationMaxInBytes;
                } else {
                    // In the static path the starting size is the configured maximum and the floor
                    // is the configured minimum, both converted from megabytes to bytes.
                    nativeMemoryAllocationInBytes =
                            (int)DataUnit.MEGABYTES.toBytes(mPlaybackConfig.getNativeMemoryAllocationMaxInMegabytes());
                    nativeMemoryAllocationMaxInBytes = nativeMemoryAllocationInBytes;
                    nativeMemoryAllocationMinInBytes =
                            (int)DataUnit.MEGABYTES.toBytes(mPlaybackConfig.getNativeMemoryAllocationMinInMegabytes());
                }

                // Amount subtracted from the attempted size after each out-of-memory failure.
                backOffSize = (int)DataUnit.MEGABYTES.toBytes(
                        mPlaybackConfig.getNativeMemoryAllocationRetryFallbackInMegabytes());
                // Percentages are passed to the allocator as given, except fragmentation headroom,
                // which becomes a fraction; for example 10 percent gives 0.1f.
                final int reserveHeadRoomIncPercent = mPlaybackConfig.getHeapSpillRatioInPercents();
                final float fragmentationHeadroom =
                        mPlaybackConfig.getHeapFragmentationHeadroomInPercents() / 100.0f;
                reOpenVramLibraryOnRetry = mPlaybackConfig.mNativeMemoryAllocationReopenVramLibrary.getValue();
                // Throws IllegalStateException when the start size is below the floor, which in
                // the static path means the configured max is smaller than the configured min.
                Preconditions.checkState(nativeMemoryAllocationInBytes >= nativeMemoryAllocationMinInBytes,
                        "The starting allocation size of %s is less than the minimum allocation size of %s",
                        nativeMemoryAllocationInBytes, nativeMemoryAllocationMinInBytes);
                // A zero or negative step would never lower the attempted size, so the retry loop
                // below could not end after repeated out-of-memory failures.
                Preconditions.checkState(backOffSize > 0, "The back-off size should be greater than 0");
                configEnableMemstore =
                        mPlaybackConfig.mIsMemoryBackedContentStoreEnabled.getValue();
                int currentNativeAllocationSizeInBytes;
                // A non-positive starting size or a disabled switch skips native allocation
                // entirely and selects FILESTORE.
                if (nativeMemoryAllocationInBytes > 0 && configEnableMemstore) {
                    boolean memoryAllocated = false;
                    // Retry trace: start 120 MB, min 100 MB, step 10 MB tries 120, 110 and 100; if
                    // all three fail, the size drops to 90 MB, below the floor, and the loop exits
                    // without memory.
                    currentNativeAllocationSizeInBytes = nativeMemoryAllocationInBytes;

                    // Back off by the retry fallback size until the allocation succeeds or the minimum is reached
                    while (!memoryAllocated
                            && currentNativeAllocationSizeInBytes >= nativeMemoryAllocationMinInBytes) {
                        try {
                            final int allocatorFlags = mPlaybackConfig.getHeapAllocatorFlags();
                            DLog.logf("Memstore. Trying to initialize in-memory store with size %s with flags %s",
                                    currentNativeAllocationSizeInBytes, allocatorFlags);
                            // After a successful begin, the heap maximum reported to device
                            // resources is the allocator's own allocated size, not the requested
                            // number.
                            mAllocator.begin(currentNativeAllocationSizeInBytes,
                                    fragmentationHeadroom,
                                    reserveHeadRoomIncPercent,
                                    allocatorFlags,
                                    reOpenVramLibraryOnRetry);
                            memoryAllocated = true;
                            // Once require heap is allocated, update device resources and content store state
                            mDeviceResources.setNativeHeapMaxSizeInBytes(mAllocator.getHeapAllocatedSizeInBytes());
                            updateNativeAvailableSize();
                        } catch (final OutOfMemoryError oe) {
                            // Only OutOfMemoryError triggers a smaller retry; the size is lowered
                            // by the back-off step after logging.
                            DLog.warnf("MemStore. Failed to initialize in-memory store with size %s.",
                                    currentNativeAllocationSizeInBytes);
                            currentNativeAllocationSizeInBytes -= backOffSize;
                        } catch (final MediaException e) {
                            // A MediaException is not retried; begin() ends with a
                            // LOW_MEMORY_ERROR ContentException carrying the cause, and the store
                            // type is left unchanged.
                            final String msg = String.format(
                                    Locale.US,
                                    "MemStore. Failed to initialize in-memory store with size %s",
                                    currentNativeAllocationSizeInBytes);
                            DLog.warnf(msg);
                            final ContentException c =  new ContentException(ContentException.ContentError.LOW_MEMORY_ERROR, msg, e, null);
                            throw c;
                        }
                    }

                    // The pool is created before the volatile flag is written, so by the Java
                    // memory model any thread that reads mMemoryAllocated as true also sees the
                    // pool that copyStream needs.
                    if (memoryAllocated) {
                        mReadBufferPool = new ReadBufferResourcePool(2);
                        mMemoryAllocated = true;
                        mContentStoreType = ContentStoreType.MEMSTORE;
                    } else {
                        // Failing to reach the floor keeps mMemoryAllocated false, so all later
                        // calls go to the file store, and a retriable LOW_MEMORY_ERROR is posted
                        // so listeners learn of the fallback.
                        final String msg = String.format(Locale.US,
                                "MemStore. Failed to allocate minimum required memory "
                                        + "to initialize in-memory store. minSize:%s, memorySize:%s. Switching to file-backed content store.",
                                nativeMemoryAllocationMinInBytes, currentNativeAllocationSizeInBytes);
                        DLog.warnf(msg);
                        mContentStoreType = ContentStoreType.FILESTORE_FALLBACK;
                        eventBus.postEvent(new RetriableContentEventError(
                                content,
                                sessionType,
                                new ContentException(ContentException.ContentError.LOW_MEMORY_ERROR, msg, null, null),
                                1));
                    }
                } else {
                    // Disabled path; the size reported in the event is simply the starting size
                    // that was not attempted.
                    DLog.warnf("MemStore. In-memory store disabled. Using disk based content store instead.");
                    mContentStoreType = ContentStoreType.FILESTORE;
                    currentNativeAllocationSizeInBytes = nativeMemoryAllocationInBytes;
                }

                // The event reports the size last tried: the allocated size on success, or the
                // size already below the floor after a fallback.
                final ContentStoreEvent contentStoreEvent = new ContentStoreEvent(
                        content, sessionType, mContentStoreType, currentNativeAllocationSizeInBytes,
                        nativeMemoryAllocationMaxInBytes, nativeMemoryAllocationMinInBytes, configEnableMemstore);

                eventBus.postEvent(contentStoreEvent);

                // The file store is initialized and its tmpfs mount updated here, inside the lock,
                // before any delegated call can reach it.
                if (mContentStoreType == ContentStoreType.MEMSTORE) {
                    mMediaDefaultConfiguration.setIsMemStoreBasedRendererZeroMemCopyAllowed(true);
                } else {
                    mMediaDefaultConfiguration.setIsMemStoreBasedRendererZeroMemCopyAllowed(false);
                    mFileBackedStore.initialize();
                    mFileBackedStore.updateTmpfsMount();
                }
            }
        }
    }

    /**
     * Uncounts one session and frees the content's entries only when the content has no session
     * left; the whole heap is destroyed only when no content at all has a session.
     */
    @Override
    public void end(final ContentSessionType sessionType, final PlayableContent content, final String encodeId) throws ContentException {
        Preconditions.checkNotNull(sessionType, "sessionType");
        Preconditions.checkNotNull(content, "content");
        // End session.
        synchronized (mSyncObj) {
            DLog.logf("MemStore.end() for content %s", content);
            // Decrements first so that isContentActive below sees only the sessions other than
            // this one.
            updateSessionCountForContent(content, false /*contentStarting*/);
            // Once no session is active for the content and we are still using in-memory content store,
            // then, deallocate in-memory content store.
            if (!mMemoryAllocated) {
                // Nothing to end for the file-backed content store.
                Objects.requireNonNull(mFileBackedStore);
                return;
            // Content is still in use by another session.
            } else if (isContentActive(content)) {
                DLog.logf("MemStore.end() skipping deallocation for content %s as active session/s exist.", content);
                return;
            }

            // The session type hash is the first code of every key, so a key of two or three codes
            // drops the whole subtree for this content; with a null encodeId every encode of the
            // content is released.
            final int heapId = sessionType.hashCode();

            if (encodeId != null) {
                release(heapId, content.mHashCode, encodeId.hashCode());
            } else {
                release(heapId, content.mHashCode);
            }

            try {
                // Logging only; a failure to read the stats is logged and does not stop the
                // release.
                DLog.logf("MemStore.end() UsedSize/MaxSize: %d/%d", mAllocator.getHeapUsedSizeInBytes(), mAllocator.getHeapAllocatedSizeInBytes());
            } catch (final MediaException e) {
                DLog.exceptionf(e, "unable to access memory stats");
            }
            // See if there are other sessions still active.
            final int activeSessions = mContentToSessionCountMap.size();
            // The map holds only contents with at least one session, so its size counts contents
            // rather than sessions; any other live content keeps the heap alive.
            if (activeSessions > 0) {
                DLog.logf("MemStore.end() skipping heap release as %d active session/s exist.", activeSessions);
                return;
            }

            // No sessions are active, deallocate.
            DLog.logf("MemStore.end() freeing heap as no active sessions exist.");
            try {
                // A failure in the allocator's end becomes a MEMORY_ACCESS_ERROR, but the finally
                // block still resets state so later calls route to the file store and the next
                // begin allocates again.
                mAllocator.end();
            } catch (final MediaException e) {
                throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR, null, e, null);
            } finally {
                // Top-level entries are cleared because their handles belonged to the destroyed
                // heap; keeping them would let lookups map handles that no longer exist.
                final Map<Integer, AllocationInfo.AllocationNode> allocations = mAllocationInfo.mAllocations.mChildren;
                if (allocations != null) {
                    allocations.clear();
                }
                mMemoryAllocated = false;
                mReadBufferPool = null;
                mMediaDefaultConfiguration.setIsMemStoreBasedRendererZeroMemCopyAllowed(false);
            }
        }
    }

    /**
     * Does nothing in either mode and, unlike the other operations, is not forwarded to the file
     * store.
     */
    @Override
    public void releaseFragmentReferences(final ContentSessionType sessionType, final File encryptionContext,
            final PlayableContent content, final String encodeId, final SmoothStreamingURI uri) {
        // No-op.
    }

    /**
     * In memory mode an errored fragment is released exactly as releaseFragment does, under the
     * chunk-level key.
     */
    @Override
    public void deleteErroredFragment(final ContentSessionContext context, final SmoothStreamingURI uri) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteErroredFragment(context, uri);
        } else {
            releaseFragment(context, uri);
        }
    }

    /**
     * The in-memory key stops at the chunk index, one level above the bitrate code used when
     * fragments are stored, so release targets the chunk node rather than a single quality.
     */
    @Override
    public void releaseFragment(final ContentSessionContext context, final SmoothStreamingURI uri) {
        if (!mMemoryAllocated) {
            mFileBackedStore.releaseFragment(context, uri);
        } else {
            release(
                    context.mSessionType.hashCode(),
                    context.mContent.mHashCode,
                    context.mAudioVideoUrls.mEncodeId.hashCode(),
                    uri.mStream.getIndex(),
                    getChunkIndex(uri));
        }
    }

    /**
     * Uses the same chunk-level key as releaseFragment; a null encodeId throws
     * NullPointerException from hashCode in memory mode.
     */
    @Override
    public void deleteFragmentAtAllQualities(final ContentSessionType sessionType,
                                             final File encryptionContext,
                                             final PlayableContent content,
                                             final String encodeId,
                                             final SmoothStreamingURI uri) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteFragmentAtAllQualities(sessionType, encryptionContext, content, encodeId, uri);
        } else {
            // deletes the fragment for ALL bitrates in this API
            release(sessionType.hashCode(),
                    content.mHashCode,
                    encodeId.hashCode(),
                    uri.mStream.getIndex(),
                    getChunkIndex(uri));
        }
    }

    /**
     * The six-code key includes the bitrate read straight from uri.mQuality, so a null quality
     * throws here instead of mapping to 0 as getBitrate does. In file mode the call does nothing.
     */
    @Override
    public void deleteFragmentAtQuality(final ContentSessionType sessionType,
                                        final File encryptionContext,
                                        final PlayableContent content,
                                        final String encodeId,
                                        final Integer qualityIndex,
                                        final SmoothStreamingURI uri) {
        if (!mMemoryAllocated) {
            // Nothing to delete at quality for the file-backed content store.
            Objects.requireNonNull(mFileBackedStore);
        } else {
            release(sessionType.hashCode(),
                    content.mHashCode,
                    encodeId.hashCode(),
                    uri.mStream.getIndex(),
                    getChunkIndex(uri),
                    uri.mQuality.getBitrate());
        }
    }

    /**
     * Both modes delegate to releaseContent, so an errored content is released like any finished
     * one.
     */
    @Override
    public void deleteErroredContent(final ContentSessionType sessionType,
                                     final File encryptionContext,
                                     final PlayableContent content,
                                     final String encodeId) {
        if (!mMemoryAllocated) {
            mFileBackedStore.releaseContent(sessionType, encryptionContext, content, encodeId);
        } else {
            releaseContent(sessionType, encryptionContext, content, encodeId);
        }
    }

    /**
     * The file store is waited on first because it may still be initializing; in memory mode the
     * single session-type code drops everything stored for that session type.
     */
    @Override
    public void deleteAllContent(final ContentSessionType sessionType, final File encryptionContext) {
        if (!mMemoryAllocated) {
            // Memory is not allocated yet, we'll delete from the file-backed content store
            mFileBackedStore.waitForInitialization();
            mFileBackedStore.internalDeleteAllContent(sessionType, encryptionContext);
        } else {
            release(sessionType.hashCode());
        }
    }

    /**
     * In memory mode the stale check runs under the lock, then the lock is released before the
     * possibly long copy; the key ends with the bitrate, or 0 when the quality is null, and a
     * malformed URL is passed on as null.
     */
    @Override
    public void validateAndStoreFragment(final ContentSessionType sessionType,
                                         final File encryptionContext,
                                         final PlayableContent content,
                                         final String encodeId,
                                         final SmoothStreamingURI uri,
                                         final InputStream inputStream,
                                         final int size,
                                         final FragmentValidator fragmentValidator,
                                         final String baseUrl) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.validateAndStoreFragment(sessionType, encryptionContext, content, encodeId, uri, inputStream, size,
                fragmentValidator, baseUrl);
        } else {
            // Rejecting ended content before allocating stops late downloads from taking heap
            // space after their session is gone.
            synchronized (mSyncObj) {
                if (!isContentActive(content)) {
                    DLog.warnf("MemStore. Skipping storeAndValidateStream of stale content %s", content.mUniqueIdentifier);
                    return;
                }
            }
            storeAndValidateStream(inputStream,
                    size,
                    uri.isAudio(),
                    fragmentValidator,
                    content,
                    URLUtils.nullWhenMalformed(uri.getAbsoluteUrl(baseUrl)),
                    sessionType.hashCode(),
                    content.mHashCode,
                    encodeId.hashCode(),
                    uri.mStream.getIndex(),
                    getChunkIndex(uri),
                    getBitrate(uri.mQuality));
        }
    }

    /**
     * Unpacks the context into the explicit-argument overload, passing the storage path as the
     * encryption context, which the memory path does not use.
     */
    @Override
    public void validateAndStoreFragment(final ContentSessionContext context,
                                         final SmoothStreamingURI uri,
                                         final InputStream inputStream,
                                         final int length,
                                         final FragmentValidator validator,
                                         final String urlString) throws ContentException {

        if (!mMemoryAllocated) {
            mFileBackedStore.validateAndStoreFragment(context, uri, inputStream, length, validator, urlString);
        } else {
            validateAndStoreFragment(
                    context.mSessionType,
                    context.mStoragePath,
                    context.mContent,
                    context.mAudioVideoUrls.mEncodeId,
                    uri,
                    inputStream,
                    length,
                    validator,
                    urlString);
        }
    }

    /**
     * Returns the URI at the highest stored bitrate for the chunk, null when nothing is stored for
     * the chunk, and throws when the chunk exists but no bitrate is stored under it.
     */
    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionType sessionType,
                                                      final File encryptionContext,
                                                      final PlayableContent content,
                                                      final String encodeId,
                                                      final SmoothStreamingURI uri) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.getBestQualityAvailable(sessionType, encryptionContext, content, encodeId, uri);
        } else {
            synchronized (mSyncObj) {
                final Set<Integer> availableBitrates = mAllocationInfo.getChildren(
                        sessionType.hashCode(),
                        content.mHashCode,
                        encodeId.hashCode(),
                        uri.mStream.getIndex(),
                        getChunkIndex(uri));
                if (availableBitrates == null) {
                    return null;
                } else {
                    // We want the highest bitrate available so start from Integer.MIN_VALUE.
                    int availableBitrate = Integer.MIN_VALUE;
                    // For example, stored children {300000, 1500000} give 1500000, which is then
                    // matched to the highest quality level at or below it.
                    for (final Integer bitrate : availableBitrates) {
                        availableBitrate = Math.max(bitrate, availableBitrate);
                    }

                    // Reached only when the child set is empty, because any stored bitrate is
                    // greater than Integer.MIN_VALUE.
                    if (availableBitrate == Integer.MIN_VALUE) {
                        throw new ContentException("MemStore. No available bitrates.");
                    }

                    // Uses the URI's raw chunk index, not the key form from getChunkIndex, which
                    // is negated for chunk index -1.
                    return uri.getSmoothStreamingUriForQuality(
                            uri.mStream.getQualityLevelLessThanEqual(uri.getChunkIndex(), availableBitrate));
                }
            }
        }
    }

    /**
     * Unpacks the context and delegates to the explicit-argument overload.
     */
    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionContext context, final SmoothStreamingURI uri) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.getBestQualityAvailable(context, uri);
        } else {
            return getBestQualityAvailable(
                    context.mSessionType,
                    context.mStoragePath,
                    context.mContent,
                    context.mAudioVideoUrls.mEncodeId,
                    uri);
        }
    }

    /**
     * Checks the exact six-code key used by storeFragment, including bitrate 0 for a null quality,
     * so only that one quality counts.
     */
    @Override
    public boolean isFragmentAvailable(final ContentSessionType sessionType,
                                       final File encryptionContext,
                                       final PlayableContent content,
                                       final String encodeId,
                                       final SmoothStreamingURI uri) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isFragmentAvailable(sessionType, encryptionContext, content, encodeId, uri);
        } else {
            synchronized (mSyncObj) {
                final AllocationInfo.AllocationNode allocation = mAllocationInfo.getNode(
                        sessionType.hashCode(),
                        content.mHashCode,
                        encodeId.hashCode(),
                        uri.mStream.getIndex(),
                        getChunkIndex(uri),
                        getBitrate(uri.mQuality));
                return allocation != null;
            }
        }
    }

    /**
     * Unpacks the context and delegates to the explicit-argument overload.
     */
    @Override
    public boolean isFragmentAvailable(final ContentSessionContext context, final SmoothStreamingURI uri) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isFragmentAvailable(context, uri);
        } else {
            return isFragmentAvailable(
                    context.mSessionType,
                    context.mStoragePath,
                    context.mContent,
                    context.mAudioVideoUrls.mEncodeId,
                    uri);
        }
    }

    /**
     * Reports whether the chunk-level node has a child set at all, regardless of which bitrates it
     * holds.
     */
    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionType sessionType,
                                          final File encryptionContext,
                                          final PlayableContent content,
                                          final String encodeId,
                                          final SmoothStreamingURI uri) {

        if (!mMemoryAllocated) {
            return mFileBackedStore.isAnyFragmentAvailable(sessionType, encryptionContext, content, encodeId, uri);
        } else {
            synchronized (mSyncObj) {
                final Set<Integer> children = mAllocationInfo.getChildren(
                        sessionType.hashCode(),
                        content.mHashCode,
                        encodeId.hashCode(),
                        uri.mStream.getIndex(),
                        getChunkIndex(uri));
                return children != null;
            }
        }
    }

    /**
     * Unpacks the context and delegates to the explicit-argument overload.
     */
    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionContext context, final SmoothStreamingURI uri) {

        if (!mMemoryAllocated) {
            return mFileBackedStore.isAnyFragmentAvailable(context, uri);
        } else {
            return isAnyFragmentAvailable(
                    context.mSessionType,
                    context.mStoragePath,
                    context.mContent,
                    context.mAudioVideoUrls.mEncodeId,
                    uri);
        }
    }

    /**
     * Compressed manifests are rejected in memory mode; propagateIfWeakMode decides whether the
     * failure is thrown, and if it is not, the bytes are stored unchanged under the fixed manifest
     * code.
     */
    @Override
    public void storeManifest(final ContentSessionType sessionType, final File encryptionContext, final PlayableContent content,
                              final String encodeId, final InputStream inputStream, final int size, final boolean compressed) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeManifest(sessionType, encryptionContext, content, encodeId, inputStream, size, compressed);
        } else {
            try {
                Preconditions.checkArgument(!compressed, "compression not currently supported in memory content store");
            } catch (final RuntimeException e) {
                Throwables2.propagateIfWeakMode(e);
            }
            storeStream(inputStream, size, content, sessionType.hashCode(), content.mHashCode, encodeId.hashCode(), STREAM_MANIFESTS);

        }
    }

    /**
     * The returned buffer is a fresh mapping of the stored handle; callers hand it to
     * releaseBuffer so it is unmapped.
     */
    @Override
    public ByteBuffer loadManifest(final ContentSessionType type, final File encryptionContext, final PlayableContent content,
                                   final String encodeId) throws ContentException {

        if (!mMemoryAllocated) {
            return mFileBackedStore.loadManifest(type, encryptionContext, content, encodeId);
        } else {
            synchronized (mSyncObj) {
                return getByteBuffer(type.hashCode(), content.mHashCode, encodeId.hashCode(), STREAM_MANIFESTS);
            }
        }
    }

    /**
     * Looks up the four-code key that storeManifest writes.
     */
    @Override
    public boolean isManifestAvailable(final ContentSessionType sessionType, final File encryptionContext, final PlayableContent content, final String encodeId) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isManifestAvailable(sessionType, encryptionContext, content, encodeId);
        } else {
            synchronized (mSyncObj) {
                final AllocationInfo.AllocationNode allocation = mAllocationInfo.getNode(
                        sessionType.hashCode(),
                        content.mHashCode,
                        encodeId.hashCode(),
                        STREAM_MANIFESTS);
                return allocation != null;
            }
        }
    }

    /**
     * Stores without validation and without the stale-content check that validateAndStoreFragment
     * makes; storeStream first releases any entry already under the same key.
     */
    @Override
    public void storeFragment(final ContentSessionType sessionType, final File encryptionContext, final PlayableContent content,
                              final String encodeId, final SmoothStreamingURI uri, final InputStream inputStream, final int size, final String baseUrl)
            throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeFragment(sessionType, encryptionContext, content, encodeId,
                uri, inputStream, size, baseUrl);
        } else {
            storeStream(
                    inputStream,
                    size,
                    content,
                    sessionType.hashCode(),
                    content.mHashCode,
                    encodeId.hashCode(),
                    uri.mStream.getIndex(),
                    getChunkIndex(uri),
                    getBitrate(uri.mQuality));
        }
    }

    /**
     * Unpacks the context and delegates to the explicit-argument overload.
     */
    @Override
    public void storeFragment(final ContentSessionContext context,
                              final SmoothStreamingURI uri,
                              final InputStream inputStream,
                              final int length,
                              final String urlString) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeFragment(context, uri, inputStream, length, urlString);
        } else {
            storeFragment(
                    context.mSessionType,
                    context.mStoragePath,
                    context.mContent,
                    context.mAudioVideoUrls.mEncodeId,
                    uri,
                    inputStream,
                    length,
                    urlString);
        }
    }

    /**
     * Maps the six-code fragment key; a missing entry or a failed map raises ContentException from
     * getByteBuffer.
     */
    @Override
    public ByteBuffer loadFragment(final ContentSessionType sessionType,
                                   final File encryptionContext,
                                   final PlayableContent content,
                                   final String encodeId,
                                   final SmoothStreamingURI uri) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadFragment(sessionType, encryptionContext, content, encodeId, uri);
        } else {
            synchronized (mSyncObj) {
                return getByteBuffer(sessionType.hashCode(),
                        content.mHashCode,
                        encodeId.hashCode(),
                        uri.mStream.getIndex(),
                        getChunkIndex(uri),
                        getBitrate(uri.mQuality));
            }
        }
    }

    /**
     * Unpacks the context and delegates to the explicit-argument overload.
     */
    @Override
    public ByteBuffer loadFragment(final ContentSessionContext context, final SmoothStreamingURI uri) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadFragment(context, uri);
        } else {
            return loadFragment(
                    context.mSessionType,
                    context.mStoragePath,
                    context.mContent,
                    context.mAudioVideoUrls.mEncodeId,
                    uri);
        }
    }

    /**
     * Stat files are keyed one level deeper than manifests, by stream index followed by the fixed
     * stat-file code.
     */
    @Override
    public void storeStatFile(final ContentSessionType sessionType, final File encryptionContext, final PlayableContent content,
                              final String encodeId, final StreamIndex streamIndex, final InputStream inputStream, final int size) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeStatFile(sessionType, encryptionContext, content, encodeId, streamIndex, inputStream, size);
        } else {
            storeStream(inputStream, size, content, sessionType.hashCode(), content.mHashCode, encodeId.hashCode(), streamIndex.getIndex(), STREAM_STATUS);
        }
    }

    /**
     * Unpacks the context and delegates to the explicit-argument overload.
     */
    @Override
    public void storeStatFile(final ContentSessionContext context,
                              final StreamIndex streamIndex,
                              final InputStream inputStream,
                              final int length) throws ContentException {

        if (!mMemoryAllocated) {
            mFileBackedStore.storeStatFile(context, streamIndex, inputStream, length);
        } else {
            storeStatFile(
                    context.mSessionType,
                    context.mStoragePath,
                    context.mContent,
                    context.mAudioVideoUrls.mEncodeId,
                    streamIndex,
                    inputStream,
                    length);
        }
    }

    /**
     * Maps the five-code stat-file key, throwing ContentException when nothing is stored.
     */
    @Override
    public ByteBuffer loadStatFile(final ContentSessionType sessionType, final File encryptionContext,
                                   final PlayableContent content, final String encodeId, final StreamIndex streamIndex) throws ContentException {

        if (!mMemoryAllocated) {
            return mFileBackedStore.loadStatFile(sessionType, encryptionContext, content, encodeId, streamIndex);
        } else {
            synchronized (mSyncObj) {
                return getByteBuffer(sessionType.hashCode(), content.mHashCode, encodeId.hashCode(), streamIndex.getIndex(), STREAM_STATUS);
            }
        }
    }

    /**
     * Unpacks the context and delegates to the explicit-argument overload.
     */
    @Override
    public ByteBuffer loadStatFile(final ContentSessionContext context, final StreamIndex streamIndex) throws ContentException {

        if (!mMemoryAllocated) {
            return mFileBackedStore.loadStatFile(context, streamIndex);
        } else {
            return loadStatFile(
                    context.mSessionType,
                    context.mStoragePath,
                    context.mContent,
                    context.mAudioVideoUrls.mEncodeId,
                    streamIndex);
        }
    }

    /**
     * Looks up the same five-code key that storeStatFile writes.
     */
    @Override
    public boolean isStatFileAvailable(final ContentSessionType sessionType, final File encryptionContext,
                                       final PlayableContent content, final String encodeId, final StreamIndex streamIndex) {

        if (!mMemoryAllocated) {
            return mFileBackedStore.isStatFileAvailable(sessionType, encryptionContext, content, encodeId, streamIndex);
        } else {
            synchronized (mSyncObj) {
                final AllocationInfo.AllocationNode allocation = mAllocationInfo.getNode(sessionType.hashCode(), content.mHashCode,
                        encodeId.hashCode(), streamIndex.getIndex(), STREAM_STATUS);
                return allocation != null;
            }
        }
    }

    /**
     * Unpacks the context and delegates to the explicit-argument overload.
     */
    @Override
    public boolean isStatFileAvailable(final ContentSessionContext context, final StreamIndex streamIndex) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isStatFileAvailable(context, streamIndex);
        } else {
            return isStatFileAvailable(
                    context.mSessionType,
                    context.mStoragePath,
                    context.mContent,
                    context.mAudioVideoUrls.mEncodeId,
                    streamIndex);
        }
    }

    /**
     * Ignores the session type and returns the value set by the last begin that ran the sizing
     * step; end() leaves it unchanged.
     */
    @Override
    public ContentStoreType getContentStoreType(final ContentSessionType sessionType) {
        return mContentStoreType;
    }

    /**
     * Replaces whatever is stored under the codes with a new native buffer of the given size and
     * copies the stream into it. Allocation, mapping and registration happen under the lock, while
     * the copy runs outside it.
     */
    public final void storeStream(final InputStream inputStream, final int size, final PlayableContent content, final int... codes) throws ContentException {
        // Keep track of the heap version now so that we can detect data races
        final int originalVmVersion = mAllocator.getHeapVersion();

        final ByteBuffer byteBuffer;
        final long handle;
        synchronized (mSyncObj) {
            // In case a handle with specified codes exists already, just ensure it's released.
            release(codes);
            try {
                // Allocate the handle.
                handle = mAllocator.allocate(size);

                // A zero handle means the allocator could not supply the size, so nothing is
                // mapped and the null buffer is reported below.
                if (handle != 0) {
                    // The handle is not 0 so map a byte buffer to the handle.
                    byteBuffer = mAllocator.map(handle);
                    // Used and available heap sizes are refreshed after each successful allocation
                    // so device resources track the heap.
                    mDeviceResources.setNativeHeapUsedSizeInBytes(mAllocator.getHeapUsedSizeInBytes());
                    updateNativeAvailableSize();
                } else {
                    byteBuffer = null;
                }
            } catch (final MediaException e) {
                throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR, null, e, e.getUrl());
            }

            // Allocation failure is reported as DISK_FULL when configured to be fatal, otherwise
            // as MEMORY_ACCESS_ERROR.
            if (byteBuffer == null) {
                if (mPlaybackConfig.mShouldFatalOnNativeMemAllocFailures.getValue()) {
                    throw new ContentException(ContentException.ContentError.DISK_FULL,
                            "MemStore. unable to allocate native buffer", null, null);
                }
                throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR,
                        "MemStore. unable to allocate native buffer", null, null);
            }

            // Save the allocation info so that we can unmap the byte buffer and
            // reclaim memory when the content session completes.
            mAllocationInfo.put(handle, codes);
        }

        // The handle is registered before the copy, so lookups made during the copy already find
        // the entry while the lock is free for other operations.
        try {
            // Perform the data copy
            copyStream(inputStream, byteBuffer, size, content, originalVmVersion);
        } finally {
            synchronized (mSyncObj) {
                try {
                    // Unmaps only while the heap is still allocated; if end() destroyed the heap
                    // during the copy, the mapping is not touched.
                    if (mMemoryAllocated) {
                        mAllocator.unmap(byteBuffer);
                    }
                } catch (final MediaException e) {
                    DLog.warnf("MemStore. Failed to unmap byte buffer with %s", e);
                }
            }
        }
    }

    /**
     * Copies up to size bytes in chunks no larger than the 256 KB pooled buffer; for example, 600
     * KB arrives as reads of 256, 256 and 88 KB. After each read it checks under the lock whether
     * the store is stale and stops silently if so.
     */
    public final void copyStream(final InputStream inputStream, final ByteBuffer byteBuffer, final int size, final PlayableContent context, final int version)
            throws ContentException {
        // Requires begin() to have created the pool; it is null before a successful allocation and
        // after end().
        final byte[] buffer = mReadBufferPool.requestResource();
        try {
            // Rewinding starts the write at position 0 whatever position the mapping had.
            byteBuffer.rewind();

            int readSize = 0;
            while (readSize < size) {
                final int remaining = size - readSize;
                final int read = inputStream.read(buffer, 0, Math.min(ReadBufferResourcePool.READ_BUFFER_SIZE_IN_BYTES, remaining));
                // End of stream before size bytes ends the copy without error, leaving only the
                // bytes already read in the buffer.
                if (read == -1) {
                    return; // EOF
                }
                synchronized (mSyncObj) {
                    // The configured flag picks between a per-content check and a whole-heap
                    // check; both stop further writes into a buffer whose owner may be gone.
                    if (mCopyStreamCheckContentActive) {
                        if (!isContentActive(context)) {
                            DLog.warnf("MemStore. Skipping copyStream for stale content %s", context);
                            return;
                        }
                    } else {
                        if (!mMemoryAllocated) {
                            DLog.warnf("MemStore. Skipping copyStream for stale content %s", context);
                            return;
                        }
                    }

                    // A changed heap version or an interrupted thread stops the copy before the
                    // next write.
                    if (!isAllocatorValid(version)) {
                        DLog.warnf("MemStore. Skipping copyStream for destroyed thread or allocator; content %s", context);
                        return;
                    }
                }
                // Written outside the lock; if the mapped buffer has less room than the data,
                // BufferOverflowException becomes a DISK_ERROR below.
                byteBuffer.put(buffer, 0, read);
                readSize += read;
            }
        } catch (final BufferOverflowException e) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, e.getMessage(), null, null);
        } catch (final IOException e) {
            // A read failure from the input stream is reported as NETWORK_ERROR.
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, e.getMessage(), null, null);
        } finally {
            // Rewinding on every exit leaves the buffer at position 0 for the validator that reads
            // it next.
            byteBuffer.rewind();
            mReadBufferPool.releaseResource(buffer);
        }
    }

    /**
     * Allocates, copies and validates a fragment, registering its handle only if the content and
     * heap are still valid afterwards. An invalid fragment is registered and then released, and an
     * unregistered handle is freed directly.
     */
    public final void storeAndValidateStream(final InputStream inputStream, final int size, final boolean isAudio, final FragmentValidator validator,
                                        final PlayableContent context, final URL url, final int... codes)
            throws ContentException {

        boolean validationSuccess = false;

        final int originalVmVersion;
        final ByteBuffer byteBuffer;
        final long handle;
        synchronized (mSyncObj) {
            try {
                // Keep track of the heap version now so that we can detect data races
                originalVmVersion = mAllocator.getHeapVersion();
                handle = mAllocator.allocate(size);

                if (handle != 0) {
                    // The handle is not 0 so map a byte buffer to the handle.
                    byteBuffer = mAllocator.map(handle);
                    mDeviceResources.setNativeHeapUsedSizeInBytes(mAllocator.getHeapUsedSizeInBytes());
                    updateNativeAvailableSize();
                } else {
                    byteBuffer = null;
                }
            } catch (final MediaException e) {
                // Allocator errors here become UNKNOWN_ERROR, unlike the MEMORY_ACCESS_ERROR used
                // by storeStream.
                throw new ContentException(ContentException.ContentError.UNKNOWN_ERROR, null, e, e.getUrl());
            }

            if (byteBuffer == null) {
                if (mPlaybackConfig.mShouldFatalOnNativeMemAllocFailures.getValue()) {
                    throw new ContentException(ContentException.ContentError.DISK_FULL,
                            "MemStore. unable to allocate native buffer", null, null);
                }
                throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR,
                        "MemStore. unable to allocate native buffer", null, null);
            }
        }
        try {
            // Perform the data copy
            copyStream(inputStream, byteBuffer, size, context, originalVmVersion);

            synchronized (mSyncObj) {
                // Validation runs only for live content on a valid heap; otherwise
                // validationSuccess stays false and the finally block treats the buffer as stale.
                if (isContentActive(context) && isAllocatorValid(originalVmVersion)) {
                    // Mode NONE counts as success without parsing; any other mode parses the
                    // mapped bytes as an audio or video MP4 fragment.
                    validationSuccess = validator.mFragmentValidationMode == FragmentValidationMode.NONE // skip
                            || validator.mMp4FragmentParser.validate(byteBuffer, isAudio);

                    // A failed validation is thrown as CDN_ERROR with the fragment URL, and the
                    // finally block still frees the memory.
                    if (!validationSuccess) {
                        throw new ContentException(ContentException.ContentError.CDN_ERROR, "MemStore. fragment failed validation!",
                                null, url);
                    }
                }
            }

        } catch (final ContentException e) {
            // Logs and rethrows unchanged, so the caller sees the same exception after cleanup.
            DLog.warnf("MemStore. content exception session %s, %s", context, e.getMessage());
            throw e;
        } finally {
            // Cleanup depends on state after the copy: live content on a valid heap gets its
            // handle registered and unmapped, while stale content never registers the handle.
            synchronized (mSyncObj) {
                // Don't store or validate the stream if the media player has been released
                if (isContentActive(context) && isAllocatorValid(originalVmVersion)) {
                    // Always register the handle so that we can unmap and reclaim
                    // memory when the content session completes
                    mAllocationInfo.put(handle, codes);

                    // When validation failed, the handle just registered is released through its
                    // codes, which frees the native memory instead of leaving an unreachable
                    // entry.
                    try {
                        if (mMemoryAllocated) {
                            mAllocator.unmap(byteBuffer);
                        }

                        // However if the fragment is not valid then we'll
                        // explicitly free the memory and return
                        if (!validationSuccess) {
                            DLog.warnf("MemStore. Failed to validate fragment, releasing native memory, %s", context);
                            release(codes);
                        }
                    } catch (final MediaException e) {
                        DLog.warnf("MemStore. Failed to unmap byte buffer with %s", e);
                    }
                } else {
                    DLog.warnf("MemStore. Skipping validate fragment for stale content %s", context);
                    // The handle is not registered, so free it here while its heap is still allocated.
                    if (mMemoryAllocated && mAllocator.getHeapVersion() == originalVmVersion) {
                        // An unregistered handle is freed directly, but only while the heap that
                        // issued it is still allocated at the same version; otherwise the handle
                        // belongs to a destroyed heap and is left alone.
                        try {
                            mAllocator.unmap(byteBuffer);
                            mAllocator.free(handle);
                        } catch (final MediaException e) {
                            DLog.warnf("MemStore. Failed to release native memory with %s", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deallocate all memory reserved for a given content based on codes.
     */
    public final void release(final int... codes) {
        // The lock is reentrant, so callers that already hold it can call this. The callback frees
        // each handle that AllocationInfo removes for the code path, and a failed free is logged
        // rather than thrown.
        synchronized (mSyncObj) {
            mAllocationInfo.remove(new AllocationInfo.RemoveRunnable() {
                @Override
                public void run(final long handle) {
                    try {
                        mAllocator.free(handle);
                    } catch (final MediaException e) {
                        DLog.exceptionf(e, "unable to free memory");
                    }
                }
            }, codes);
        }
    }

    /**
     * The in-memory store never accepts compressed manifests; the file store reports its own
     * setting.
     */
    @Override
    public boolean supportsCompressedManifests(final ContentSessionType sessionType) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.mShouldStoreCompressedManifest;
        }
        return false;
    }

    /**
     * Unmaps the given buffer when the in-memory store is in use.
     */
    @Override
    public void releaseBuffer(final ContentSessionType contentSessionType, final ByteBuffer byteBuffer) {
        // A null buffer is ignored; otherwise it is unmapped under the lock. An unmap failure is
        // logged, not thrown.
        if (!mMemoryAllocated) {
            // Nothing to release for the file-backed content store.
            Objects.requireNonNull(mFileBackedStore);
            return;
        }

        if (byteBuffer != null) {
            try {
                synchronized (mSyncObj) {
                    mAllocator.unmap(byteBuffer);
                }
            } catch (final MediaException e) {
                DLog.warnf("MemStore. Failed to unmap byte buffer with %s", e);
            }
        }
    }

    /**
     * With a null encodeId the two-code key drops every encode of the content for that session
     * type; otherwise only the given encode is dropped.
     */
    @Override
    public void releaseContent(final ContentSessionType sessionType, final File encryptionContext, final PlayableContent content,
                               final String encodeId) {
        if (!mMemoryAllocated) {
            mFileBackedStore.releaseContent(sessionType, encryptionContext, content, encodeId);
        } else {
            synchronized (mSyncObj) {
                // All of the allocated resources associated with content and possibly encodeId, are released.
                if (encodeId != null) {
                    release(sessionType.hashCode(), content.mHashCode, encodeId.hashCode());
                } else {
                    release(sessionType.hashCode(), content.mHashCode);
                }
            }
        }

    }

    /**
     * The deletion progress listener is ignored in both modes; the file store receives the
     * overload without it.
     */
    @Override
    public void releaseContent(final ContentSessionType sessionType, final File encryptionContext, final PlayableContent content,
                               final String encodeId, final Optional<DiskUtils.DeletionProgressListener> listener) {
        releaseContent(sessionType, encryptionContext, content, encodeId);
    }

    /**
     * Failures are logged only, so a stats error never interrupts an allocation that has already
     * succeeded.
     */
    public final void updateNativeAvailableSize() {
        try {
            final int availableSize = mAllocator.getAvailableSizeInBytes();
            mDeviceResources.setNativeHeapAvailableSizeInBytes(availableSize);
        } catch (final MediaException e) {
            DLog.warnf("MemStore. Couldn't update heap available size: %s", e.getMessage());
        }
    }

    /**
     * Gets the bitrate of the quality level if present, otherwise returns 0
     */
    public final int getBitrate(final QualityLevel qualityLevel) {
        // Fragments without a quality level all share bitrate code 0 in their keys.
        return qualityLevel != null ? qualityLevel.getBitrate() : 0;
    }

    /**
     * Gets the index of the chunk if present, otherwise gets a negated hash of the SmoothStreamingURI
     */
    public final int getChunkIndex(final SmoothStreamingURI uri) {
        // For example, chunk index 7 gives code 7, while chunk index -1 on a URI whose hash is 42
        // gives code -42, so chunkless URIs get distinct codes from their hashes.
        return uri.getChunkIndex() == -1 ? uri.hashCode() * -1 : uri.getChunkIndex();
    }

    /**
     * <p>
     * This method gets a byte buffer from the internally cached allocation information based on the set of codes.
     * If no handle is located for the specified codes then throw a ContentException. If the code is found, map the
     * handle to a byte buffer and return it. If the memory map fails then throw a ContentException.
     * </p>
     *
     * @param codes An int array of handle codes used to locate the desired handle from the internally cached content information.
     * @return A ByteBuffer containing the content at the specified handle code set.
     * @throws ContentException Thrown if a allocation handle could not be found for the supplied codes or if the handle mapping fails.
     */
    public ByteBuffer getByteBuffer(final int... codes) throws ContentException {

        // Get the handle from the specified code set or throw an exception if none
        final AllocationInfo.AllocationNode node = mAllocationInfo.getNode(codes);
        // A missing node and a zero handle are both treated as nothing stored and end in the
        // invalid-handle exception.
        final long handle = node == null ? 0 : node.mHandle;
        if (handle != 0) {
            try {
                // Get a byte buffer based on the handle and return it
                final ByteBuffer byteBuffer = mAllocator.map(handle);
                // A null mapping is turned into a ContentException naming the handle.
                if (byteBuffer == null) {
                    throw new ContentException(String.format(Locale.US,
                            "MemStore. MemoryAllocater.map() JNI returned null, handle:%s",
                            handle));
                }
                return byteBuffer;
            } catch (final MediaException e) {
                // The MediaException is kept only as text in the message, not as the cause.
                throw new ContentException(String.format(Locale.US,
                        "MemStore. Failed to map the memory handle %s with %s", handle, e));
            }
        }
        throw new ContentException("MemStore. Handle to allocate memory is invalid");
    }

    /**
     * Returns true if allocator remains active.
     * The interrupted thread check and the heap version check are each enabled by configuration.
     */
    public final boolean isAllocatorValid(final int originalVmVersion) {
        // With both checks disabled this always returns true; with only the version check on, a
        // snapshot of 5 against a current version of 6 returns false.
        return !(mCheckThreadInterrupt && Thread.currentThread().isInterrupted())
                && !(mCheckHeapVersion && mAllocator.getHeapVersion() != originalVmVersion);
    }

    /**
     * Increments or decrements the count of active sessions for the given content.
     * The content is removed from the map once its last session ends.
     */
    public final void updateSessionCountForContent(final PlayableContent content, final boolean contentStarting) {
        // Must be called while holding mSyncObj; otherwise checkState throws
        // IllegalStateException. A decrement for content with no entry is ignored, so an extra
        // end() cannot go below zero.
        Preconditions.checkState(Thread.holdsLock(mSyncObj));
        final Integer activeSessions = mContentToSessionCountMap.get(content);
        if (contentStarting) {
            if (activeSessions == null) {
                mContentToSessionCountMap.put(content, 1);
            } else {
                mContentToSessionCountMap.put(content, activeSessions + 1);
            }
        } else {
            if (activeSessions != null) {
                // The entry is removed at the last session, not kept at zero, so the map size in
                // end() counts only contents that still have sessions.
                if (activeSessions == 1) {
                    mContentToSessionCountMap.remove(content);
                } else {
                    mContentToSessionCountMap.put(content, activeSessions - 1);
                }
            }
        }
    }

    /**
     * Determine if the specified content is active.
     * A content is considered active if it has at least one active session.
     */
    public final boolean isContentActive(final PlayableContent content) {
        // Same lock requirement as the counter update; content never begun or already fully ended
        // is inactive.
        Preconditions.checkState(Thread.holdsLock(mSyncObj));
        final Integer activeSessions = mContentToSessionCountMap.get(content);
        return activeSessions != null && activeSessions > 0;
    }

    /**
     * Resource pool of read buffers used when copying streams into native memory.
     */
    public static class ReadBufferResourcePool extends SurgingResourcePool<byte[]> {
        /**
         * Upper bound on each read in copyStream and the size of every pooled array.
         */
        public static final int READ_BUFFER_SIZE_IN_BYTES = (int) DataUnit.KILOBYTES.toBytes(256.0F);

        /**
         * begin() creates the pool with two entries; the provider makes a new array of
         * READ_BUFFER_SIZE_IN_BYTES whenever the pool asks for one.
         */
        public ReadBufferResourcePool(final int poolSize) {
            super(poolSize, new Provider<byte[]>() {
                @Override
                public byte[] get() {
                    return new byte[READ_BUFFER_SIZE_IN_BYTES];
                }
            });
        }
    }

}
