/*
 * Enumerates end states of playback with and without troubleshooting. Each constant is tied to a
 * readable sentence that getValue returns through NamedEnum. That sentence differs from the
 * constant name: EXIT_PLAYBACK_WHILE_TROUBLESHOOT gives "Exit playback while troubleshooting".
 * Code matching on text must therefore use getValue, not name().
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum UxState implements com.amazon.avod.util.json.NamedEnum  {
    RESUME_PLAYBACK_NO_TROUBLESHOOT("Playback resumed without troubleshooting"),
    FEEDBACK_AFTER_TROUBLESHOOT("Feedback after troubleshooting"),
    /**
     * Playback resumed after troubleshooting
     */
    RESUME_PLAYBACK_AFTER_TROUBLESHOOT("Playback resumed after troubleshooting"),
    /**
     * Exit playback after performing troubleshooting
     */
    EXIT_PLAYBACK_AFTER_TROUBLESHOOT("Exit playback after troubleshooting"),
    EXIT_PLAYBACK_NO_TROUBLESHOOT("Exit playback without troubleshooting"),
    EXIT_PLAYBACK_WHILE_TROUBLESHOOT("Exit playback while troubleshooting");

    public final String strValue;

    UxState(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
