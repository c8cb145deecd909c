package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Actions that can be offered on a collection.
 */
public enum CollectionActionType implements NamedEnum {
    /**
     * Loads more items of the collection.
     */
    MORE("more"),

    /**
     * Zoom out button of a collection.
     */
    ZOOMOUT("zoomOut"),

    /**
     * Zoom in button of a collection.
     */
    ZOOMIN("zoomIn");

    /**
     * This is the JSON wire string; getValue returns it so NamedEnum lookups match "more",
     * "zoomOut" or "zoomIn".
     */
    public final String strValue;

    private CollectionActionType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
