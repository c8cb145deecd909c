/*
 * Lists provenance kinds, with SUBSCRIPTION as its only constant; getValue returns each constant's
 * string for the NamedEnum contract.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.avod.util.json.NamedEnum;

public enum ProvenanceType implements NamedEnum {
  SUBSCRIPTION("SUBSCRIPTION");


    public final String strValue;

    private ProvenanceType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
