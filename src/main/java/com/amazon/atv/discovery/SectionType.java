/*
 * Lists the section types, each tied to the exact string used for it in JSON. getValue returns
 * that string as the NamedEnum value.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

/**
 * The type of a section, with its string value.
 */

public enum SectionType implements NamedEnum {

    TITLE_HEADER("titleHeader"),
    LEFT("left"),
    BOTTOM("bottom"),
    PAGE_NAVIGATION("pageNavigation"),
    GLOBAL_NAVIGATION("globalNavigation"),
    CENTER("center"),
    TITLE_CONTENT("titleContent"),
    TOP("top"),
    /**
     * The ordered sections are declared out of numeric order (1, 3, 2, 5, 4), so ordinal() doesn't
     * match the number in the name.
     */
    ORDERED_SECTION_1("ordered-section-1"),
    ORDERED_SECTION_3("ordered-section-3"),
    ORDERED_SECTION_2("ordered-section-2"),
    ORDERED_SECTION_5("ordered-section-5"),
    RIGHT("right"),
    ORDERED_SECTION_4("ordered-section-4"),
    EXTRAS("extras");

    public final String strValue;
    private SectionType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
