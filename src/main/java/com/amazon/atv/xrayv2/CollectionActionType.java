/*
 * Lists three collection action kinds, each bound to the string that getValue returns for
 * NamedEnum. The strings keep camel case, so ZOOMOUT gives "zoomOut" and ZOOMIN gives "zoomIn".
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

public enum CollectionActionType implements NamedEnum {
    
    /**
     * more
     *
     */
    MORE("more"),
    
    /**
     * zoomOut
     *
     */
    ZOOMOUT("zoomOut"),
    
    /**
     * zoomIn
     *
     */
    ZOOMIN("zoomIn");
    
    public final String strValue;
    
    CollectionActionType(final String strValue) {
        this.strValue = strValue;
    }
    
    @Override
    public String getValue() {
        return strValue;
    }
}
