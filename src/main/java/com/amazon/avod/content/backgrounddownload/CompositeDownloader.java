/*
 * Combines a list of per-file download tasks into one task. Size queries add up the children's
 * values, the playable ratio takes the highest child value, and start and stop go to every child
 * before one start or stop event is posted for the content. The static factory builds one
 * SingleFileDownloader per stream URI, all sharing a single JSON download-status object loaded
 * from or created for the media directory. It then registers the composite on the event bus. From
 * then on, each download-update event compares summed downloaded bytes with summed total bytes,
 * and the first match posts the completion events.
 */
package com.amazon.avod.content.backgrounddownload;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentEventDownloadUpdate;
import com.amazon.avod.content.event.ContentEventDownloaded;
import com.amazon.avod.content.event.ContentEventStartDownloading;
import com.amazon.avod.content.event.ContentEventStopDownloading;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRange;
import com.amazon.avod.content.smoothstream.storage.singlefile.JsonDownloadContentStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFileStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.RandomAccessFileBasedMediaFile;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileStoreUtils;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Use single instance of CompositeDownloader to manage complete download of PlayableContent
 *
 * <p>
 *     CompositeDownloader could be used to download any multi piece Content.
 * </p>
 */
public class CompositeDownloader implements DownloadTask {
    /**
     * Set once the completion events have been posted so later update events do not post them
     * again; nothing in this class resets it.
     */
    public boolean mSentDownloadedEvent = false;
    public final ContentManagementEventBus mContentManagementEventBus;
    public final PlayableContent mContent;
    /**
     * Children whose progress and sizes are aggregated; the list passed to the constructor is kept
     * as given.
     */
    public List<DownloadTask> mDownloadTasks;

    public CompositeDownloader(final List<DownloadTask> downloadTasks,
                               final ContentManagementEventBus contentManagementEventBus,
                               final PlayableContent content) {
        mDownloadTasks = Preconditions.checkNotNull(downloadTasks, "downloadTasks");
        mContentManagementEventBus = Preconditions.checkNotNull(contentManagementEventBus,
                "contentManagementEventBus");
        mContent = Preconditions.checkNotNull(content, "playableContent");
    }

    /**
     * @return the number of bytes downloaded so far
     */
    @Override
    public long getDownloadedSizeBytes() {
        // With an empty task list this returns 0, which equals getTotalSizeBytes, so the
        // completion check in handleDownloadUpdateEvent would pass on the first update event.
        long downloadedSizeBytes = 0;
        for (final DownloadTask downloadTask : mDownloadTasks) {
            downloadedSizeBytes += downloadTask.getDownloadedSizeBytes();
        }
        return downloadedSizeBytes;
    }

    /**
     * @return the total download size in bytes
     */
    @Override
    public long getTotalSizeBytes() {
        long totalSizeBytes = 0;
        for (final DownloadTask downloadTask : mDownloadTasks) {
            totalSizeBytes += downloadTask.getTotalSizeBytes();
        }
        return totalSizeBytes;
    }

    /**
     * @return Returns the ratio of download to fill out the max playable point.
     */
    @Override
    public float getPlayableDownloadRatio() {
        // Takes the highest child ratio rather than an average: children at 0.3 and 0.7 give 0.7,
        // and an empty list gives 0.
        float playableDownloadRatio = 0.0f;
        for (final DownloadTask downloadTask : mDownloadTasks) {
            if (playableDownloadRatio < downloadTask.getPlayableDownloadRatio()) {
                playableDownloadRatio = downloadTask.getPlayableDownloadRatio();
            }
        }
        return playableDownloadRatio;
    }

    @Subscribe
    public void handleDownloadUpdateEvent(final ContentEventDownloadUpdate event) {
    	// Completion is detected only when an update event arrives, by comparing the two sums:
    	// children at 10 of 10 and 20 of 20 bytes give 30 == 30, so the events are posted.
    	if ((!mSentDownloadedEvent) && (getDownloadedSizeBytes() == getTotalSizeBytes())) {
            // One final update is posted for each sample type, audio then video, before the
            // downloaded event.
            mContentManagementEventBus.postEvent(new ContentEventDownloadUpdate(
                    mContent, ContentSessionType.DOWNLOAD, SampleType.AUDIO_SAMPLE));
            mContentManagementEventBus.postEvent(new ContentEventDownloadUpdate(
                    mContent, ContentSessionType.DOWNLOAD, SampleType.VIDEO_SAMPLE));
            mContentManagementEventBus.postEvent(new ContentEventDownloaded(
                    mContent, ContentSessionType.DOWNLOAD));
            mSentDownloadedEvent = true;
        }
    }

    /**
     * Launch execution
     */
    @Override
    public void start() {
        for (final DownloadTask downloadTask : mDownloadTasks) {
            downloadTask.start();
        }
        // The start event carries the summed total size of all children, read after every child
        // has been started.
        mContentManagementEventBus.postEvent(new ContentEventStartDownloading(mContent,
                ContentSessionType.DOWNLOAD, getTotalSizeBytes()));
    }

    /**
     * Stop execution
     */
    @Override
    public void stop() {
        for (final DownloadTask downloadTask : mDownloadTasks) {
            downloadTask.stop();
        }
        // The stop event is posted only after every child has been asked to stop.
        mContentManagementEventBus.postEvent(new ContentEventStopDownloading(mContent,
                ContentSessionType.DOWNLOAD));
    }

    public static DownloadTask newDownloadTask(final List<SmoothStreamingURI> uris,
                                               final DownloadService downloadService,
                                               final File mediaDirectory,
                                               final ContentManagementEventBus contentManagementEventBus,
                                               final ContentUrlSelector contentUrlSelector,
                                               final PlayableContent content,
                                               final SingleFileDownloadConfig config,
                                               final SmoothStreamingContentStore smoothStreamingContentStore,
                                               final ContentSessionContext contentSessionContext) throws IOException {
        // One task per URI, so the capacity matches the URI count.
        final ArrayList<DownloadTask> downloadTasks =
                Lists.newArrayListWithCapacity(uris.size());
        // This one status object is handed to every SingleFileDownloader below, so all segment
        // files record their progress in the same status file.
        final JsonDownloadContentStatus jsonDownloadContentStatus =
                JsonDownloadContentStatus.fromFileOrNew(
                        SingleFileStoreUtils.buildDownloadStatusFilePath(mediaDirectory));
        for (final SmoothStreamingURI uri : uris) {
            final String fileName = SingleFileStoreUtils.getFileNameFromSSU(uri);
            final String mediaFileName =
                    SingleFileStoreUtils.buildMediaFilePath(mediaDirectory, fileName);
            // the byte range end is an inclusive zero-based index, so add 1 to get the size
            final long fileSizeBytes = ByteRange.fromSmoothStreamingURI(uri).getEnd() + 1;
            final RandomAccessFileBasedMediaFile randomAccessFileBasedMediaFile =
                    RandomAccessFileBasedMediaFile.newInstance(
                            mediaFileName, fileSizeBytes, StorageHelper.Holder.sInstance);
            // register segment file in JsonDownloadContentStatus
            if (!jsonDownloadContentStatus.getFileNames().contains(fileName)) {
                // A file is registered only if the status does not already list it. A status read
                // back from disk keeps its saved entry, and a file name that repeats shares one
                // entry.
                jsonDownloadContentStatus.addMediaFileStatus(fileName,
                        uri.mQuality.getBitrate(), fileSizeBytes);
            }
            // The status is fetched here whether the entry was just added or already existed.
            final MediaFileStatus mediaFileStatus =
                    jsonDownloadContentStatus.getMediaFileStatus(fileName);
            // Video URIs use the video concurrency setting, which defaults to 2, and all other
            // URIs use the audio setting, which defaults to 1.
            final int concurrentRequests = uri.isVideo() ?
                    config.getVideoConcurrentRequests() : config.getAudioConcurrentRequests();
            // Chunk size, checkpoint step and request timeout are read from the config now and
            // passed as fixed values; by default they are 20 MB, 5 MB and 3600 s, with the timeout
            // given in nanoseconds.
            downloadTasks.add(
                    new SingleFileDownloader(downloadService, randomAccessFileBasedMediaFile,
                            mediaFileStatus, jsonDownloadContentStatus, contentManagementEventBus,
                            content, uri, contentUrlSelector, concurrentRequests,
                            smoothStreamingContentStore, contentSessionContext,
                            config.mMaxChunkSizeBytes.getValue().longValue(),
                            config.mCheckPointStepBytes.getValue().longValue(),
                            config.mDonwloadRequestTimeout.getValue().mTimeNanoSeconds));
        }
        CompositeDownloader compositeDownloader =
                new CompositeDownloader(downloadTasks, contentManagementEventBus, content);
        // Without this registration the composite never receives update events, so the completion
        // events would never be posted.
        contentManagementEventBus.registerEventBusHandler(compositeDownloader);
        return compositeDownloader;
    }
}
