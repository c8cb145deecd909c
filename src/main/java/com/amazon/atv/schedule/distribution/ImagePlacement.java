/*
 * Fixed set of image placements; each constant carries the display string that getValue returns
 * for the NamedEnum contract.
 */
package com.amazon.atv.schedule.distribution;

import com.amazon.avod.util.json.NamedEnum;

/**
* Placement options for images
*/
public enum ImagePlacement implements NamedEnum {
CAROUSEL("Carousel"),

HERO("Hero"),

BACKGROUND("Background");
    public final java.lang.String strValue;

    private ImagePlacement(final java.lang.String strValue)
    {
        this.strValue = strValue;

    }

    @Override
    public java.lang.String getValue()
    {
        return strValue;
    }
}
