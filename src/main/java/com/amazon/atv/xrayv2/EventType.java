/*
 * Lists the kinds of events, each tied to the exact string that getValue returns for NamedEnum
 * lookups.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

public enum EventType implements NamedEnum {
    CURRENTTERRITORY("currentTerritory"),

    RECORDTERRITORY("recordTerritory"),

    WATCHLIST("watchlist"),

    PARENTALCONTROL("parentalControl"),

    SUBSCRIPTION("subscription"),

    DOWNLOAD("download"),

    MARKETPLACE("marketplace"),

    PREFERREDLANGUAGECHANGE("preferredLanguageChange"),

    OWNERSHIP("ownership"),

    PLAYBACK("playback"),

    LISTREMOVE("listRemove");

    /**
     * Holds the camel-case string given to each constant, such as "listRemove" for LISTREMOVE.
     */
    public final String strValue;

    EventType(String value) {
        this.strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
