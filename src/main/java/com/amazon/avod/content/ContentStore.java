/*
 * Contract for storing, loading, releasing and deleting a title's stored content, with every call
 * keyed by session type and storage path. Manifests go in through storeManifest as a stream and
 * come back from loadManifest as a ByteBuffer.
 */
package com.amazon.avod.content;

import com.amazon.avod.fileio.DiskUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Stores the content of a title (its manifest and the data under its storage path) per
 * {@link ContentSessionType}.
 */
public interface ContentStore {
    void deleteAllContent(ContentSessionType sessionType, File storagePath);

    /**
     * Takes a playback session id, while loading and storing take a streaming session id.
     */
    boolean isManifestAvailable(ContentSessionType sessionType, File storagePath, PlayableContent content,
            String playbackSessionId);

    ByteBuffer loadManifest(ContentSessionType sessionType, File storagePath, PlayableContent content,
            String streamingSessionId) throws ContentException;

    /**
     * storedItemSize and storeCompressed come with the stream; supportsCompressedManifests tells
     * per session type whether compressed manifests are supported.
     */
    void storeManifest(ContentSessionType sessionType, File storagePath, PlayableContent content,
            String streamingSessionId, InputStream inputStream, int storedItemSize, boolean storeCompressed)
            throws ContentException;

    boolean supportsCompressedManifests(ContentSessionType sessionType);

    void releaseContent(ContentSessionType sessionType, File storagePath, PlayableContent content,
            String streamingSessionId);

    /**
     * Same as the shorter overload, but can report deletion progress to the optional listener.
     */
    void releaseContent(ContentSessionType sessionType, File storagePath, PlayableContent content,
            String streamingSessionId, Optional<DiskUtils.DeletionProgressListener> deletionProgressListener);
}
