/*
 * Enumerates five browse kinds, each paired with a fixed string that getValue returns for the
 * NamedEnum interface; for example, CATEGORY_STRUCTURE returns "categoryStructure".
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;

public enum BrowseType implements NamedEnum {
    BROWSE("browse"),
    CATEGORY_STRUCTURE("categoryStructure"),
    SIMILARITIES("similarities"),
    SEARCH("search"),
    RECOMMENDATIONS("recommendations");

    public final String strValue;

    /**
     * Constructor.
     * @param strValue The String value.
     */
    BrowseType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
