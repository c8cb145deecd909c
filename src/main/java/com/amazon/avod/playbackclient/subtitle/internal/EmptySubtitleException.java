/*
 * Adds no state or behaviour to SubtitleException; its type alone marks the empty case, and the
 * code and message pass through unchanged.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

/**
 * Thrown when a subtitle file parses but holds no subtitles, so callers can tell it apart from a
 * broken file.
 */
public class EmptySubtitleException extends SubtitleException {
    public EmptySubtitleException(final SubtitleErrorCode code, final String message) {
        super(code, message);
    }
}
