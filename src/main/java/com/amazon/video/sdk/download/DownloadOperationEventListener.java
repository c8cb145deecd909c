package com.amazon.video.sdk.download;

/**
 * Interface definition for a callback to be invoked when a {@link DownloadOperationEvent} occurs.
 */
public interface DownloadOperationEventListener<T extends DownloadOperationEvent> {
    /**
     * @param event the event that occurred.
     */
    void on(T event);
}
