package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Each constant carries its serialized camelCase name separately from the Java constant name.
 */
public enum ItemType implements NamedEnum {
    /**
     * Title card item in the ads UIS
     */
    ADS_TITLE_CARD("adsTitleCard"),
    
    /**
     * X-Ray related collection blueprinted item tied to an icon.
     */
    XRAY_RELATED_COLLECTION_WITH_ICONS_BLUEPRINTED_ITEM("xrayRelatedCollectionWithIconsBlueprintedItem"),
    
    /**
     * X-Ray live linear station item.
     */
    LINEAR_STATION_CARD("linearStationCard"),
    
    /**
     * Person card item.
     */
    PERSON("person"),
    
    /**
     * Title card item in the detail page UIS
     */
    TITLE_CARD("titleCard"),
    
    /**
     * Simple image item with redirect.
     */
    SPLASH_IMAGE("splashImage"),
    
    /**
     * X-Ray scoreboard that contains text strings of current score.
     */
    XRAY_SCOREBOARD_ITEM("xrayScoreboardItem"),
    
    /**
     * A generic rotator item that can consists of different types of items.
     */
    ROTATOR_ITEM("rotatorItem"),
    
    /**
     * Live linear card.
     */
    LIVE_LINEAR_CARD("liveLinearCard"),
    
    /**
     * Detail header information.
     */
    DETAIL_HEADER("detailHeader"),
    
    /**
     * Text Link on detail page, contains only text instead of image
     */
    TEXT_LINK("textLink"),
    
    /**
     * Large image link on detail page with no text.
     */
    IMAGE_LINK("imageLink"),
    
    /**
     * Static live image vod card.
     */
    LIVE_CARD("liveCard"),
    
    /**
     * Benefit card item.
     */
    BENEFIT_CARD("benefitCard"),
    
    /**
     * Place holder tile
     */
    PLACE_HOLDER("placeHolder"),
    
    /**
     * Large scroller item with background image and info on right side
     */
    HERO_TITLE("heroTitle"),
    
    /**
     * X-Ray graphed item containing a line graph.
     */
    XRAY_GRAPHED_ITEM("xrayGraphedItem"),
    
    /**
     * Related collection blueprinted item.
     */
    RELATED_COLLECTION_BLUEPRINTED_ITEM("relatedCollectionBlueprintedItem"),
    
    /**
     * Card that links to a channel page of the specified channelId.
     */
    LIVE_CHANNEL_CARD("liveChannelCard"),
    
    /**
     * Video clip item containing metadata about clip.
     */
    VOD_EXTRA_CONTENT("vodExtraContent"),
    
    /**
     * Item that refers to a blueprinted tile.
     */
    BLUEPRINTED_ITEM("blueprintedItem"),
    
    /**
     * X-Ray trickplay item.
     */
    XRAY_TRICKPLAY_ITEM("xrayTrickplayItem"),
    
    /**
     * Promo card with image and text.
     */
    IMAGE_TEXT_LINK("imageTextLink"),
    
    /**
     * Video rollover item.
     */
    VIDEO_ROLL("videoRoll");


    /**
     * The serialized name, for example "adsTitleCard" for ADS_TITLE_CARD. Renaming a constant
     * leaves this unchanged, but editing this string changes the value getValue returns.
     */
    public final String strValue;
    private ItemType(final String strValue){
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        // Returns the camelCase serialized name, not name(), so the two must not be used
        // interchangeably.
        return strValue;
    }
}
