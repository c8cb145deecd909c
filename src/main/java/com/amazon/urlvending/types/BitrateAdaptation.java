/*
 * Lists three bitrate adaptation modes, CBR, VBR and CVBR, each exposing a string identical to its
 * name through getValue.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum BitrateAdaptation implements NamedEnum {
    CBR ("CBR"),
    VBR ("VBR"),
    CVBR ("CVBR");

    public final String strValue;

    BitrateAdaptation(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
