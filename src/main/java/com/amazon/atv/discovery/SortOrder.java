/*
 * Fixed set of three sort directions, each carrying a lower-case string that getValue returns for
 * the NamedEnum contract.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

public enum SortOrder implements NamedEnum {
    ASCENDING("ascending"),
    DESCENDING("descending"),
    NONE("none");

    public final String strValue;

    private SortOrder(final String value) {
        this.strValue = value;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
