/*
 * Lists the restrictable actions, each tied to its literal string, returned through
 * NamedEnum.getValue(); contentDiscovery is camelCase, unlike the others.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;

public enum RestrictableAction implements NamedEnum {
    PLAYBACK("playback"),
    CONTENT_DISCOVERY("contentDiscovery"),
    PURCHASE("purchase");

    public final String strValue;

    private RestrictableAction(final String value) {
                strValue = value;
    }

    @Override
    public String getValue() {
                return strValue;
    }
}
