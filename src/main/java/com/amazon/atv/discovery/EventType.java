/*
 * A fixed set of event kinds, each paired with the exact camelCase string that getValue returns
 * through NamedEnum, such as "listRemove" for LISTREMOVE.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Enum for various EventTypes such as CURRENTTERRITORY, RECORDTERRITORY etc.
 */
public enum EventType implements NamedEnum
    {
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
        LISTREMOVE("listRemove"),
        ;

        /**
         * PREFERREDLANGUAGECHANGE.getValue() returns "preferredLanguageChange"; renaming a
         * constant leaves this string unchanged.
         */
        public final String strValue;

        EventType(final String strValue) {
            this.strValue = strValue;
        }
        @Override
        public String getValue() {
            return this.strValue;
        }
    }
