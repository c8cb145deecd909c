package com.amazon.avod.media.framework;

/**
 * A part of the media system that MediaSystem initializes, one after another on its own thread,
 * once the component graph has been built.
 */
public interface MediaComponent {
    /**
     * Readies the component for use.
     */
    void initialize();
}
