/*
 * Sends streaming-session buffer and quality signals on from the shared accessor base. Each
 * buffer-size change is first posted on the event bus as a fullness event, tagged with the
 * session's content and type, and then passed to the base class. A quality restriction goes to
 * every task held by the current download task. When no download task exists yet, the restriction
 * is not applied.
 */
package com.amazon.avod.content.downloading.streaming;

import com.amazon.avod.content.downloading.ContentAccessorBase;
import com.amazon.avod.content.downloading.DownloadAvailabilityController;
import com.amazon.avod.content.downloading.DownloadTask;
import com.amazon.avod.content.event.ContentEventBufferFullnessChanged;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;

/**
 * Content accessor for streaming sessions.
 */
public class StreamingContentAccessor extends ContentAccessorBase {
    /**
     * Constructor
     */
    public StreamingContentAccessor(final DownloadAvailabilityController downloadAvailabilityController,
                                    final ContentManagementEventBus contentEventDispatcher,
                                    final DownloadTaskFactory downloadTaskFactory,
                                    final DownloadService downloadService,
                                    final ContentUrlSelector contentUrlSelector) {
        super(downloadAvailabilityController, contentEventDispatcher,
              downloadTaskFactory, downloadService, contentUrlSelector);
    }

    @Override
    public void onBufferSizeChange(final long bufferSizeNanoSeconds, final StreamIndex streamType,
                                   final boolean inStdDev) {
        // Posting happens before the base handling, so listeners get the new fullness first. The
        // event carries the size and stream type but not inStdDev.
        mEventDispatcher.postEvent(new ContentEventBufferFullnessChanged(mSessionContext.mContent,
                                                                         mSessionContext.mSessionType, bufferSizeNanoSeconds, streamType));
        // The base still gets all three arguments, including inStdDev.
        super.onBufferSizeChange(bufferSizeNanoSeconds, streamType, inStdDev);
    }

    @Override
    public void restrictToQuality(final QualityLevel qualityLevel, final long consumptionIdNum) {
        // With no download task yet, the call does nothing, and the restriction is not stored for
        // later.
        if (mDownloadTask != null) {
            for (DownloadTask downloadTask : mDownloadTask.mTasks) {
                // Every sub-task gets the same quality level and consumption id.
                downloadTask.restrictToQuality(qualityLevel, consumptionIdNum);
            }
        }
    }
}
