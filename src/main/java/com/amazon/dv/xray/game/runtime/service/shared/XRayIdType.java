/*
 * Lists the kinds of XRayId, here one constant, each holding the string that getValue returns for
 * NamedEnum.
 */
package com.amazon.dv.xray.game.runtime.service.shared;

import com.amazon.avod.util.json.NamedEnum;

public enum XRayIdType implements NamedEnum {
    LIVE_EVENT_ID("LIVE_EVENT_ID");
    
    public final String strValue;

    private XRayIdType(String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
