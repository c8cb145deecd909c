/*
 * A session-scoped store. Begin opens it for a content and session type, after which fragments and
 * stat files are stored, checked, loaded and released, and end closes it. Fragments are addressed
 * by SmoothStreamingURI and stat files by StreamIndex. Loads hand out ByteBuffers that must go
 * back through releaseBuffer.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.pmet.ContentStoreType;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A {@link ContentStore} that also keeps the fragments and stat files of a smooth streaming or
 * DASH session.
 */
public interface SmoothStreamingContentStore extends ContentStore {
    /**
     * Call this before any other per-session method. It receives the event bus and context the
     * session works with, and fails with ContentException.
     */
    void begin(PlayableContent content, ContentSessionType sessionType, ContentManagementEventBus eventBus,
            ContentSessionContext context) throws ContentException;

    /**
     * Takes the streaming session id, which storeFragment and validateAndStoreFragment also
     * receive.
     */
    void end(ContentSessionType sessionType, PlayableContent content, String streamingSessionId) throws ContentException;

    /**
     * Identifies the content by session type, storage path and playback session id rather than by
     * a ContentSessionContext, and throws no checked exception.
     */
    void deleteErroredContent(ContentSessionType sessionType, File storagePath, PlayableContent content,
            String playbackSessionId);

    void deleteErroredFragment(ContentSessionContext context, SmoothStreamingURI uri);

    void deleteFragmentAtQuality(ContentSessionType sessionType, File storagePath, PlayableContent content,
            String playbackSessionId, Integer chunkIndex, SmoothStreamingURI fragmentUri);

    /**
     * Given a fragment URI, returns another SmoothStreamingURI, or fails with ContentException.
     */
    SmoothStreamingURI getBestQualityAvailable(ContentSessionContext context, SmoothStreamingURI fragmentUri)
            throws ContentException;

    ContentStoreType getContentStoreType(ContentSessionType sessionType);

    boolean isAnyFragmentAvailable(ContentSessionContext context, SmoothStreamingURI uri);

    boolean isFragmentAvailable(ContentSessionContext context, SmoothStreamingURI fragmentUri);

    boolean isStatFileAvailable(ContentSessionContext context, StreamIndex streamIndex);

    /**
     * Pair each successful call with releaseBuffer, using the same session type.
     */
    ByteBuffer loadFragment(ContentSessionContext context, SmoothStreamingURI fragmentUri) throws ContentException;

    /**
     * Stat files are keyed by StreamIndex, not by fragment URI.
     */
    ByteBuffer loadStatFile(ContentSessionContext context, StreamIndex streamIndex) throws ContentException;

    /**
     * Returns a buffer got from {@link #loadFragment} or {@link #loadManifest}.
     */
    void releaseBuffer(ContentSessionType sessionType, ByteBuffer buffer);

    /**
     * Unlike releaseBuffer, this names the fragment by context and URI rather than by a buffer.
     */
    void releaseFragment(ContentSessionContext context, SmoothStreamingURI fragmentUri);

    /**
     * The caller supplies both the stream and its byte size.
     */
    void storeFragment(ContentSessionContext context, SmoothStreamingURI fragmentUri, InputStream inputStream,
            int fragmentSize, String streamingSessionId) throws ContentException;

    void storeStatFile(ContentSessionContext context, StreamIndex streamIndex, InputStream inputStream, int size)
            throws ContentException;

    /**
     * Takes the same inputs as storeFragment, plus a FragmentValidator for the incoming data.
     */
    void validateAndStoreFragment(ContentSessionContext context, SmoothStreamingURI fragmentUri,
            InputStream inputStream, int fragmentSize, FragmentValidator validator, String streamingSessionId)
            throws ContentException;
}
