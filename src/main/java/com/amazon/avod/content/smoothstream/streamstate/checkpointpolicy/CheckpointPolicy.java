/*
 * Saves and restores two things per StreamType: the cached content view and the set of init
 * fragment URIs, each with its own checkpoint and rebuild pair.
 */
package com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView;

import java.util.Set;

/**
 * Saves what content of a stream is downloaded, so that a later session can start from it.
 */
public interface CheckpointPolicy {
    void checkpoint(StreamType streamType, CachedContentView cachedContentView);

    void checkpointInitFragments(StreamType streamType, Set<SmoothStreamingURI> initFragments);

    /**
     * @return the saved view of the stream's content, or null when nothing was saved
     */
    CachedContentView rebuildFromCheckpoint(StreamType streamType);

    /**
     * The counterpart of checkpointInitFragments, keyed by the same StreamType.
     */
    Set<SmoothStreamingURI> rebuildInitFragmentsFromCheckpoint(StreamType streamType);
}
