/*
 * Combines a memory-backed store, a file-backed cache store and an optional manifest store behind
 * one SmoothStreamingContentStore. getDelegate always returns the memory-backed store, so every
 * operation not overridden here, such as storing fragments, goes only to memory. The overridden
 * reads also consult the file-backed store, which is always addressed with
 * ContentSessionType.CONTENT_CACHE whatever the caller's session type, and fragment reads prefer
 * memory. Manifest calls check the manifest store first, then the file store, then memory, but the
 * manifest store takes part only when the playback config flag read once at construction is set.
 * Fragment-level calls take the content, storage path and session id from the context, using
 * mAudioVideoUrls.mEncodeId as the session id.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An implementation of {@link SmoothStreamingContentStore} which handles caching, storing, retrieving, and deleting manifests
 * and fragments of content.
 */
public class CacheAwareContentStore extends AbstractDecoratingContentStore {

    public final MediaComponentContentStore mFileBackedStore;
    public final MediaComponentContentStore mMemoryBackedStore;
    /**
     * Snapshot of the playback config, taken in the constructor; a later change to the config does
     * not affect an existing instance.
     */
    public final boolean shouldUseManifestContentStore;
    public final ManifestContentStore mManifestContentStore;

    /**
     * Constructs this store with a wrapped memory backed store.
     */
    public CacheAwareContentStore(final MediaComponentContentStore memoryBackedStore,
                                  final MediaComponentContentStore fileBackedStore,
                                  final ManifestContentStore manifestStore) {
        final boolean shouldUseManifestContentStore = SmoothStreamingPlaybackConfig.INSTANCE.shouldUseManifestContentStore();
        // Each store argument is checked for null, so construction fails at once with a
        // NullPointerException naming the parameter, rather than on first use.
        mMemoryBackedStore = Preconditions.checkNotNull(memoryBackedStore, "memoryBackedStore");
        mFileBackedStore = Preconditions.checkNotNull(fileBackedStore, "fileBackedStore");
        mManifestContentStore = Preconditions.checkNotNull(manifestStore, "manifestStore");
        this.shouldUseManifestContentStore = shouldUseManifestContentStore;
    }

    @Override
    public void deleteErroredContent(final ContentSessionType storeType,
                                     final File storagePath,
                                     final PlayableContent content,
                                     final String streamingSessionId) {
        // Errored content is handled by calling releaseContent on each store. The file store is
        // addressed as CONTENT_CACHE regardless of storeType, while the memory and manifest stores
        // get the caller's type.
        mFileBackedStore.releaseContent(ContentSessionType.CONTENT_CACHE, storagePath, content, streamingSessionId);
        mMemoryBackedStore.releaseContent(storeType, storagePath, content, streamingSessionId);
        if (shouldUseManifestContentStore) {
            mManifestContentStore.releaseContent(storeType, storagePath, content, streamingSessionId);
        }

    }

    @Override
    public void deleteErroredFragment(final ContentSessionContext context, final SmoothStreamingURI fragmentUri) {
        final PlayableContent content = context.mContent;
        final String playbackSessionId = context.mAudioVideoUrls.mEncodeId;
        final File storagePath = context.mStoragePath;

        // The file store is asked to delete only when it reports holding some quality of this
        // fragment, whereas the memory store is always asked.
        if (mFileBackedStore.isAnyFragmentAvailable(ContentSessionType.CONTENT_CACHE, storagePath, content, playbackSessionId, fragmentUri)) {
            mFileBackedStore.deleteFragmentAtAllQualities(ContentSessionType.CONTENT_CACHE, storagePath, content, playbackSessionId,
                    fragmentUri);
        }
        mMemoryBackedStore.deleteFragmentAtAllQualities(context.mSessionType, storagePath, content, playbackSessionId, fragmentUri);
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionContext context, final SmoothStreamingURI fragmentUri)
            throws ContentException {
        final PlayableContent content = context.mContent;
        final String playbackSessionId = context.mAudioVideoUrls.mEncodeId;
        final File storagePath = context.mStoragePath;

        // Integer.MIN_VALUE marks a store that holds no quality of the fragment, so it loses any
        // Math.max against a real bitrate.
        int fileBackedBestBitrate = Integer.MIN_VALUE;
        int memoryBackedBestBitrate = Integer.MIN_VALUE;

        if (mFileBackedStore.isAnyFragmentAvailable(ContentSessionType.CONTENT_CACHE, storagePath, content, playbackSessionId, fragmentUri)) {
            fileBackedBestBitrate = mFileBackedStore.getBestQualityAvailable(ContentSessionType.CONTENT_CACHE, storagePath, content,
                    playbackSessionId, fragmentUri).mQuality.getBitrate();
        }

        if (mMemoryBackedStore.isAnyFragmentAvailable(context.mSessionType, storagePath, content, playbackSessionId, fragmentUri)) {
            memoryBackedBestBitrate = mMemoryBackedStore.getBestQualityAvailable(context.mSessionType, storagePath, content, playbackSessionId,
                    fragmentUri).mQuality.getBitrate();
        }

        // If both values are still negative, neither store has the fragment. The error carries the
        // fragment's absolute URL, built on the selector's current content URL, or on null when
        // the context has no selector.
        if (fileBackedBestBitrate < 0 && memoryBackedBestBitrate < 0) {
            throw new ContentException(
                    ContentException.ContentError.DISK_ERROR,
                    "does not contain requested fragment",
                    null,
                    URLUtils.nullWhenMalformed(fragmentUri.getAbsoluteUrl(context.mContentUrlSelector == null
                            ? null : context.mContentUrlSelector.getCurrentContentUrl().url)));
        }

        // Looks up the stream's quality level at or below the higher of the two bitrates for this
        // chunk. Example: the file store's best is 1500000 and the memory store has none
        // (Integer.MIN_VALUE), so the max is 1500000 and a level not above 1500000 is looked up
        // for the chunk.
        return fragmentUri.getSmoothStreamingUriForQuality(fragmentUri.mStream.getQualityLevelLessThanEqual(
                fragmentUri.getChunkIndex(), Math.max(fileBackedBestBitrate, memoryBackedBestBitrate)));
    }

    @Override
    public SmoothStreamingContentStore getDelegate(final ContentSessionType sessionType) {
        // The result is fixed regardless of sessionType, so all inherited forwarding, including
        // begin, end, storeFragment and the stat-file calls, reaches only the memory-backed store.
        return mMemoryBackedStore;
    }

    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionContext context, final SmoothStreamingURI fragmentUri) {
        final PlayableContent content = context.mContent;
        final String playbackSessionId = context.mAudioVideoUrls.mEncodeId;
        final File storagePath = context.mStoragePath;

        // The short-circuit || checks memory first and queries the file store only when memory
        // reports nothing.
        return mMemoryBackedStore.isAnyFragmentAvailable(context.mSessionType, storagePath, content, playbackSessionId, fragmentUri)
                || mFileBackedStore.isAnyFragmentAvailable(ContentSessionType.CONTENT_CACHE, storagePath, content, playbackSessionId, fragmentUri);
    }

    @Override
    public boolean isFragmentAvailable(final ContentSessionContext context, final SmoothStreamingURI fragmentUri) {
        final PlayableContent content = context.mContent;
        final String playbackSessionId = context.mAudioVideoUrls.mEncodeId;
        final File storagePath = context.mStoragePath;

        return mMemoryBackedStore.isFragmentAvailable(context.mSessionType, storagePath, content, playbackSessionId, fragmentUri)
                || mFileBackedStore.isFragmentAvailable(ContentSessionType.CONTENT_CACHE, storagePath, content, playbackSessionId, fragmentUri);
    }

    @Override
    public boolean isManifestAvailable(final ContentSessionType storeType,
                                       final File storagePath,
                                       final PlayableContent content,
                                       final String streamingSessionId) {
        // Because && binds tighter than ||, this reads as (flag && manifest store has it) || file
        // store has it || memory store has it, matching the lookup order in loadManifest.
        return shouldUseManifestContentStore && mManifestContentStore.isManifestAvailable(storeType, storagePath, content, streamingSessionId)
                || mFileBackedStore.isManifestAvailable(ContentSessionType.CONTENT_CACHE, storagePath, content, streamingSessionId)
                || mMemoryBackedStore.isManifestAvailable(storeType, storagePath, content, streamingSessionId);
    }

    @Override
    public ByteBuffer loadFragment(final ContentSessionContext context, final SmoothStreamingURI fragmentUri) throws ContentException {
        final PlayableContent content = context.mContent;
        final String playbackSessionId = context.mAudioVideoUrls.mEncodeId;
        final File storagePath = context.mStoragePath;

        // A fragment found in memory is loaded from there. Otherwise the file store is tried
        // without a prior availability check, so any miss there is left for the file store to
        // report.
        if (mMemoryBackedStore.isFragmentAvailable(context.mSessionType, storagePath, content, playbackSessionId, fragmentUri)) {
            return mMemoryBackedStore.loadFragment(context.mSessionType, storagePath, content, playbackSessionId, fragmentUri);
        }
        return mFileBackedStore.loadFragment(ContentSessionType.CONTENT_CACHE, storagePath, content, playbackSessionId, fragmentUri);
    }

    @Override
    public ByteBuffer loadManifest(final ContentSessionType storeType,
                                   final File storagePath,
                                   final PlayableContent content,
                                   final String streamingSessionId) throws ContentException {
        // The manifest store takes precedence over the file cache, which takes precedence over
        // memory, and memory is the fallback with no availability check.
        if (shouldUseManifestContentStore && mManifestContentStore.isManifestAvailable(storeType, storagePath, content, streamingSessionId)) {
            return mManifestContentStore.loadManifest(storeType, storagePath, content, streamingSessionId);
        }
        if (mFileBackedStore.isManifestAvailable(ContentSessionType.CONTENT_CACHE, storagePath, content, streamingSessionId)) {
            return mFileBackedStore.loadManifest(ContentSessionType.CONTENT_CACHE, storagePath, content, streamingSessionId);
        }
        return mMemoryBackedStore.loadManifest(storeType, storagePath, content, streamingSessionId);
    }

    @Override
    public void releaseContent(final ContentSessionType storeType,
                               final File storagePath,
                               final PlayableContent content,
                               final String streamingSessionId) {
        // When enabled, the manifest store is released first. super then releases only the
        // memory-backed store, because getDelegate always returns it, so the file-backed store is
        // left untouched.
        if (shouldUseManifestContentStore) {
            mManifestContentStore.releaseContent(storeType, storagePath, content, streamingSessionId);
        }
        super.releaseContent(storeType, storagePath, content, streamingSessionId);
    }

    @Override
    public void releaseFragment(final ContentSessionContext context, final SmoothStreamingURI fragmentUri) {
        final PlayableContent content = context.mContent;
        final String playbackSessionId = context.mAudioVideoUrls.mEncodeId;
        final File storagePath = context.mStoragePath;


        // File references are released only when the file store holds some quality of the
        // fragment; the memory store is released through its context-based method.
        if (mFileBackedStore.isAnyFragmentAvailable(ContentSessionType.CONTENT_CACHE, storagePath, content, playbackSessionId, fragmentUri)) {
            mFileBackedStore.releaseFragmentReferences(ContentSessionType.CONTENT_CACHE, storagePath, content, playbackSessionId, fragmentUri);
        }
        mMemoryBackedStore.releaseFragment(context, fragmentUri);
    }

    @Override
    public void storeManifest(final ContentSessionType storeType,
                              final File storagePath,
                              final PlayableContent content,
                              final String streamingSessionId,
                              final InputStream inputStream,
                              final int storedItemSize,
                              final boolean storeCompressed) throws ContentException {
        // The manifest and its stream go to exactly one store: the manifest store when the flag is
        // set, otherwise super, which reaches the memory-backed store.
        if (shouldUseManifestContentStore) {
            mManifestContentStore.storeManifest(storeType, storagePath, content, streamingSessionId, inputStream, storedItemSize, storeCompressed);
        } else {
            super.storeManifest(storeType, storagePath, content, streamingSessionId, inputStream, storedItemSize, storeCompressed);
        }
    }

    @Override
    public boolean supportsCompressedManifests(final ContentSessionType sessionType) {
        // Follows the same flag as storeManifest, so the answer comes from the store that would
        // actually receive the manifest.
        if (shouldUseManifestContentStore) {
            return mManifestContentStore.supportsCompressedManifests(sessionType);
        }
        return super.supportsCompressedManifests(sessionType);
    }
}
