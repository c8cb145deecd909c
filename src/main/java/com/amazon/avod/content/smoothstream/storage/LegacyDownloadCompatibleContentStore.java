/*
 * Maps the context-based and manifest calls of the decorating store onto one
 * MediaComponentContentStore, whatever the session type. Context-based calls unpack the session
 * type, storage path and content from ContentSessionContext and pass null in the fourth position.
 * Manifest calls instead pass a copy of the content with its optional field cleared by
 * removeAudioTrackId, plus a null allocation id, so contents differing only in that field resolve
 * to the same manifest. Apart from the delegate reference, the class keeps no state.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of a {@link AbstractDecoratingContentStore} to make the playback content store
 * work with the files stored by downloads.
 *
 * This class is thread safe
 */
public class LegacyDownloadCompatibleContentStore extends AbstractDecoratingContentStore {
	/**
	 * Set once in the constructor without a null check; every call is forwarded to it.
	 */
	public final MediaComponentContentStore mMediaStore;

	/**
	 * Creates a {@link LegacyDownloadCompatibleContentStore} which delegates to the specified store.
	 *
	 * @param mediaStore a valid {@link MediaComponentContentStore} that this class should decorate
	 */
	public LegacyDownloadCompatibleContentStore(MediaComponentContentStore mediaStore) {
		mMediaStore = mediaStore;
	}

	@Override
	public SmoothStreamingContentStore getDelegate(ContentSessionType sessionType) {
		// The session type is ignored, so all session types share one delegate.
		return mMediaStore;
	}

	@Override
	public SmoothStreamingURI getBestQualityAvailable(final ContentSessionContext context,
				final SmoothStreamingURI filterUri) throws ContentException {
		// Unlike the manifest methods, fragment calls pass context.mContent unchanged.
		return mMediaStore.getBestQualityAvailable(
				context.mSessionType, context.mStoragePath, context.mContent, null, filterUri);
	}

	@Override
	public boolean isAnyFragmentAvailable(final ContentSessionContext context, final SmoothStreamingURI ssu) {
		return mMediaStore.isAnyFragmentAvailable(context.mSessionType, context.mStoragePath,
				context.mContent, null, ssu);
	}

	@Override
	public boolean isFragmentAvailable(final ContentSessionContext context, final SmoothStreamingURI ssu) {
		return mMediaStore.isFragmentAvailable(context.mSessionType, context.mStoragePath,
				context.mContent, null, ssu);
	}

    @Override
    public boolean isManifestAvailable(@Nonnull final ContentSessionType sessionType,
                                       @Nonnull final File contentRootDir,
                                       @Nonnull final PlayableContent content,
                                       @Nullable final String speedProfileAllocationId) {
    	// Only consider Content ID for manifest lookup
    	final PlayableContent strippedContentInfo = removeAudioTrackId(content);
        // The allocation id is dropped too, so manifest lookups ignore it along with the cleared
        // field.
        return mMediaStore.isManifestAvailable(sessionType, contentRootDir,
                strippedContentInfo, null);
    }

    @Override
	public boolean isStatFileAvailable(final ContentSessionContext context, final StreamIndex index) {
		return mMediaStore.isStatFileAvailable(context.mSessionType, context.mStoragePath,
				context.mContent, null, index);
	}

	@Override
	public ByteBuffer loadFragment(final ContentSessionContext context, final SmoothStreamingURI ssu)
			throws ContentException {
		return mMediaStore.loadFragment(context.mSessionType, context.mStoragePath,
				context.mContent, null, ssu);
	}

    @Override
    @Nonnull
    public ByteBuffer loadManifest(@Nonnull final ContentSessionType sessionType,
                                   @Nonnull final File contentRootDir,
                                   @Nonnull final PlayableContent content,
                                   @Nullable final String speedProfileAllocationId)
            throws ContentException {
    	// Only consider Content ID for manifest lookup
    	final PlayableContent strippedContentInfo = removeAudioTrackId(content);
        // Must use the same stripped content and null allocation id as storeManifest, or a stored
        // manifest would not be found.
        return mMediaStore.loadManifest(sessionType, contentRootDir, strippedContentInfo,
                null);
    }

	@Override
	public ByteBuffer loadStatFile(final ContentSessionContext context, final StreamIndex index)
			throws ContentException {
		return mMediaStore.loadStatFile(context.mSessionType, context.mStoragePath,
				context.mContent, null, index);
	}

	@Override
	public void releaseFragment(final ContentSessionContext context, final SmoothStreamingURI ssu) {
		// Releasing one fragment deletes it at every quality the delegate holds, not only at the
		// quality in ssu.
		mMediaStore.deleteFragmentAtAllQualities(context.mSessionType, context.mStoragePath,
				context.mContent, null, ssu);
	}

	@Override
	public void storeFragment(final ContentSessionContext context, final SmoothStreamingURI ssu,
			final InputStream data, final int dataLength, final String encodeDirectoryName) throws ContentException {
		// The encode directory name is forwarded unchanged, with null again in the fourth
		// position.
		mMediaStore.storeFragment(context.mSessionType, context.mStoragePath,
				context.mContent, null, ssu, data, dataLength, encodeDirectoryName);
	}

    @Override
    public void storeManifest(@Nonnull final ContentSessionType sessionType,
                              @Nonnull final File contentRootDir,
                              @Nonnull final PlayableContent content,
                              @Nullable final String speedProfileAllocationId,
                              @Nonnull final InputStream data,
                              final int dataLength,
                              final boolean isCompressed)
            throws ContentException {
    	// Only consider Content ID for manifest lookup
    	final PlayableContent strippedContentInfo = removeAudioTrackId(content);
        // Stored under the stripped content, matching the keys that isManifestAvailable and
        // loadManifest build.
        mMediaStore.storeManifest(sessionType, contentRootDir, strippedContentInfo,
                null, data, dataLength, isCompressed);
    }

    /**
     * Returns a copy of the specified {@link PlayableContent} without an audio track Id, so that
     * manifests are looked up by content id only.
     */
    public final PlayableContent removeAudioTrackId(final PlayableContent content) {
		// A null content fails here with NullPointerException before any delegate call. The copy
		// keeps the title id and the trailer and recap flags, sets the optional field to absent
		// and leaves the argument unmodified.
		Preconditions.checkNotNull(content, "content");

		// Build a new content without audio track id, leaving the original untouched
		return new PlayableContent(
				content.mTitleId,
				content.mIsTrailer,
				content.mIsRapidRecap,
				Optional.<String>absent());
	}

	@Override
	public void validateAndStoreFragment(final ContentSessionContext context,
				final SmoothStreamingURI ssu, final InputStream stream, final int dataLength,
				final FragmentValidator idv, final String encodeDirectoryName) throws ContentException {
		// The delegate runs the supplied validator; this class adds no checks of its own.
		mMediaStore.validateAndStoreFragment(context.mSessionType, context.mStoragePath,
				context.mContent, null, ssu, stream, dataLength, idv, encodeDirectoryName);
	}

	@Override
	public void storeStatFile(final ContentSessionContext context, final StreamIndex streamIndex,
				final InputStream data, final int dataLength) throws ContentException {
		// Forwarded with the stream index unchanged and null in the fourth position, like the
		// other context-based calls.
		mMediaStore.storeStatFile(context.mSessionType, context.mStoragePath,
				context.mContent, null, streamIndex, data, dataLength);

	}

}
