package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Role of people (Actor, director, producer etc.) in an item.
 */
public enum Role implements NamedEnum {
    ARTIST("artist"),
    PRODUCER("producer"),
    ACTOR("actor"),
    DIRECTOR("director");

    /**
     * String form used as the enum's JSON value, returned by getValue.
     */
    public final String strValue;

    Role(final String theValue) {
        this.strValue = theValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
