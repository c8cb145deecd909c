package com.amazon.atv.cuepoint;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Represents the type of card for an asset.
 */
public enum CardType implements NamedEnum {
    
    /**
     * getValue returns this text, which matches the constant name exactly.
     */
    Ad ("Ad"),

    Aux ("Aux"),

    ;
    
    CardType(String strValue) {
        this.strValue = strValue;
    }
    
    @Override
    public String getValue() {
        return strValue;
    }

    public final String strValue;

}
