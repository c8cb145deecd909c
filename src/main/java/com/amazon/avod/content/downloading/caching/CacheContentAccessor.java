/*
 * Progressive download accessor for cached content. It relaxes the inherited checks: it counts
 * content as fully downloaded when the time downloaded after a position covers the whole duration.
 * The downloaded event on buffer fill is judged from the video spec's start time rather than from
 * zero. Because start() in the parent calls ensureNecessarySpaceToCompleteDownload, the no-op
 * override below means cached sessions never fail with DISK_FULL at start.
 */
package com.amazon.avod.content.downloading.caching;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.progressive.DownloadContentAccessor;
import com.amazon.avod.content.event.ContentEventDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.platform.FileSystem;

public class CacheContentAccessor extends DownloadContentAccessor {

    public CacheContentAccessor(final ContentManagementEventBus eventDispatcher,
                                   final DownloadTaskFactory downloadTaskFactory,
                                   final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                                   final FileSystem fileSystem,
                                   final DownloadService downloadService,
                                   final ContentUrlSelector contentUrlSelector) {
        super(eventDispatcher, downloadTaskFactory, fileSystem, smoothStreamingPlaybackConfig, downloadService, contentUrlSelector);
    }

    @Override
    public boolean isFullyDownloadedFromNanos(final long startTimeNanos) {
        // The parent's answer is tried first; the duration comparison below only widens what
        // counts as fully downloaded.
        if (super.isFullyDownloadedFromNanos(startTimeNanos)) {
            return true;
        }

        final long downloadedTimeAfterPositionInNanos = getDownloadedTimeAfterPositionInNanos(startTimeNanos);
        final long fullDurationNanos = mSessionContext.getDuration().mTimeNanoSeconds;
        // Downloaded time after the position is compared to the whole content duration. For
        // example, with a 60 s title and 60 s buffered after startTimeNanos, 60 <= 60 gives true.
        return fullDurationNanos <= downloadedTimeAfterPositionInNanos;
    }

    @Override
    public void onBufferFilled() {
        // Checked from the video spec start time, so content whose playback starts later than zero
        // can still post ContentEventDownloaded.
        if (isFullyDownloadedFromNanos(mSessionContext.mVideoSpec.mStartTime.mTimeNanoSeconds)) {
            final ContentEventDownloaded downloadedEvent =
                    new ContentEventDownloaded(mSessionContext.mContent, mSessionContext.mSessionType);
            mEventDispatcher.postEvent(downloadedEvent);
        }
    }

    /**
     * The parent's start() calls this, so cached sessions skip the free-space check and its
     * DISK_FULL error.
     */
    @Override
    public void ensureNecessarySpaceToCompleteDownload() {
        // Intentionally does nothing: no disk space check is made up front for cached content.
    }
}
