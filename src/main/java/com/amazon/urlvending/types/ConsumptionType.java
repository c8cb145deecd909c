/*
 * Lists three consumption types whose getValue strings mostly match their names, except that
 * DenaliBackfill yields the lowercase "denali_backfill".
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;

public enum ConsumptionType implements NamedEnum {
    Streaming ("Streaming"),
    DenaliBackfill ("denali_backfill"),
    Download ("Download");

    public final String strValue;

    ConsumptionType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
