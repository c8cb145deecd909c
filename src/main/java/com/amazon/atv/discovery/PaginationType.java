/*
 * Lists the two pagination kinds, each paired with the lowercase string that getValue returns for
 * the NamedEnum interface.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Enumerates type of pagination.
 */
public enum PaginationType implements NamedEnum {
    WIDGETS("widgets"),
    ITEMS("items");

    public final String strValue;

    private PaginationType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
