/*
 * Takes no arguments, so a listener must read the new cap itself.
 */
package com.amazon.avod.content.smoothstream.quality;

/**
 * Told when the high frame rate quality cap changes.
 */
public interface QualityCappingUpdateListener {
    void update();
}
