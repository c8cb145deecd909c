/*
 * Lists three modes, each holding the exact string that getValue returns as its external name,
 * such as LIVE as "Live".
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

public enum Mode implements NamedEnum {
    GLOBAL_TRAINING("GlobalTraining"),
    CUSTOMIZED_USER("CustomizedUser"),
    LIVE("Live")
    ;

    public final String strValue;

    Mode(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValue() {
        return strValue;
    }
}
