/*
 * Stores each media track of a title in one file on disk: one video file plus one file per audio
 * track id. Progress is kept per file as a set of downloaded byte ranges in a JSON status file
 * under the content's storage path. Manifests, stat files, tmpfs mount updates and whole-content
 * deletion are passed to the wrapped FileBackedContentStore. begin and end count sessions per
 * content, and when the last session ends the content's entry is dropped and its media files are
 * closed. Fragment operations first call initializeIfNecessary, which loads the status file and
 * opens the media files. They then convert the fragment URI into a byte range inside its track
 * file, which is written, read, marked downloaded or marked undownloaded.
 */
package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingBufferPool;
import com.amazon.avod.pmet.ContentStoreType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of ContentStore that persist one content per single file on an underlying store.
 */
public class SingleFileContentStore implements MediaComponentContentStore {

    /**
     * Receives every manifest, stat-file, mount and whole-content deletion call; this class adds
     * only the per-track media file and byte-range status handling on top of it.
     */
    public final FileBackedContentStore mFileBackedContentStore;

    // maps content ID to the download content information
    public final Map<PlayableContent, SingleFileDownloadContent> mDownloadContentMap;
    // tracks the number of sessions references per ID
    public final Map<PlayableContent, Integer> mSessionCountPerContentMap;
    /**
     * Lends GrowableBuffer instances to validateAndStoreFragment, which hands one to the fragment
     * validator and returns it in its finally block.
     */
    public final SurgingBufferPool mSurgingBufferPool;

    /**
     * Constructs a new persistent content store.
     */
    public SingleFileContentStore(final FileBackedContentStore fileBackedContentStore) {
        // Both maps are plain HashMaps; begin, end and initializeIfNecessary guard them, including
        // the session counts, by synchronizing on mDownloadContentMap.
        final Map<PlayableContent, SingleFileDownloadContent> downloadContentMap = new HashMap<>();
        final Map<PlayableContent, Integer> sessionCountPerContentMap = new HashMap<>();
        final SurgingBufferPool surgingBufferPool = new SurgingBufferPool(2);
        // Only the fileBackedContentStore argument can actually be null here; the other three
        // values were created just above.
        mFileBackedContentStore = Preconditions.checkNotNull(fileBackedContentStore, "fileBackedContentStore");
        mDownloadContentMap = Preconditions.checkNotNull(downloadContentMap, "downloadContentMap");
        mSessionCountPerContentMap = Preconditions.checkNotNull(sessionCountPerContentMap, "sessionCountPerContentMap");
        mSurgingBufferPool = Preconditions.checkNotNull(surgingBufferPool, "surgingBufferPool");
    }

    @Override
    public void begin(final PlayableContent content, final ContentSessionType sessionType,
                      final ContentManagementEventBus eventBus, final ContentSessionContext sessionContext)
                throws ContentException {
        // The tmpfs mount is refreshed on every session start, before the reference count for the
        // content changes.
        mFileBackedContentStore.updateTmpfsMount();

        // The first begin for a content stores 1 and each later begin adds one, so two begins
        // followed by one end leave a count of 1 and keep the media files open.
        synchronized (mDownloadContentMap) {
            Integer sessionCount = mSessionCountPerContentMap.get(content);
            if (sessionCount == null) {
                mSessionCountPerContentMap.put(content, 1);
            } else {
                mSessionCountPerContentMap.put(content, sessionCount + 1);
            }
        }
    }

    @Override
    public void deleteAllContent(final ContentSessionType sessionType, final File contentDir) {
        // Deletion waits until the backing store has finished initializing, so it never runs
        // against a store that is still being set up.
        mFileBackedContentStore.waitForInitialization();
        mFileBackedContentStore.internalDeleteAllContent(sessionType, contentDir);
    }

    @Override
    public void deleteErroredContent(final ContentSessionType sessionType, final File contentDir,
                                     final PlayableContent content, final String encodeId) {
        // Releases the whole content through the backing store, not just the track that failed.
        mFileBackedContentStore.releaseContent(sessionType, contentDir, content, encodeId);
    }

    @Override
    public void deleteErroredFragment(final ContentSessionContext sessionContext, final SmoothStreamingURI ssURI) {
        // Unpacks the session context and uses the encode id from its audio-video URLs, then
        // treats the errored fragment exactly like a deleted one.
        deleteFragmentAtAllQualities(sessionContext.mSessionType, sessionContext.mStoragePath,
                sessionContext.mContent, sessionContext.mAudioVideoUrls.mEncodeId, ssURI);
    }

    /**
     * Marks the fragment's bytes as not downloaded in the track's status, so isFragmentAvailable
     * then reports false and the fragment can be fetched again. The status is not saved to disk
     * here; only storeFragment calls save. Any ContentException, including one from
     * initialization, is logged as a warning and not rethrown.
     */
    @Override
    public void deleteFragmentAtAllQualities(
            final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
            final String encodeId, final SmoothStreamingURI ssURI) {
        try {
            initializeIfNecessary(content, ssURI, storagePath);
            String mediaFileName = SingleFileStoreUtils.getFileNameFromSSU(ssURI);
            SingleFileDownloadContent singleFileDownloadContent
                    = mDownloadContentMap.get(content);

            DownloadContentStatus downloadContentStatus = singleFileDownloadContent.mDownloadContentStatus;
            MediaFileStatus mediaFileStatus = downloadContentStatus.getMediaFileStatus(mediaFileName);
            // This happens when the URI carries no quality and the track file was never
            // registered, because initializeIfNecessary returns early for such URIs.
            if (mediaFileStatus == null) {
                throw new ContentException(String.format(Locale.US,
                        "MediaFileStatus not found for mediaFilename: %s", mediaFileName));
            }
            // compute the byte range expected by the SSURI having the right bitrate
            final SmoothStreamingURI targetURI = ssURI.getSmoothStreamingUriForQuality(ssURI.mStream
                    .getQualityLevelLessThanEqual(ssURI.getChunkIndex(), mediaFileStatus.getBitrate()));
            // A track file holds only one bitrate, so the range is computed for the quality level
            // that matches the file's recorded bitrate, not for whatever quality the incoming URI
            // named.
            final ByteRange byteRange = ByteRange.fromSmoothStreamingURI(targetURI);
            // Only one thread at a time may update the downloadContentStatus
            synchronized (downloadContentStatus) {
                mediaFileStatus.markUnDownloaded(byteRange);
            }
        } catch (ContentException ex) {
            // Do not keep ContentException stack trace in the warn logs
            DLog.warnf("Failed to delete %s fragment at index %s with error %s",
                    ssURI.mStream.getType(), ssURI.getChunkIndex(), ex.getMessage());
        }

    }

    @Override
    public void deleteFragmentAtQuality(final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
            final String encodeId, final Integer qualityLevel, final SmoothStreamingURI ssURI) {
        // qualityLevel is no more use and hence deleting fragment at all qualities
        deleteFragmentAtAllQualities(sessionType, storagePath, content, encodeId, ssURI);
    }

    @Override
    public void end(final ContentSessionType sessionType, final PlayableContent content, final String encodeId) throws ContentException {
        // session type not needed in single file content
        synchronized (mDownloadContentMap) {
            // An end without a matching begin only logs a warning and returns without throwing.
            Integer sessionCount = mSessionCountPerContentMap.get(content);
            if (sessionCount == null) {
                DLog.warnf("Begin() for content %s has not been called before!", content.mUniqueIdentifier);
                return;
            }
            // The count is stored even when it reaches zero; a later begin then sees 0 and stores
            // 1, exactly as for a content seen for the first time.
            mSessionCountPerContentMap.put(content, sessionCount - 1);

            // This compares the value read before the decrement, so the branch runs only when the
            // last open session for the content ends.
            if (sessionCount == 1) {
                // no more reference to a session ID, we can release the mediaFiles associated to it
                SingleFileDownloadContent c = mDownloadContentMap
                        .remove(content);
                // No entry exists if no fragment operation ever ran for this content, because only
                // initializeIfNecessary creates entries.
                if (c == null) {
                    return;
                }
                // File names come from the status, and names that have no opened media file are
                // skipped.
                for (String mediaFileName : c.mDownloadContentStatus.getFileNames()) {
                    try {
                        MediaFile mediaFile = c.mFileNameMediaFileMap.get(mediaFileName);
                        if (mediaFile != null) {
                            mediaFile.close();
                        }
                    } catch (IOException ex) {
                        // The first close failure stops the loop and is rethrown as DISK_ERROR; by
                        // then the content's entry has already been removed from the map.
                        throw new ContentException(ContentException.ContentError.DISK_ERROR, ex.getMessage(), ex, null);
                    }
                }
            }
        }
    }

    /**
     * Returns the URI rewritten to the quality level that matches the track file's single recorded
     * bitrate. It does not check whether that fragment's bytes are downloaded yet.
     */
    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionType sessionType, final File storagePath,
                                                      final PlayableContent content, final String encodeId, final SmoothStreamingURI ssURI)
            throws ContentException {
        //Ensures the SingleFileDownloadContent for this content, and file-based media file for this track, is initialized
        initializeIfNecessary(content, ssURI, storagePath);

        SmoothStreamingURI maxQualityURL;
        SingleFileDownloadContent singleFileDownloadContent
                = mDownloadContentMap.get(content);
        if (singleFileDownloadContent == null) {
            throw new ContentException("No available bitrates.");
        }

        String mediaFileName = SingleFileStoreUtils.getFileNameFromSSU(ssURI);
        MediaFileStatus mediaFileStatus = singleFileDownloadContent
                .mDownloadContentStatus
                .getMediaFileStatus(mediaFileName);

        // This is null when the URI has no quality and the track file is not yet registered, for
        // the same reason as in deleteFragmentAtAllQualities.
        if (mediaFileStatus == null) {
            throw new ContentException("No available bitrates.");
        }
        QualityLevel qualityLevel = ssURI.mStream.getQualityLevelLessThanEqual(ssURI.getChunkIndex(), mediaFileStatus.getBitrate());
        maxQualityURL = ssURI.getSmoothStreamingUriForQuality(qualityLevel);

        return maxQualityURL;
    }


    /**
     * Every session type maps to FILESTORE.
     */
    @Override
    public ContentStoreType getContentStoreType(final ContentSessionType sessionType) {
        // session type not needed in single file content
        return ContentStoreType.FILESTORE;
    }

    @Override
    public void initialize() {
        mFileBackedContentStore.initialize();
    }

    /**
     * Makes sure the content has an entry and that the URI's track file is open and registered in
     * the status. The whole body runs under the map lock, so concurrent callers never load the
     * status file twice or open the same media file twice.
     */
    public void initializeIfNecessary(final PlayableContent content, final SmoothStreamingURI ssURI, final File storagePath)
            throws ContentException {
        synchronized (mDownloadContentMap) {
            String mediaFileName = SingleFileStoreUtils.getFileNameFromSSU(ssURI);

            SingleFileDownloadContent singleFileDownloadContent
                    = mDownloadContentMap.get(content);

            // A missing entry means this is the first use of the content since the store started,
            // or since its last session ended.
            if (singleFileDownloadContent == null) {
                try {
                    // This is the first time we are seeing this content, let's populate
                    // the file name to media file map with all the media file names and file handles
                    String mediaStatusFile = SingleFileStoreUtils.buildDownloadStatusFilePath(storagePath);
                    // The status comes from download_status.json under storagePath, via
                    // JsonDownloadContentStatus.fromFileOrNew. The map is filled first and then
                    // read back to get the new entry.
                    mDownloadContentMap.put(content, new SingleFileDownloadContent(new HashMap<String, MediaFile>(),
                            JsonDownloadContentStatus.fromFileOrNew(mediaStatusFile)));
                    singleFileDownloadContent
                            = mDownloadContentMap.get(content);
                    // Reopens every track file the status already lists, each at storagePath/name
                    // with the size recorded for it, so tracks downloaded earlier become usable
                    // again.
                    for (String mediaFilename : singleFileDownloadContent.mDownloadContentStatus.getFileNames()) {
                        if (singleFileDownloadContent.mFileNameMediaFileMap.containsKey(mediaFilename)) {
                            continue;
                        }
                        MediaFileStatus mediaFileStatus = singleFileDownloadContent
                                .mDownloadContentStatus
                                .getMediaFileStatus(mediaFilename);
                        String mediaFilePath = SingleFileStoreUtils.buildMediaFilePath(storagePath,
                                mediaFilename);
                        singleFileDownloadContent.mFileNameMediaFileMap
                                .put(mediaFilename, RandomAccessFileBasedMediaFile.newInstance(mediaFilePath,
                                        mediaFileStatus.getFileSizeBytes(), StorageHelper.Holder.sInstance));
                    }

                } catch (IOException ex) {
                    DLog.warnf(ex.getMessage());
                    throw new ContentException(ContentException.ContentError.DISK_ERROR,
                            ex.getMessage(), ex, null);
                }
            }
            // An already open file needs no more work. This is the usual path after the first call
            // for each track.
            if (singleFileDownloadContent.mFileNameMediaFileMap.containsKey(mediaFileName)) {
                return;
            }
            if (ssURI.mQuality == null) {
                // if this is an URI without quality we cannot add the file to the file name to media file map
                return;
            }

            try {
                StreamIndex streamIndex = ssURI.mStream;
                // Assuming chunks are 0-indexed, a stream with 120 chunks gives 119 here; that
                // last chunk's Range header defines where the file ends.
                int lastChunkIndex = streamIndex.getNumChunks() - 1;
                int bitrate = ssURI.mQuality.getBitrate();
                // The quality level is chosen for the requested chunk and the URI's bitrate, and
                // that level is then used to read the headers of the last chunk.
                QualityLevel qualityLevel = streamIndex.getQualityLevelLessThanEqual(ssURI.getChunkIndex(), bitrate);
                Map<String, String> lastChunkHeaders = streamIndex.getHeaders(qualityLevel, lastChunkIndex);
                String rangeHeaderValue = lastChunkHeaders.get("Range");
                ByteRange parseRange = ByteRange.fromString(rangeHeaderValue);
                // The range end is inclusive, so a last chunk ending at byte 4999 gives a file
                // size of 5000. This assumes the last chunk is the final piece of the file.
                long fileSize = parseRange.getEnd() + 1;

                // The new file's bitrate and size enter the status only in memory; they reach disk
                // on the next save, which storeFragment performs.
                singleFileDownloadContent.mDownloadContentStatus.addMediaFileStatus(mediaFileName,
                        bitrate, fileSize);
                String mediaFilePath = SingleFileStoreUtils.buildMediaFilePath(storagePath, mediaFileName);
                singleFileDownloadContent.mFileNameMediaFileMap
                        .put(mediaFileName, RandomAccessFileBasedMediaFile.newInstance(mediaFilePath,
                                fileSize, StorageHelper.Holder.sInstance));
            } catch (IOException ex) {
                DLog.warnf(ex.getMessage());
                throw new ContentException(ContentException.ContentError.DISK_ERROR,
                        ex.getMessage(), ex, null);
            }
        }
    }


    @Override
    public boolean isAnyFragmentAvailable(ContentSessionContext sessionContext, SmoothStreamingURI ssURI) {
        // With one file and one bitrate per track, asking about any quality is the same as asking
        // about this fragment.
        return isFragmentAvailable(sessionContext, ssURI);
    }

    @Override
    public boolean isFragmentAvailable(final ContentSessionType sessionType, final File storagePath, final PlayableContent content, final String encodeId,
            final SmoothStreamingURI ssURI) {
        // Any ContentException, for example a disk error while opening files, is logged and turned
        // into false rather than thrown.
        try {
            initializeIfNecessary(content, ssURI, storagePath);

            String mediaFileName = SingleFileStoreUtils.getFileNameFromSSU(ssURI);
            MediaFileStatus mediaFileStatus = mDownloadContentMap.get(content).mDownloadContentStatus
                    .getMediaFileStatus(mediaFileName);
            // A track with no registered file has nothing downloaded.
            if (mediaFileStatus == null) {
                return false;
            }

            //Normalize to the fragment being requested
            SmoothStreamingURI targetURI = ssURI;
            // Only a URI without a quality is moved to the stored bitrate. A URI that names a
            // quality keeps it, and its byte range is checked as is.
            if (targetURI.mQuality == null) {
                QualityLevel targetQuality = targetURI.mStream.getQualityLevelLessThanEqual(targetURI.getChunkIndex(), mediaFileStatus.getBitrate());
                targetURI = targetURI.getSmoothStreamingUriForQuality(targetQuality);
            }
            ByteRange byteRange = ByteRange.fromSmoothStreamingURI(targetURI);
            // The fragment counts as available only if its byte range is marked downloaded in the
            // track's status.
            return mediaFileStatus.isByteRangeDownloaded(byteRange);
        } catch (ContentException e) {
            DLog.warnf(e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isManifestAvailable(final ContentSessionType sessionType, final File storagePath, final PlayableContent content, final String encodeId) {
        return mFileBackedContentStore.isManifestAvailable(sessionType, storagePath, content, encodeId);
    }

    @Override
    public boolean isStatFileAvailable(final ContentSessionContext sessionContext, final StreamIndex index) {
        return mFileBackedContentStore.isStatFileAvailable(sessionContext, index);
    }

    @Override
    public ByteBuffer loadFragment(final ContentSessionContext sessionContext, final SmoothStreamingURI ssu)
            throws ContentException {
        // Unpacks the session context, including the encode id from its audio-video URLs, into the
        // explicit-argument overload.
        return loadFragment(sessionContext.mSessionType, sessionContext.mStoragePath, sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, ssu);
    }

    @Override
    public ByteBuffer loadManifest(final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
            final String encodeId) throws ContentException {
        return mFileBackedContentStore.loadManifest(sessionType, storagePath, content, encodeId);
    }

    @Override
    public ByteBuffer loadStatFile(final ContentSessionContext sessionContext, final StreamIndex index) throws ContentException {
        return mFileBackedContentStore.loadStatFile(sessionContext, index);
    }

    /**
     * Buffers returned by loadFragment are not pooled by this store, so there is nothing to
     * return.
     */
    @Override
    public void releaseBuffer(ContentSessionType sessionType, ByteBuffer byteBuffer) {
    }

    @Override
    public void releaseContent(final ContentSessionType sessionType, final File contentDir, final PlayableContent content,
            final String encodeId) {
        mFileBackedContentStore.releaseContent(sessionType, contentDir, content, encodeId);
    }

    @Override
    public void releaseFragment(final ContentSessionContext sessionContext, final SmoothStreamingURI ssURI) {
        // Releasing a fragment marks its bytes undownloaded in the track status, the same as
        // deleting it.
        deleteFragmentAtAllQualities(sessionContext.mSessionType, sessionContext.mStoragePath, sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, ssURI);
    }

    @Override
    public void releaseFragmentReferences(ContentSessionType sessionType, File storagePath,
            PlayableContent content, String encodeId, SmoothStreamingURI fragmentUrl) {
        // implementation is not required in single file content store
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(ContentSessionContext sessionContext, SmoothStreamingURI ssURI)
            throws ContentException {
        // Same unpacking of the session context as the other context-based overloads.
        return getBestQualityAvailable(sessionContext.mSessionType, sessionContext.mStoragePath, sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, ssURI);
    }

    @Override
    public boolean isFragmentAvailable(ContentSessionContext sessionContext, SmoothStreamingURI ssURI) {
        // Same unpacking of the session context as the other context-based overloads.
        return isFragmentAvailable(sessionContext.mSessionType, sessionContext.mStoragePath, sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, ssURI);
    }

    @Override
    public void storeFragment(final ContentSessionContext sessionContext, final SmoothStreamingURI ssURI, final InputStream inputStreamReader,
            final int contentLengthInBytes, final String requestURL) throws ContentException {
        // Same unpacking of the session context as the other context-based overloads.
        storeFragment(sessionContext.mSessionType, sessionContext.mStoragePath, sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, ssURI, inputStreamReader, contentLengthInBytes, requestURL);
    }

    @Override
    public void storeManifest(final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
            final String encodeId, final InputStream inputStreamReader, final int contentLengthInBytes, final boolean isCompressed)
            throws ContentException {
        mFileBackedContentStore.storeManifest(sessionType, storagePath, content, encodeId, inputStreamReader, contentLengthInBytes, isCompressed);
    }

    @Override
    public void storeStatFile(final ContentSessionContext sessionContext, final StreamIndex index, final InputStream inputStreamReader,
            final int contentLengthInBytes) throws ContentException {
        mFileBackedContentStore.storeStatFile(sessionContext, index, inputStreamReader, contentLengthInBytes);
    }

    @Override
    public boolean supportsCompressedManifests(ContentSessionType contentSessionType) {
        // Compressed manifest support is decided by the backing store's flag, whatever the session
        // type.
        return mFileBackedContentStore.mShouldStoreCompressedManifest;
    }
    @Override
    public void validateAndStoreFragment(final ContentSessionContext sessionContext, final SmoothStreamingURI ssURI,
                                         final InputStream inputStream, final int contentLengthInBytes,
                                         final FragmentValidator validator, final String requestUrl) throws ContentException {
        // Same unpacking of the session context as the other context-based overloads.
        validateAndStoreFragment(sessionContext.mSessionType, sessionContext.mStoragePath, sessionContext.mContent,
                sessionContext.mAudioVideoUrls.mEncodeId, ssURI, inputStream, contentLengthInBytes, validator, requestUrl);
    }

    @Override
    public boolean isAnyFragmentAvailable(
             final ContentSessionType sessionType, final File storagePath,
             final PlayableContent content, final String encodeId, final SmoothStreamingURI ssURI) {
        return isFragmentAvailable(sessionType, storagePath, content, encodeId, ssURI);
    }

    @Override
    public boolean isStatFileAvailable(final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
            final String encodeId, final StreamIndex index) {
        // The encodeId argument is not forwarded; the backing store always receives null for it
        // here.
        return mFileBackedContentStore.isStatFileAvailable(sessionType, storagePath, content, null, index);
    }

    @Override
    public ByteBuffer loadStatFile(final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
            final String encodeId, final StreamIndex index) throws ContentException {
        // As in isStatFileAvailable, the backing store receives null instead of encodeId.
        return mFileBackedContentStore.loadStatFile(sessionType, storagePath, content, null, index);
    }

    @Override
    public void releaseContent(final ContentSessionType sessionType, final File contentDir, final PlayableContent content,
            final String encodeId, final Optional<DiskUtils.DeletionProgressListener> progressListener) {
        // Passes the optional deletion progress listener straight through to the backing store.
        mFileBackedContentStore.releaseContent(sessionType, contentDir, content, encodeId, progressListener);
    }

    @Override
    public void storeStatFile(final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
                              final String encodeId, final StreamIndex index, final InputStream inputStreamReader,
                              final int contentLengthInBytes) throws ContentException {
        // As with the other stat-file overloads, the backing store receives null instead of
        // encodeId.
        mFileBackedContentStore.storeStatFile(sessionType, storagePath, content, null, index, inputStreamReader, contentLengthInBytes);
    }

    /**
     * Reads a fragment's bytes from its track file. It does not check the download status first.
     */
    @Override
    public ByteBuffer loadFragment(final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
            final String encodeId, final SmoothStreamingURI ssURI)
            throws ContentException {
        // session type not needed in single file content
        initializeIfNecessary(content, ssURI, storagePath);
        SingleFileDownloadContent singleFileDownloadContent = mDownloadContentMap.get(content);
        String mediaFileName = SingleFileStoreUtils.getFileNameFromSSU(ssURI);
        // The range is taken from the URI as given and is not adjusted to the stored bitrate,
        // unlike in isFragmentAvailable and deleteFragmentAtAllQualities.
        final ByteRange range = ByteRange.fromSmoothStreamingURI(ssURI);
        final MediaFile mediaFile = singleFileDownloadContent.mFileNameMediaFileMap.get(mediaFileName);
        try {
            return mediaFile.get(range);
        } catch (IOException ex) {
            DLog.warnf(ex.getMessage());
            throw new ContentException(ContentException.ContentError.DISK_ERROR, ex.getMessage(), ex, null);
        }
    }

    /**
     * Writes a fragment into its track file at the fragment's byte range and then records the
     * range as downloaded.
     */
    @Override
    public void storeFragment(final ContentSessionType sessionType, final File storagePath, final PlayableContent content, final String encodeId,
                              final SmoothStreamingURI ssURI, final InputStream inputStreamReader,
                              final int contentLengthInBytes, final String requestURL) throws ContentException {
        // session type not needed in single file content
        initializeIfNecessary(content, ssURI, storagePath);
        SingleFileDownloadContent singleFileDownloadContent
                = mDownloadContentMap.get(content);
        String mediaFileName = SingleFileStoreUtils.getFileNameFromSSU(ssURI);
        final ByteRange range = ByteRange.fromSmoothStreamingURI(ssURI);
        final MediaFile mediaFile = singleFileDownloadContent.mFileNameMediaFileMap.get(mediaFileName);

        final DownloadContentStatus downloadContentStatus = singleFileDownloadContent.mDownloadContentStatus;
        final MediaFileStatus mediaFileStatus = downloadContentStatus.getMediaFileStatus(mediaFileName);
        try {
            // The bytes are written before the status changes, so a failed write leaves the range
            // marked undownloaded. The status never claims bytes that were not written.
            mediaFile.put(inputStreamReader, range);
            // Only one thread at a time may update and save the downloadContentStatus
            synchronized (downloadContentStatus) {
                mediaFileStatus.markDownloaded(range);
                // Saving inside the lock means each save writes a status that includes this range
                // and any earlier completed marks.
                singleFileDownloadContent.mDownloadContentStatus.save();
            }
        } catch (IOException ex) {
            DLog.warnf(ex.getMessage());
            throw new ContentException(ContentException.ContentError.DISK_ERROR, ex.getMessage(), ex, null);
        }
    }

    @Override
    public void validateAndStoreFragment(final ContentSessionType sessionType, final File storagePath, final PlayableContent content,
                                         final String encodeId, final SmoothStreamingURI ssURI, final InputStream inputStream,
                                         final int contentLengthInBytes, final FragmentValidator validator,
                                         final String requestUrl) throws ContentException {
        // The borrowed buffer is handed to the validator and must go back to the pool, which the
        // finally block does.
        final GrowableBuffer buffer = mSurgingBufferPool.requestResource();
        InputStream validatedInputStream = null;
        try {
            final String url = ssURI.getAbsoluteUrl(requestUrl);
            validatedInputStream = validator.openValidatedStream(inputStream, contentLengthInBytes, ssURI.isAudio(), buffer, URLUtils.nullWhenMalformed(url));
            // The validated stream, not the raw input, is what storeFragment writes, together with
            // the original content length and request URL.
            storeFragment(sessionType, storagePath, content, encodeId, ssURI, validatedInputStream, contentLengthInBytes, requestUrl);
        } finally {
            // The buffer is returned whether validation or storing succeeded or threw.
            mSurgingBufferPool.releaseResource(buffer);
            try {
                // validatedInputStream is still null if building the URL or opening the validated
                // stream failed, and Guava's Closeables.close accepts a null argument.
                Closeables.close(validatedInputStream, true);
            } catch (IOException ignored) {
                // exceptions are swallowed by Closeables.close
            }
        }
    }
}
