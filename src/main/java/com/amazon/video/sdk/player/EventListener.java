package com.amazon.video.sdk.player;

/**
 * Interface definition for a callback to be invoked when an event occurs.
 */
public interface EventListener<T> {
    /**
     * @param event an object containing information about the event.
     */
    void on(T event);
}
