/*
 * Lists the template identifiers, each carrying a string equal to its constant name, which
 * getValue returns to satisfy NamedEnum.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

public enum TemplateIdEnum implements NamedEnum {
    FEATURED_OFFERS_A("FEATURED_OFFERS_A"),
    TV_B("TV_B"),
    HERO_A("HERO_A"),
    TV_A("TV_A"),
    LIVE_A("LIVE_A"),
    MIXED_A("MIXED_A"),
    MOVIE_C("MOVIE_C"),
    MOVIE_A("MOVIE_A"),
    MOVIE_B("MOVIE_B");
    
    public final String strValue;
    private TemplateIdEnum(final String value) {
        this.strValue = value;
    }
    
    @Override
    public String getValue() {
        return strValue;
    }
}
