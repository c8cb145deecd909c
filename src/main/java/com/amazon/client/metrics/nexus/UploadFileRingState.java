/*
 * Pairs a file list with the event count at the time it was listed, the figure that
 * resetRecordedEventsCount expects as countAtListing; the list is stored as given, not copied.
 */
package com.amazon.client.metrics.nexus;

import java.util.List;

/**
 * The event files ready for upload, with the count of events stored when they were listed.
 */
public class UploadFileRingState {
    private final long mRecordedEventsCount;
    private final List<EventFile> mFilesForUpload;

    public UploadFileRingState(final long recordedEventsCount, final List<EventFile> filesForUpload) {
        mRecordedEventsCount = recordedEventsCount;
        mFilesForUpload = filesForUpload;
    }

    public long getRecordedEventsCount() {
        return mRecordedEventsCount;
    }

    public List<EventFile> getFilesForUpload() {
        return mFilesForUpload;
    }
}
