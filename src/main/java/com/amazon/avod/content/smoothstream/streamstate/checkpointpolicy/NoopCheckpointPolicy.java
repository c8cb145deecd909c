/*
 * Checkpoint policy that keeps nothing. Both checkpoint methods discard their input, and each
 * rebuild returns a newly created empty view or set, so every stream rebuilds with no cached
 * state.
 */
package com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public class NoopCheckpointPolicy implements CheckpointPolicy {
    /**
     * Each call builds a new instance, so one caller's changes never show up in another stream's
     * rebuilt view.
     */
    @Override
    public CachedContentView rebuildFromCheckpoint(@Nonnull final StreamType streamType) {
        return new CachedContentView();
    }

    @Override
    public Set<SmoothStreamingURI> rebuildInitFragmentsFromCheckpoint(@Nonnull StreamType streamType) {
        return new HashSet<>();
    }

    /**
     * The view is dropped, which is why rebuildFromCheckpoint has nothing to return but an empty
     * one.
     */
    @Override
    public void checkpoint(@Nonnull StreamType streamType, @Nonnull CachedContentView cachedContentView) {
    }

    @Override
    public void checkpointInitFragments(@Nonnull StreamType streamType, @Nonnull Set<SmoothStreamingURI> initFragments) {
    }

}
