package com.amazon.avtitleactionaggregationservice.model;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Each constant's strValue is spelled the same as its name, and getValue returns that string.
 */
public enum LanguagePropertyType implements NamedEnum {
    Commentary("Commentary"),
    Descriptive("Descriptive"),
    Dialog("Dialog"),
    NoDialog("NoDialog");
    public final String strValue;

    LanguagePropertyType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
