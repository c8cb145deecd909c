/*
 * Fixed set of title entity kinds, each carrying a string identical to its constant name, which
 * getValue returns.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.titleattributes;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Entity type for titles
 */
public enum EntityType implements NamedEnum {

    PARTICIPANT("PARTICIPANT"),
    SERIES("SERIES"),
    STATION("STATION"),
    SHOULDER_CONTENT("SHOULDER_CONTENT"),
    SPORT("SPORT"),
    TOURNAMENT("TOURNAMENT"),
    EPISODE("EPISODE"),
    SEASON("SEASON"),
    EVENT("EVENT"),
    MOVIE("MOVIE"),
    LEAGUE("LEAGUE"),
    PROMOTION("PROMOTION"),
    BROADCAST("BROADCAST"),
    REPLAY("REPLAY"),
    UNKNOWN("UNKNOWN");

    /**
     * Equal to name() for all fifteen constants; renaming a constant without changing its string
     * would make the two differ.
     */
    public final String strValue;

    EntityType(final String value) {
        this.strValue = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValue() {
        return this.strValue;
    }

}
