/*
 * Lists the action kinds; each constant holds the string getValue returns, e.g. COLLECTION_REFRESH
 * gives collectionItemsRefresh.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

public enum ActionType implements NamedEnum {
    NAVIGATIONAL("navigational"),
    COLLECTION_REFRESH("collectionItemsRefresh"),
    REMOVE("remove"),
    PAGINATION("pagination");
    
    public final String strValue;

    ActionType(String str) {
        this.strValue = str;
    }

    public String getValue() {
        return this.strValue;
    }
}
