/*
 * Lists the collection kinds. Each constant carries the camel-case string used for it in JSON and
 * returns it through NamedEnum.getValue, for example HERO_CAROUSEL with heroCarousel.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Indicator that a widget is a collection; more concrete types define the default presentation or behavior of the collection
 *
 */
public enum CollectionType implements NamedEnum {
    CONTINUOUS_PLAYBACK_QUEUE("continuousPlaybackQueue"),

    HORIZONTAL_LIST("horizontalList"),

    SEEDED_CAROUSEL("seededCarousel"),

    ROTATOR_CAROUSEL("rotatorCarousel"),

    GRID_PREVIEW("gridPreview"),

    GRID("grid"),

    TILE("tile"),

    ADS_CAROUSEL("adsCarousel"),

    VERTICAL_LIST("verticalList"),

    CAROUSEL("carousel"),

    SEEDED_GRID_PREVIEW("seededGridPreview"),

    SEEDED_FACETED_CAROUSEL("seededFacetedCarousel"),

    SELECTABLE_TEXT_LINKS("selectableTextLinks"),

    FACETED_CAROUSEL("facetedCarousel"),

    VERTICAL_GROUP("verticalGroup"),

    HERO_CAROUSEL("heroCarousel"),

    BANNER_CAROUSEL("bannerCarousel");

    /**
     * The wire name for the constant; the enum name is its upper snake-case form.
     */
    public final String strValue;

    private CollectionType(final String strValue) {
        this.strValue = strValue;
    }

    public String getValue() {
        return strValue;
    }
}
