/*
 * Enumeration of playback events, with one constant whose wire string equals its name.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;

/**
 * getValue exposes the stored string for the NamedEnum contract.
 */
public enum PlaybackEvent implements NamedEnum
{
    
    WATCHED_UNTIL_CREDITS("WATCHED_UNTIL_CREDITS"),
    ;

    public final String strValue;

    PlaybackEvent(final String value)
    {
        strValue = value;
    }

    @Override
    public String getValue()
    {
        return strValue;
    }
}
