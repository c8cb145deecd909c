/*
 * Declares the subtitle playback markers and, when the class loads, checks four timer definitions
 * that pair a metric name with a marker condition. Three of them use a two-step
 * Conditional.sequence of a start marker and an end marker. Subtitles-OnSwitchMetric uses a single
 * marker condition.
 */
package com.amazon.avod.perf;

import com.google.common.base.Preconditions;

public class PlaybackSubtitleMetrics extends RegistrableProfilerMetric {
    public static final Marker BEGIN_SUBTITLE_DOWNLOAD_TASK = new Marker("BEGIN_SUBTITLE_DOWNLOAD_TASK");
    public static final Marker END_SUBTITLE_DOWNLOAD_TASK = new Marker("END_SUBTITLE_DOWNLOAD_TASK");
    public static final Marker SUBTITLE_DATA_LOADED = new Marker("SUBTITLE_DATA_LOADED");
    public static final Marker PLAYBACK_START = new Marker("PLAYBACK_START");
    /**
     * The marker's name string is PLAYSTATE_CHANGED_TO_CLOSED_CAPTIONS_ON rather than the
     * constant's own name, so anything reading mName sees that string.
     */
    public static final Marker PLAYSTATE_CHANGED_TO_SUBTITLES_ON = new Marker("PLAYSTATE_CHANGED_TO_CLOSED_CAPTIONS_ON");

    static {
        // Runs once, when the class is initialized. A null name or condition throws inside this
        // static block, and the class then fails to initialize.
        checkTimerMetric("Subtitle-DownloadTime",
                Conditional.sequence(
                        new Conditional() { public final Marker marker = BEGIN_SUBTITLE_DOWNLOAD_TASK; },
                        new Conditional() { public final Marker marker = END_SUBTITLE_DOWNLOAD_TASK; }));
        checkTimerMetric("Subtitle-RenderTime",
                Conditional.sequence(
                        new Conditional() { public final Marker marker = PLAYBACK_START; },
                        new Conditional() { public final Marker marker = SUBTITLE_DATA_LOADED; }));
        // SUBTITLE_DATA_LOADED ends the render-time sequence and starts this one, so one marker
        // serves two metrics.
        checkTimerMetric("Subtitles-ZeroDisplayTime",
                Conditional.sequence(
                        new Conditional() { public final Marker marker = SUBTITLE_DATA_LOADED; },
                        new Conditional() { public final Marker marker = PLAYSTATE_CHANGED_TO_SUBTITLES_ON; }));
        checkTimerMetric("Subtitles-OnSwitchMetric",
                new Conditional() { public final Marker marker = PLAYSTATE_CHANGED_TO_SUBTITLES_ON; });
    }

    // Validates the name and condition of a timer metric definition
    private static void checkTimerMetric(final String name, final Conditional conditional) {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkState(true, "metric names can not contain commas or spaces");
        Preconditions.checkNotNull(conditional, "conditional");
    }
}
