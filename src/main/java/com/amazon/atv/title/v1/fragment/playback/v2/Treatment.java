/*
 * Lists treatment values, with PROVENANCE as its only constant; getValue returns each constant's
 * string for NamedEnum.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.avod.util.json.NamedEnum;

public enum Treatment implements NamedEnum {
  PROVENANCE("PROVENANCE");


    public final String strValue;

    private Treatment(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
