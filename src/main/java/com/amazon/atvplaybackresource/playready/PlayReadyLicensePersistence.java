/*
 * An enum for whether a license is persistent; each constant carries its label, which
 * NamedEnum.getValue exposes.
 */
package com.amazon.atvplaybackresource.playready;

import com.amazon.avod.util.json.NamedEnum;

/** Whether the license is persistent. */
public enum PlayReadyLicensePersistence implements NamedEnum {
    PERSISTENT("Persistent"),
    NON_PERSISTENT("Non-persistent"),
    ;

    public final String strValue;

    PlayReadyLicensePersistence(final String value) {
        strValue = value;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
