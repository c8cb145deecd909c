package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentSessionType;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A composite implementation of {@link SmoothStreamingContentStore}. This store binds the various {@link ContentSessionType}s to specific
 * implementations of {@link SmoothStreamingContentStore} to handle the types' corresponding sessions.
 */
public class CompositeSmoothStreamingContentStore extends AbstractDecoratingContentStore {

    public final Map<ContentSessionType, SmoothStreamingContentStore> mSessionTypeStoreMap;

    /**
     * Constructs an instance of this store. This store binds the different session types to the
     * {@link SmoothStreamingContentStore} implementation it will delegate to.
     */
    public CompositeSmoothStreamingContentStore(
            final MemoryBackedContentStore memoryBackedStore,
            final FileBackedContentStore fileBackedStore,
            final DynamicManifestContentStore manifestStore) {

        // The legacy store and the cache-aware store both wrap the same file-backed instance that
        // serves CONTENT_CACHE, so all of them share one on-disk store.
        final SmoothStreamingContentStore legacyContentStore = new LegacyDownloadCompatibleContentStore(fileBackedStore);
        final SmoothStreamingContentStore dynamicDownloadingStore = new CacheAwareContentStore(memoryBackedStore, fileBackedStore, manifestStore);

        // Session types that are not put into this map have no delegate. getDelegate returns null
        // for them, and every forwarded call then throws.
        final Map<ContentSessionType, SmoothStreamingContentStore> sessionTypeStoreMap = Maps.newEnumMap(ContentSessionType.class);

        sessionTypeStoreMap.put(ContentSessionType.CONTENT_CACHE, fileBackedStore);
        sessionTypeStoreMap.put(ContentSessionType.STREAMING, dynamicDownloadingStore);
        sessionTypeStoreMap.put(ContentSessionType.STREAMING_CONTINUOUS, dynamicDownloadingStore);
        sessionTypeStoreMap.put(ContentSessionType.LIVE_CACHE, dynamicDownloadingStore);
        sessionTypeStoreMap.put(ContentSessionType.DOWNLOAD, legacyContentStore);
        sessionTypeStoreMap.put(ContentSessionType.PROGRESSIVE_PLAYBACK, legacyContentStore);

        mSessionTypeStoreMap = sessionTypeStoreMap;
    }

    @Override
    public SmoothStreamingContentStore getDelegate(final ContentSessionType sessionType) {
        // Returns null for any session type that is not in the map.
        return mSessionTypeStoreMap.get(sessionType);
    }
}
