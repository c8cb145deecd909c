package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Represents a single downloaded content
 */
public class SingleFileDownloadContent {
    // maps filenames to their respective files
    public final Map<String, MediaFile> mFileNameMediaFileMap;
    // it contains for each file, its status and which bytes have been downloaded
    public final DownloadContentStatus mDownloadContentStatus;

    /**
     * Constructs a new SingleFileDownloadContent instance containing the {@code fileNameMediaFileMap} and {@code downloadContentStatus}.
     */
    public SingleFileDownloadContent(final Map<String, MediaFile> fileNameMediaFileMap, final DownloadContentStatus downloadContentStatus) {
        // The map is kept as given, not copied. SingleFileContentStore fills it while holding its
        // own map lock.
        mFileNameMediaFileMap = Preconditions.checkNotNull(fileNameMediaFileMap, "fileNameMediaFileMap");
        mDownloadContentStatus = Preconditions.checkNotNull(downloadContentStatus, "downloadContentStatus");
    }
}
