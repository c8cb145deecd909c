package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.PageBase;
import com.amazon.avod.util.json.ParserMapFunction;

/**
 * Contains {@link com.amazon.avod.util.json.ParserMapFunction} constants for polymorphic json object deserialization
 */
public class ParserConstants {


    /**
     * @see {@link Action}
     */
    public static final ParserMapFunction<Action> ACTION_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<Action>()
                    .addMatch(ChangeAction.Parser.class, "type",
                              "change", "version", "1")
                    .addMatch(NavigationalAction.Parser.class, "type",
                              "navigational", "version", "1")
                    .addMatch(NavigationalActionV2.Parser.class, "type",
                              "navigational", "version", "2")
                    .addMatch(PaginationAction.Parser.class, "type",
                              "pagination", "version", "1")
                    .addMatch(PaginationActionV2.Parser.class, "type",
                              "pagination", "version", "2")
                    .addMatch(PollingAction.Parser.class, "type",
                              "polling", "version", "1")
                    .build();

    /**
     * @see {@link BreadCrumbBase}
     */
    public static final ParserMapFunction<BreadCrumbBase> BREADCRUMBBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<BreadCrumbBase>()
                    .addMatch(BreadCrumbV2.Parser.class, "version", "2")
                    .build();


    /**
     * @see {@link FilterBase}
     */
    public static final ParserMapFunction<FilterBase> FILTERBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<FilterBase>()
                    .addMatch(MultiFilterV2.Parser.class, "type",
                              "multiFilter", "version", "2")
                    .addMatch(SingleFilterV2.Parser.class, "type",
                              "singleFilter", "version", "2")
                    .build();
    /**
     * @see {@link FiltersBase}
     */
    public static final ParserMapFunction<FiltersBase> FILTERSBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<FiltersBase>()
                    .addMatch(FiltersV2.Parser.class, "version", "2")
                    .build();


    /**
     * @see {@link FilterValueBase}
     */
    public static final ParserMapFunction<FilterValueBase> FILTERVALUEBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<FilterValueBase>()
                    .addMatch(FilterValueV2.Parser.class, "version", "2")
                    .build();

    /**
     * @see {@link Item}
     */
    public static final ParserMapFunction<Item> ITEM_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<Item>()
                    .addMatch(AdsTitleCard.Parser.class, "type",
                              "adsTitleCard", "version", "1")
                    .addMatch(BenefitCard.Parser.class, "type",
                              "benefitCard", "version", "1")
                    .addMatch(BlueprintedItem.Parser.class, "type",
                              "blueprintedItem", "version", "1")
                    .addMatch(HeroTitle.Parser.class, "type", "heroTitle",
                              "version", "1")
                    .addMatch(ItemWithBlueprint.Parser.class, "type",
                              "itemWithBlueprint", "version", "1")
                    .addMatch(ImageLink.Parser.class, "type",
                              "imageLink",
                              "version", "1")
                    .addMatch(ImageTextLink.Parser.class, "type",
                              "imageTextLink",
                              "version", "1")
                    .addMatch(LiveCard.Parser.class, "type", "liveCard",
                              "version", "1")
                    .addMatch(LiveChannelCard.Parser.class, "type",
                              "liveChannelCard", "version", "1")
                    .addMatch(Person.Parser.class, "type", "person",
                              "version", "1")
                    .addMatch(PlaceHolder.Parser.class, "type",
                              "placeHolder", "version", "1")
                    .addMatch(RelatedCollectionBlueprintedItem.Parser.class, "type",
                              "relatedCollectionBlueprintedItem",
                              "version", "1")
                    .addMatch(RelatedCollectionWithIconsBlueprintedItem.Parser.class,
                              "type",
                              "xrayRelatedCollectionWithIconsBlueprintedItem",
                              "version", "1")
                    .addMatch(RotatorItem.Parser.class, "type",
                              "rotatorItem", "version", "1")
                    .addMatch(SplashImage.Parser.class, "type",
                              "splashImage", "version", "1")
                    .addMatch(TextLink.Parser.class, "type",
                              "textLink",
                              "version", "1")
                    .addMatch(TitleCard.Parser.class, "type",
                              "titleCard", "version", "1")
                    .addMatch(XrayCheckableAnswerItem.Parser.class, "type",
                              "xrayCheckableAnswerItem",
                              "version", "1")
                    .addMatch(XRayGraphedItem.Parser.class, "type",
                              "xrayGraphedItem",
                              "version", "1")
                    .addMatch(XrayMultipleChoiceQuestionItem.Parser.class, "type",
                              "xrayMultipleChoiceQuestionItem",
                              "version", "1")
                    .addMatch(XRayScoreboardItem.Parser.class, "type",
                              "xrayScoreboardItem",
                              "version", "1")
                    .addMatch(XrayTrickplayItem.Parser.class, "type",
                              "xrayTrickplayItem",
                              "version", "1")
                    .build();

    /**
     * @see {@link ItemsBase}
     */
    public static final ParserMapFunction<ItemsBase> ITEMSBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<ItemsBase>()
                    .addMatch(ItemsV2.Parser.class, "version", "2")
                    .build();

    /**
     * @see {@link NavigationalActionBase}
     */
    public static final ParserMapFunction<NavigationalActionBase> NAVIGATIONALACTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<NavigationalActionBase>()
                    .addMatch(NavigationalAction.Parser.class, "type",
                              "navigational", "version", "1")
                    .addMatch(NavigationalActionV2.Parser.class, "type",
                              "navigational", "version", "2")
                    .build();

    /**
     * @see {@link NavigationsBase}
     */
    public static final ParserMapFunction<NavigationsBase> NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<NavigationsBase>()
                    .addMatch(NavigationsV2.Parser.class, "type", "navigations",
                              "version", "2")
                    .build();

    /**
     * @see {@link PageBase}
     */
    public static final ParserMapFunction<PageBase> PAGEBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<PageBase>()
                    .addMatch(PageV2.Parser.class, "version", "2")
                    .build();


    /**
     * @see {@link PaginationActionBase}
     */
    public static final ParserMapFunction<PaginationActionBase> PAGINATIONACTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<PaginationActionBase>()
                    .addMatch(PaginationAction.Parser.class, "type",
                              "pagination", "version", "1")
                    .addMatch(PaginationActionV2.Parser.class, "type",
                              "pagination", "version", "2")
                    .build();

    /**
     * @see {@link SectionBase}
     */
    public static final ParserMapFunction<SectionBase> SECTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<SectionBase>()
                    .addMatch(SectionV2.Parser.class, "version", "2")
                    .build();

    /**
     * @see {@link SortBase}
     */
    public static final ParserMapFunction<SortBase> SORTBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<SortBase>()
                    .addMatch(SortV2.Parser.class, "version", "2")
                    .build();

    /**
     * Has no registered matches.
     */
    public static final ParserMapFunction<Object> SORTOPTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<Object>()
                    .build();


    /**
     * @see {@link SortsBase}
     */
    public static final ParserMapFunction<SortsBase> SORTSBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<SortsBase>()
                    .addMatch(SortsV2.Parser.class, "version", "2")
                    .build();

    /**
     * @see {@link TitleActions}
     */
    public static final ParserMapFunction<TitleActions> TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<TitleActions>()
                    .addMatch(TitleActionsV1.Parser.class, "version", "1")
                    .build();


    /**
     * @see {@link Widget}
     */
    public static final ParserMapFunction<Widget> WIDGET_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<Widget>()
                    .addMatch(ClipEditorWidget.Parser.class, "type",
                              "clipEditor", "version", "1")
                    .addMatch(CollectionV2.Parser.class, "type",
                              "collection", "version", "2")
                    .addMatch(DataWidget.Parser.class, "type",
                              "dataWidget", "version", "1")
                    .addMatch(GridV2.Parser.class, "type",
                              "grid", "version", "2")
                    .addMatch(ItemsWidget.Parser.class, "type",
                              "itemsWidget", "version", "1")
                    .addMatch(NavigationsV2.Parser.class, "type",
                              "navigations", "version", "2")
                    .addMatch(TimeIndexedCollection.Parser.class, "type",
                              "timeIndexedCollection", "version", "1")
                    .addMatch(TimeIndexedWidgetGroup.Parser.class, "type",
                              "timeIndexedWidgetGroup", "version", "1")
                    .addMatch(VerticalListV2.Parser.class, "type",
                              "verticalList", "version", "2")
                    .addMatch(WidgetGroup.Parser.class, "type",
                              "widgetGroup", "version", "1")
                    .addMatch(XRayFloatableWidget.Parser.class, "type",
                              "xrayFloatableWidget", "version", "1")
                    .addMatch(XrayTab.Parser.class, "type",
                              "xrayTab", "version", "1")
                    .build();

    /**
     * @see {@link XRayActionTargetBase}
     */
    public static final ParserMapFunction<XRayActionTargetBase> XRAYACTIONTARGETBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<XRayActionTargetBase>()
                    .addMatch(XRayItemActionTarget.Parser.class, "type",
                              "xrayItemTargetType",
                              "version", "1")
                    .addMatch(XRayWidgetActionTarget.Parser.class, "type",
                              "xrayWidgetTargetType",
                              "version", "1")
                    .build();

    /**
     * @see {@link XRayBaseAction}
     */
    public static final ParserMapFunction<XRayBaseAction> XRAYBASEACTION_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<XRayBaseAction>()
                    .addMatch(XRayAddAction.Parser.class, "type",
                              "xrayAddActionType", "version", "1")
                    .addMatch(XRayRemoveAction.Parser.class, "type",
                              "xrayRemoveActionType", "version", "1")
                    .addMatch(XRayUpdateAction.Parser.class, "type",
                              "xrayUpdateActionType", "version", "1")
                    .build();
}
