package com.amazon.avod.media.download.plugin.reporting;

import com.google.common.base.Preconditions;

/**
 * Enum to track reason that subtitles change.
 */
public enum SubtitleChangeCause {
    /**
     * User selected subtitle via the Media Commands.
     */
    MEDIA_COMMAND("User:%s:MediaCommand"),
    /**
     * User selected subtitle via the subtitle settings.
     */
    SUBTITLE_MENU("User:%s:SubtitleMenu"),
    /**
     * Subtitle changed automatically at the beginning of playback.
     */
    PLAYBACK_START("Automatic:%s:PlaybackStart"),
    /**
     * A system value change has caused an automatic subtitle change.
     */
    SYSTEM_VALUE_CHANGE("Automatic:%s:SystemValueChange");

    /**
     * Each reason is a format string with one %s between the User or Automatic prefix and the
     * source; a null reason fails enum initialization.
     */
    SubtitleChangeCause(final String reason) {
        Preconditions.checkNotNull(reason, "reason");
    }
}
