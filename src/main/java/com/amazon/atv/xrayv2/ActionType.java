/*
 * Lists the kinds of X-Ray action and the string each one carries in JSON.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Enum defining different types of actions; each maps to its JSON string value.
 */
public enum ActionType implements NamedEnum {

    POLLING("polling"),

    NAVIGATIONAL("navigational"),

    /**
     * Its JSON string, collectionItemsRefresh, differs from the constant's name.
     */
    COLLECTION_REFRESH("collectionItemsRefresh"),

    REMOVE("remove"),

    PAGINATION("pagination"),

    CHANGE("change");

    public final String strValue;

    private ActionType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
