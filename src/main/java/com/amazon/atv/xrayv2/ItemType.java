/*
 * Lists every item type as an enum constant, each paired with a camel-case string that getValue
 * returns for the NamedEnum interface.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.NamedEnum;

/**
 * <p>ItemType is a flat list of all possible item types. The item could also be blueprinted.</p>
 */
public enum ItemType implements NamedEnum {

    ADS_TITLE_CARD("adsTitleCard"),
    XRAY_RELATED_COLLECTION_WITH_ICONS_BLUEPRINTED_ITEM("xrayRelatedCollectionWithIconsBlueprintedItem"),
    TITLE_CARD("titleCard"),
    DETAIL_HEADER("detailHeader"),
    IMAGE_LINK("imageLink"),
    HERO_TITLE("heroTitle"),
    XRAY_GRAPHED_ITEM("xrayGraphedItem"),
    RELATED_COLLECTION_BLUEPRINTED_ITEM("relatedCollectionBlueprintedItem"),
    XRAY_TRICKPLAY_ITEM("xrayTrickplayItem"),
    VIDEO_ROLL("videoRoll"),
    PERSON("person"),
    SPLASH_IMAGE("splashImage"),
    XRAY_CHECKABLE_ANSWER_ITEM("xrayCheckableAnswerItem"),
    XRAY_SCOREBOARD_ITEM("xrayScoreboardItem"),
    ROTATOR_ITEM("rotatorItem"),
    LIVE_LINEAR_CARD("liveLinearCard"),
    TEXT_LINK("textLink"),
    LIVE_CARD("liveCard"),
    BENEFIT_CARD("benefitCard"),
    PLACE_HOLDER("placeHolder"),
    ITEM_WITH_BLUEPRINT("itemWithBlueprint"),
    LIVE_CHANNEL_CARD("liveChannelCard"),
    BLUEPRINTED_ITEM("blueprintedItem"),
    IMAGE_TEXT_LINK("imageTextLink"),
    XRAY_MULTIPLE_CHOICE_QUESTION_ITEM("xrayMultipleChoiceQuestionItem"),
    ;

    /**
     * Set once for each constant by the private constructor. ItemWithBlueprint.Parser reads its
     * type field with an EnumParser over this enum.
     */
    public final String strValue;

    private ItemType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
