package com.amazon.video.sdk.download;

/**
 * Interface definition for a callback to be invoked when a {@link DownloadedContentEvent} occurs.
 */
public interface DownloadedContentEventListener<T extends DownloadedContentEvent> {
    /**
     * @param event the event that occurred.
     */
    void on(T event);
}
