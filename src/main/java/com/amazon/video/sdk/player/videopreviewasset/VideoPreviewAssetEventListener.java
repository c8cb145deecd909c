package com.amazon.video.sdk.player.videopreviewasset;

/**
 * Interface definition for a callback to be invoked when a {@link VideoPreviewAssetEvent} occurs.
 */
public interface VideoPreviewAssetEventListener<T extends VideoPreviewAssetEvent> {
    /**
     * @param event the event that occurred.
     */
    void onEvent(T event);
}
