package com.amazon.atvtransitiontimecodeservice.types;

import com.amazon.avod.util.json.NamedEnum;

/**
 * The action(s) that should be performed during content playback.
 */
public enum ActionToPerform implements NamedEnum {

    /**
     * Mutes the audio.
     */
    MUTE("MUTE"),

    /**
     * Seeks (jumps).
     */
    SEEK("SEEK"),

    /**
     * Masks the content.
     */
    MASK("MASK");

    /**
     * Each constant's string equals its name. getValue returns this string, not name(), so a
     * rename leaves it unchanged.
     */
    public final String strValue;

    private ActionToPerform(final String value) {
        strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
