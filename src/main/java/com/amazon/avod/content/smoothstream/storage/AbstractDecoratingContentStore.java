/*
 * Forwards every SmoothStreamingContentStore operation to a store picked per call by getDelegate,
 * which subclasses implement to map a ContentSessionType to a concrete store. Operations that take
 * a ContentSessionType route on that argument, while those that take a ContentSessionContext route
 * on the context's mSessionType field, so calls made with the same context reach the same
 * delegate. Arguments are passed on unchanged, including the session type itself, so the chosen
 * store sees the type it was chosen by. A subclass changes routing for one operation by overriding
 * that method, and any method it leaves alone keeps this plain forwarding.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.pmet.ContentStoreType;
import com.google.common.base.Optional;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A simple decorator base class for {@link SmoothStreamingContentStore} that stores the path from ContentSessionType to specific content
 * stores.
 */
public abstract class AbstractDecoratingContentStore implements SmoothStreamingContentStore {
    /**
     * Defines what specific {@link SmoothStreamingContentStore} a given {@link ContentSessionType} uses for handling its operations.
     */
    public abstract SmoothStreamingContentStore getDelegate(ContentSessionType sessionType);

    @Override
    public void begin(final PlayableContent content,
                      final ContentSessionType sessionType,
                      final ContentManagementEventBus eventBus,
                      final ContentSessionContext context) throws ContentException {
        // begin and end for one session reach the same store only while the session type stays the
        // same between them, because each call looks up its delegate afresh.
        getDelegate(sessionType).begin(content, sessionType, eventBus, context);
    }

    @Override
    public void deleteAllContent(final ContentSessionType storeType,
                                 final File storagePath) {
        // Deletion is handled entirely by the selected store; this class holds no fields, so it
        // keeps no record of what was stored and clears nothing itself.
        getDelegate(storeType).deleteAllContent(storeType, storagePath);
    }

    @Override
    public void deleteErroredContent(final ContentSessionType storeType,
                                     final File storagePath,
                                     final PlayableContent content,
                                     final String playbackSessionId) {
        getDelegate(storeType).deleteErroredContent(storeType, storagePath, content, playbackSessionId);
    }

    @Override
    public void deleteErroredFragment(final ContentSessionContext context, final SmoothStreamingURI uri) {
        // The fragment's store is found from context.mSessionType, so for the delete to reach the
        // fragment, the context must carry the session type under which it was stored.
        getDelegate(context.mSessionType).deleteErroredFragment(context, uri);
    }

    @Override
    public void deleteFragmentAtQuality(final ContentSessionType storeType,
                                        final File storagePath,
                                        final PlayableContent content,
                                        final String playbackSessionId,
                                        final Integer chunkIndex,
                                        final SmoothStreamingURI fragmentUri) {
        // chunkIndex is a boxed Integer and reaches the delegate exactly as given, including null;
        // this class neither unboxes nor checks it.
        getDelegate(storeType).deleteFragmentAtQuality(storeType, storagePath, content, playbackSessionId, chunkIndex, fragmentUri);
    }

    @Override
    public void end(final ContentSessionType storeType,
                    final PlayableContent content,
                    final String streamingSessionId) throws ContentException {
        getDelegate(storeType).end(storeType, content, streamingSessionId);
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionContext context, final SmoothStreamingURI fragmentUri)
            throws ContentException {
        // Quality selection is left wholly to the delegate, and any ContentException it throws
        // propagates to the caller unchanged.
        return getDelegate(context.mSessionType).getBestQualityAvailable(context, fragmentUri);
    }

    @Override
    public ContentStoreType getContentStoreType(final ContentSessionType sessionType) {
        // Reports the store type of whichever delegate the session type selects, so one instance
        // can answer differently for different session types.
        return getDelegate(sessionType).getContentStoreType(sessionType);
    }

    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionContext context, final SmoothStreamingURI uri) {
        return getDelegate(context.mSessionType).isAnyFragmentAvailable(context, uri);
    }

    @Override
    public boolean isFragmentAvailable(final ContentSessionContext context, final SmoothStreamingURI fragmentUri) {
        return getDelegate(context.mSessionType).isFragmentAvailable(context, fragmentUri);
    }

    @Override
    public boolean isManifestAvailable(final ContentSessionType storeType,
                                       final File storagePath,
                                       final PlayableContent content,
                                       final String playbackSessionId) {
        return getDelegate(storeType).isManifestAvailable(storeType, storagePath, content, playbackSessionId);
    }

    @Override
    public boolean isStatFileAvailable(final ContentSessionContext context, final StreamIndex streamIndex) {
        return getDelegate(context.mSessionType).isStatFileAvailable(context, streamIndex);
    }

    @Override
    public ByteBuffer loadFragment(final ContentSessionContext context, final SmoothStreamingURI fragmentUri) throws ContentException {
        // The returned buffer comes from the delegate. releaseBuffer routes on its own storeType
        // argument, so the buffer returns to the store that produced it only if that type selects
        // this same delegate.
        return getDelegate(context.mSessionType).loadFragment(context, fragmentUri);
    }

    @Override
    public ByteBuffer loadManifest(final ContentSessionType storeType,
                                   final File storagePath,
                                   final PlayableContent content,
                                   final String streamingSessionId) throws ContentException {
        return getDelegate(storeType).loadManifest(storeType, storagePath, content, streamingSessionId);
    }

    @Override
    public ByteBuffer loadStatFile(final ContentSessionContext context, final StreamIndex streamIndex) throws ContentException {
        return getDelegate(context.mSessionType).loadStatFile(context, streamIndex);
    }

    @Override
    public void releaseBuffer(final ContentSessionType storeType, final ByteBuffer buffer) {
        // Routing uses storeType alone; the buffer is not inspected to find which store created
        // it.
        getDelegate(storeType).releaseBuffer(storeType, buffer);
    }

    @Override
    public void releaseContent(final ContentSessionType storeType,
                               final File storagePath,
                               final PlayableContent content,
                               final String streamingSessionId) {
        getDelegate(storeType).releaseContent(storeType, storagePath, content, streamingSessionId);
    }

    @Override
    public void releaseFragment(final ContentSessionContext context, final SmoothStreamingURI fragmentUri) {
        getDelegate(context.mSessionType).releaseFragment(context, fragmentUri);
    }

    @Override
    public void storeFragment(final ContentSessionContext context,
                              final SmoothStreamingURI fragmentUri,
                              final InputStream inputStream,
                              final int fragmentSize,
                              final String streamingSessionId) throws ContentException {
        // fragmentSize is forwarded as given, and the stream is handed over unread, so the
        // delegate alone decides how much of it is consumed.
        getDelegate(context.mSessionType).storeFragment(context, fragmentUri, inputStream, fragmentSize, streamingSessionId);
    }

    @Override
    public void storeManifest(final ContentSessionType storeType,
                              final File storagePath,
                              final PlayableContent content,
                              final String streamingSessionId,
                              final InputStream inputStream,
                              final int storedItemSize,
                              final boolean storeCompressed) throws ContentException {
        // This class does not consult supportsCompressedManifests before forwarding
        // storeCompressed.
        getDelegate(storeType).storeManifest(storeType, storagePath, content, streamingSessionId, inputStream, storedItemSize, storeCompressed);
    }

    @Override
    public void storeStatFile(final ContentSessionContext context, final StreamIndex streamIndex, final InputStream inputStream, final int size)
            throws ContentException {
        // Stat files use the same context-based routing as fragments, so they reach the same
        // delegate as that session's fragment calls.
        getDelegate(context.mSessionType).storeStatFile(context, streamIndex, inputStream, size);
    }

    @Override
    public boolean supportsCompressedManifests(final ContentSessionType sessionType) {
        return getDelegate(sessionType).supportsCompressedManifests(sessionType);
    }

    @Override
    public void validateAndStoreFragment(final ContentSessionContext context,
                                         final SmoothStreamingURI fragmentUri,
                                         final InputStream inputStream,
                                         final int fragmentSize,
                                         final FragmentValidator validator,
                                         final String streamingSessionId) throws ContentException {
        // The validator is forwarded for the delegate to apply; nothing is validated here before
        // the stream is handed on.
        getDelegate(context.mSessionType).validateAndStoreFragment(context, fragmentUri, inputStream, fragmentSize, validator,
                streamingSessionId);
    }

    @Override
    public void releaseContent(final ContentSessionType storeType,
                               final File storagePath,
                               final PlayableContent content,
                               final String streamingSessionId,
                               final Optional<DiskUtils.DeletionProgressListener> deletionProgressListener) {
        // This overload is routed independently of the four-argument releaseContent, so a subclass
        // that overrides only that form leaves this one going straight to the delegate.
        getDelegate(storeType).releaseContent(storeType, storagePath, content, streamingSessionId, deletionProgressListener);
    }

}
