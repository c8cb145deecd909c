/*
 * begin receives the content accessor, the session state and a stream index, and end closes the
 * watch. Reports arrive through setPlaybackPerformanceReport.
 */
package com.amazon.avod.content.performance;

import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.playback.PlaybackPerformanceReport;

/**
 * Watches the rendering performance of a session and restricts the video quality while the
 * device can not keep up.
 */
public interface PerformanceMonitor {
    void begin(ContentAccessor contentAccessor, ContentSessionState sessionState, StreamIndex streamIndex);

    void end();

    void setPlaybackPerformanceReport(PlaybackPerformanceReport currentReport);
}
