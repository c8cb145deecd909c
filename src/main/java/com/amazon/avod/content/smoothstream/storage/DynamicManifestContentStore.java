/*
 * Keeps manifests in memory as direct ByteBuffers, keyed by a string id built from the session
 * type, root directory, content identifier and speed-profile allocation id, joined with '#'.
 * storeManifest copies a stream of known length into a new buffer and puts it under that id.
 * isManifestAvailable and loadManifest look up the same id. Both releaseContent overloads remove
 * every id that starts with the id built without an allocation id. Every map access holds mMutex;
 * the stream copy in storeManifest runs outside the lock, and only the final put is guarded.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An {@link ManifestContentStore} that stores and maintains a map of manifests in {@link ByteBuffer}s.
 * This store is useful when content needs to be stored temporarily and in-memory, e.g.
 * for dynamic manifests
 *
 * <p> This class is thread safe.
 *
 */
public class DynamicManifestContentStore implements ManifestContentStore {
    /**
     * Holds one buffer per manifest id, and a later store under the same id replaces the earlier
     * buffer. Within this class it is only touched inside synchronized(mMutex) blocks, though the
     * field is public.
     */
    public final Map<String, ByteBuffer> mManifestIdToManifestByteBufferMap;
    public final Object mMutex; /// used to ensure thread safety

    /**
     * Constructs the store.
     */
    public DynamicManifestContentStore(){
        // The map is a plain HashMap, so thread safety depends on every access going through
        // mMutex. The null check below cannot fail because the map is created here.
        final Map<String, ByteBuffer> manifestIdToManifestByteBufferMap = new HashMap<>();
        mMutex = new Object();
        mManifestIdToManifestByteBufferMap = Preconditions.checkNotNull(manifestIdToManifestByteBufferMap,
                "manifestIdToManifestByteBufferMap");
    }


    @Override
    public boolean supportsCompressedManifests(@Nonnull final ContentSessionType sessionType) {
        // Always false, and storeManifest rejects compressed input through its check on
        // isCompressed.
        return false;
    }

    @Override
    public void deleteAllContent(@Nonnull final ContentSessionType sessionType,
                                 @Nonnull final File contentRootDir) {

        Preconditions.checkNotNull(sessionType, "sessionType");
        // Clears every entry regardless of session type; contentRootDir is not consulted.
        synchronized (mMutex) {
            mManifestIdToManifestByteBufferMap.clear();
        }
    }

    @Override
    public boolean isManifestAvailable(@Nonnull final ContentSessionType sessionType,
                                       @Nonnull final File contentRootDir,
                                       @Nonnull final PlayableContent content,
                                       @Nullable final String speedProfileAllocationId) {
        Preconditions.checkNotNull(sessionType, "sessionType");

        synchronized (mMutex) {
            // The lookup depends only on the built id, so the same content under a different root
            // directory or allocation id is a separate entry.
            return mManifestIdToManifestByteBufferMap.containsKey(
                    buildManifestId(sessionType, contentRootDir, content, speedProfileAllocationId));
        }
    }

    @Override
    @Nonnull
    public ByteBuffer loadManifest(@Nonnull final ContentSessionType sessionType,
                                   @Nonnull final File contentRootDir,
                                   @Nonnull final PlayableContent content,
                                   @Nullable final String speedProfileAllocationId)
            throws ContentException {
        Preconditions.checkNotNull(sessionType, "sessionType");

        // The id is built outside the lock because it reads only the arguments.
        final String manifestId = buildManifestId(sessionType, contentRootDir, content, speedProfileAllocationId);
        synchronized (mMutex) {
            final ByteBuffer manifestBuffer = mManifestIdToManifestByteBufferMap.get(manifestId);
            if (manifestBuffer == null) {
                throw new ContentException(String.format(Locale.US,
                        "No corresponding manifest cached, manifest id: %s",
                        manifestId));
            }
            // Reset the position to beginning so that the calling method can start reading from the stream
            manifestBuffer.rewind();

            // The stored instance itself is returned, so each load rewinds that same buffer and
            // its position is shared with any other holder of it.
            return manifestBuffer;
        }
    }

    @Override
    public void releaseContent(@Nonnull final ContentSessionType sessionType,
                               @Nonnull final File contentRootDir,
                               @Nonnull final PlayableContent content,
                               @Nullable final String speedProfileAllocationId) {
        Preconditions.checkNotNull(sessionType, "sessionType");
        // Passing null leaves the allocation id off, so the prefix covers every entry for this
        // session type, directory and content. For example, the prefix "S#/a#X" removes both
        // "S#/a#X" and "S#/a#X#p", and speedProfileAllocationId is not used.
        final String manifestIdStart =
                buildManifestId(sessionType, contentRootDir, content, null);

        synchronized (mMutex) {
            // Removal goes through the iterator, so the key set can change during the walk without
            // a ConcurrentModificationException.
            final Iterator<String> manifestIds = mManifestIdToManifestByteBufferMap.keySet().iterator();

            while (manifestIds.hasNext()) {
                // Remove all entries with the given start
                if (manifestIds.next().startsWith(manifestIdStart)) {
                    manifestIds.remove();
                }
            }
        }
    }

    @Override
    public void storeManifest(@Nonnull final ContentSessionType sessionType,
                              @Nonnull final File contentRootDir,
                              @Nonnull final PlayableContent content,
                              @Nullable final String speedProfileAllocationId,
                              @Nonnull final InputStream data,
                              final int contentLength,
                              final boolean isCompressed)
            throws ContentException {
        Preconditions.checkNotNull(sessionType, "sessionType");
        Preconditions.checkNotNull(data, "data");

        try {
            // Compressed input fails this check with IllegalArgumentException, and
            // Throwables2.propagateIfWeakMode decides whether that is rethrown. If the exception
            // is swallowed, the bytes are copied and stored as they are.
            Preconditions.checkArgument(!isCompressed,
                    "compression not currently supported in memory content store");
        } catch (RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }

        // The scratch array has the full contentLength size, though each read fills at most its
        // first 131072 bytes. With contentLength 0 the loop never runs and an empty buffer is
        // stored.
        final byte[] buffer = new byte[contentLength];
        final ByteBuffer manifestByteBuffer = ByteBuffer.allocateDirect(contentLength);
        manifestByteBuffer.rewind();

        int totalBytesRead = 0;

        // Loops because InputStream.read may return fewer bytes than requested. For example,
        // contentLength 300000 needs at least three reads, of up to 131072, 131072 and 37856
        // bytes.
        while (totalBytesRead < contentLength) {
            final int bytesToRead = contentLength - totalBytesRead;
            try {
                // Read at most 128 KB per call
                final int bytesRead = data.read(buffer, 0,
                        Math.min(131072, bytesToRead));
                // A return of -1 means the stream ended before contentLength bytes arrived; the
                // loop stops and the length check below reports the shortfall.
                if (bytesRead != -1) {
                    manifestByteBuffer.put(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                } else {
                    break;
                }
            } catch (BufferOverflowException e) {
                // An overflow of the direct buffer is reported as DISK_ERROR and a stream read
                // failure as NETWORK_ERROR, both naming the manifest id.
                throw new ContentException(ContentException.ContentError.DISK_ERROR, String.format(Locale.US,
                        "Cannot store manifest stream with id %s in %s due"
                                + " to %s",
                        buildManifestId(sessionType, contentRootDir, content, speedProfileAllocationId),
                        getClass().getSimpleName(), e.getMessage()), null, null);

            } catch (IOException e) {
                throw new ContentException(ContentException.ContentError.NETWORK_ERROR, String.format(Locale.US,
                        "Cannot store manifest stream with id %s in %s due"
                                + " to %s",
                        buildManifestId(sessionType, contentRootDir, content, speedProfileAllocationId),
                        getClass().getSimpleName(), e.getMessage()), null, null);

            }
        }
        // Reached on an early end of stream. Nothing is stored, so any earlier buffer under the
        // same id stays in place.
        if (totalBytesRead != contentLength) {
            throw new ContentException(String.format(Locale.US,
                    "Could not copy entire stream to buffer, input length: %d bytes copied: %d",
                    contentLength, totalBytesRead));
        }

        // Only the finished buffer is published under the lock, with its position left at
        // contentLength; loadManifest rewinds it before handing it out.
        synchronized (mMutex) {
            mManifestIdToManifestByteBufferMap.put(
                    buildManifestId(sessionType, contentRootDir, content, speedProfileAllocationId),
                    manifestByteBuffer
            );
        }

    }

    /**
     * Forwards to the four-argument overload with a null allocation id, which that overload
     * ignores anyway because it always builds its prefix without one.
     */
    @Override
    public void releaseContent(@Nonnull final ContentSessionType sessionType,
        @Nonnull final File contentRootDir,
        @Nonnull final PlayableContent content,
        @Nullable final String speedProfileAllocationId,
        @Nonnull final Optional<DiskUtils.DeletionProgressListener> listener) {
        // In-memory store releases content synchronously; the listener is not used
        releaseContent(sessionType, contentRootDir, content, null);
    }

    /**
     * Appends the non-null parts after the session type, each preceded by '#', in a fixed order.
     * Session type S, directory /a, identifier X and allocation id p give "S#/a#X#p"; with a null
     * directory the result is "S#X#p".
     */
    public final String buildManifestId(@Nonnull final ContentSessionType sessionType,
                                   @Nullable final File contentRootDir,
                                   @Nullable final PlayableContent content,
                                   @Nullable final String speedProfileAllocationId) {
        Preconditions.checkNotNull(sessionType, "sessionType");

        final StringBuilder manifestId = new StringBuilder();
        manifestId.append(sessionType.toString());

        if (contentRootDir != null) {
            manifestId.append("#").append(contentRootDir.toString());
        }
        if (content != null) {
            manifestId.append("#").append(content.mUniqueIdentifier);
        }
        if (speedProfileAllocationId != null) {
            manifestId.append("#").append(speedProfileAllocationId);
        }

        return manifestId.toString();
    }

}
