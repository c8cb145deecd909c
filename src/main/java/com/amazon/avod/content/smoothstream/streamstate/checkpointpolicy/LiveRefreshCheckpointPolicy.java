/*
 * Checkpoints stream state by passing each content view and init-fragment set straight to a
 * ContentViewPersistence, keyed by stream type, and reads them back from the same object on
 * rebuild. Writes run synchronously on the caller's thread. Rebuild methods never return null: a
 * missing view or set is replaced with a new empty one.
 */
package com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy;

import com.amazon.avod.content.downloading.ContentViewPersistence;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public class LiveRefreshCheckpointPolicy implements CheckpointPolicy {

    /**
     * Both the checkpoint and rebuild paths go through this one object, so what a checkpoint
     * writes for a stream type is what the next rebuild for that type reads.
     */
    public ContentViewPersistence mContentViewPersistence;

    public LiveRefreshCheckpointPolicy(@Nonnull ContentViewPersistence contentViewPersistence) {
        // Fails at construction with a NullPointerException naming the argument, rather than at
        // the first checkpoint.
        Preconditions.checkNotNull(contentViewPersistence, "contentViewPersistence");

        mContentViewPersistence = contentViewPersistence;
    }

    @Override
    public void checkpoint(@Nonnull StreamType streamType, @Nonnull CachedContentView cachedContentView) {
        mContentViewPersistence.setContentView(streamType, cachedContentView);
    }

    @Override
    public void checkpointInitFragments(@Nonnull StreamType streamType, @Nonnull Set<SmoothStreamingURI> initFragments) {
        mContentViewPersistence.updateInitFragmentMap(streamType, initFragments);
    }

    @Override
    public CachedContentView rebuildFromCheckpoint(@Nonnull StreamType streamType) {
        CachedContentView rebuiltView = mContentViewPersistence.getContentView(streamType);
        // A stream with nothing persisted yet starts from an empty view instead of null, so
        // callers need no null check.
        if (rebuiltView == null) {
            return new CachedContentView();
        } else {
            return rebuiltView;
        }
    }

    @Override
    public Set<SmoothStreamingURI> rebuildInitFragmentsFromCheckpoint(@Nonnull StreamType streamType) {
        Set<SmoothStreamingURI> uris = mContentViewPersistence.getInitFragments(streamType);
        // Init fragments follow the same rule: null becomes a new mutable HashSet, and a persisted
        // set is returned as it came from persistence.
        if (uris == null) {
            return new HashSet<>();
        } else {
            return uris;
        }
    }
}
