/*
 * Single callback with no arguments, so listeners read the new values from the config themselves.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

/**
 * Observes changes of the subtitle preferences held by {@link SubtitleConfig}.
 */
public interface SubtitleConfigChangeListener {
    void onConfigChanged();
}
