/*
 * Names the four kinds of mitigation action; each constant stores a string equal to its own name
 * and returns it from getValue() for NamedEnum.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

@SuppressWarnings({ "all" })
public enum MitigationActionType implements NamedEnum {

    NoOp("NoOp"),
    UpdatedCDNInfo("UpdatedCDNInfo"),
    UxNotification("UxNotification"),
    UpdatedSettings("UpdatedSettings");
    public final String strValue;

    private MitigationActionType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
