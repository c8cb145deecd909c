package com.amazon.avod.content.smoothstream.streamstate;

/**
 * Told when the state of a stream changes.
 */
public interface StreamStateObserver {
    /**
     * Fragments were downloaded, released or the buffer changed otherwise.
     */
    void onStreamStateChanged();

    /**
     * The stream position moved (a seek, a quality restriction or an errored fragment).
     */
    void onStreamPositionChanged();
}
