/*
 * Lists fragment versions, and each constant keeps the string name that getValue returns.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;

public enum FragmentVersion implements NamedEnum {
    LEGACY("Legacy"), SWIFT("Swift"), LIVE_SWIFT("LiveSwift");

    public final String strValue;
    FragmentVersion(String strValue){
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
