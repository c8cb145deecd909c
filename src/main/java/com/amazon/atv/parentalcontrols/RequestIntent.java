/*
 * Lists the request intents, each tied to the exact lowercase string that getValue() returns for
 * it through NamedEnum.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;

public enum RequestIntent implements NamedEnum {
    DETAILS_PAGE_DECORATION("details_page_decoration"),
    PLAYBACK("playback"),
    PURCHASE("purchase");

    public final String strValue;

    private RequestIntent(final String value) {
                strValue = value;
    }

    @Override
    public String getValue() {
                return strValue;
    }
}
