package com.amazon.avod.content.downloading;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provides a content view persistence mechanism to ensure that downloads can be resumed from after a restart.  This
 * interface also abstracts away the complexity of touching storage.
 */
public interface ContentViewPersistence {

    /**
     * Attempts to retrieve the cache manifest for the desired stream type.  This might go disk to retrieve the
     * view necessary to resume downloads from that stream type.
     *
     * @param streamType The stream type that is being managed by the download task
     * @return A content view that represents the downloads that have completed already.  Will return null if no
     * content view can be retrieved from disk.
     */
    CachedContentView getContentView(final StreamType streamType);

    /**
     * Stores a content view to the persistence mechanism for the given downloads task.
     *
     * @param cachedContentView The cache manifest that should be persisted.  Cannot be null
     * @param streamType The stream type that is being managed by the download task
     */
    void setContentView(final StreamType streamType, @Nonnull final CachedContentView cachedContentView);

    /**
     * Stores a set of init fragment uris so that the content session will ensure that only the last downloaded chunk
     * is left on disk.  This allows the media framework to resume from the latest fragment, yielding more optimal resume
     * downloads.
     *
     * @param streamType The stream type that is being managed by the download task
     * @param initFragments The init fragments that need to be preserved in storage.  Should be restricted to the current
     *                      quality and language.
     */
    void updateInitFragmentMap(final StreamType streamType, @Nonnull final Set<SmoothStreamingURI> initFragments);

    /**
     * Returns the latest init fragments that were persisted during that last session instances.
     *
     * @param streamType The stream type that is being managed by the download task
     * @return A set of init fragment uris that should be preserved if found on disk.
     */
    Set<SmoothStreamingURI> getInitFragments(final StreamType streamType);
}
