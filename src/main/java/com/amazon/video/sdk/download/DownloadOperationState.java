package com.amazon.video.sdk.download;

/**
 * The state of the download background operation
 */
public enum DownloadOperationState {
    Initialized,
    Pending,
    Downloading,
    Paused,
    Completed,
    Deleting,
    Deleted,
    Error,
}
