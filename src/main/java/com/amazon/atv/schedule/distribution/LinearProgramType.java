/*
 * Fixed set of linear program categories, each holding the string that getValue returns for the
 * NamedEnum interface.
 */
package com.amazon.atv.schedule.distribution;

import com.amazon.avod.util.json.NamedEnum;

public enum LinearProgramType implements NamedEnum {

    OTHER("Other"),
    SPORTS("Sports"),
    SERIES("Series"),
    MOVIES("Movies"),
    EPISODE("Episode"),
    SHOW("Show"),
    SEASON("Season");

    public final String strValue;

    private LinearProgramType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
