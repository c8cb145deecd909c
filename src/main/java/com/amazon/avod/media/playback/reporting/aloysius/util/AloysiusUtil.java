/*
 * Static-only helper that walks from a video player through its experience controller and its
 * reporters to the diagnostics reporter. It returns null at the first missing step instead of
 * throwing.
 */
package com.amazon.avod.media.playback.reporting.aloysius.util;

import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticsReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.PlaybackExperienceController;

import javax.annotation.Nullable;

/**
 * Helpers to reach a player's Aloysius reporters.
 */
public final class AloysiusUtil {
    /**
     * Private so the class cannot be instantiated; it has only static members.
     */
    private AloysiusUtil() {
    }

    /**
     * @return the diagnostics reporter of the player's Aloysius reporters, or null where the player,
     * its experience controller or its reporters are absent.
     */
    @Nullable
    public static AloysiusDiagnosticsReporter getAloysiusDiagnosticsReporter(@Nullable final VideoPlayer videoPlayer) {
        if (videoPlayer == null) {
            return null;
        }
        final PlaybackExperienceController controller = videoPlayer.getPlaybackExperienceController();
        // A null controller short-circuits here, so getAloysiusReporter is never called on null.
        final PlaybackMediaEventReporters reporters = controller == null ? null : controller.getAloysiusReporter();
        // A null result can mean a missing player, controller, reporters or diagnostics reporter;
        // callers cannot tell which.
        return reporters == null ? null : reporters.getDiagnosticsReporter();
    }
}
