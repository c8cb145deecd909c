package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.util.json.NamedEnum;

/*
 * The different Available offer types.
 */
public enum OfferType implements NamedEnum {

    /** Offer Type SUBSCRIPTION. */
    SUBSCRIPTION("SUBSCRIPTION"),

    /** Offer Type RENTAL. */
    RENTAL("RENTAL"),

    /** Offer Type PURCHASE. */
    PURCHASE("PURCHASE");

    /**
     * getValue reports this string. Renaming a constant does not change the reported string;
     * editing strValue does.
     */
    public final String strValue;

    /**
     * Construct the enum.
     *
     * @param strValue The string value associated with the enum.
     */
    private OfferType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
