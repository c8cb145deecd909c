/*
 * Groups the polymorphic dispatch tables, one public constant per abstract result type, each
 * created once when the class is initialized. Every addMatch call pairs a parser class with the
 * field and value pairs that select it. Adding a subtype therefore means one more addMatch in the
 * table of its base type. Versions are written as strings, and several tables select on version
 * alone, with no type pair.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.ParserMapFunction;

/**
 * Contains {@link com.amazon.avod.util.json.ParserMapFunction} constants for polymorphic json object
 * deserialization: each picks the concrete parser by the "type" wire string (the enums' values, e.g.
 * {@link CollectionType}, {@link ItemType}, {@link FilterType}) and the schema "version".
 * ChangeAction carries the collectionItemsRefresh action type, as the enum has no change value.
 */
public class ParserConstants {
    /**
     * Action table. navigational and pagination each have a version 1 and a version 2 parser, so
     * for those two type strings the version value is what separates the entries.
     */
    public static final ParserMapFunction<Action> ACTION_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<Action>()
                    .addMatch(ChangeAction.Parser.class, "type", "collectionItemsRefresh", "version", "1")
                    .addMatch(NavigationalAction.Parser.class, "type", "navigational", "version", "1")
                    .addMatch(NavigationalActionV2.Parser.class, "type", "navigational", "version", "2")
                    .addMatch(PaginationAction.Parser.class, "type", "pagination", "version", "1")
                    .addMatch(PaginationActionV2.Parser.class, "type", "pagination", "version", "2")
                    .build();

    /**
     * Collection table. Every entry is version 1, so the type string alone picks among seventeen
     * parsers, including Carousel and VerticalList.
     */
    public static final ParserMapFunction<Collection> COLLECTION_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<Collection>()
                    .addMatch(AdsCarousel.Parser.class, "type", "adsCarousel", "version", "1")
                    .addMatch(BannerCarousel.Parser.class, "type", "bannerCarousel", "version", "1")
                    .addMatch(Carousel.Parser.class, "type", "carousel", "version", "1")
                    .addMatch(ContinuousPlaybackQueue.Parser.class, "type", "continuousPlaybackQueue", "version", "1")
                    .addMatch(FacetedCarousel.Parser.class, "type", "facetedCarousel", "version", "1")
                    .addMatch(Grid.Parser.class, "type", "grid", "version", "1")
                    .addMatch(GridPreview.Parser.class, "type", "gridPreview", "version", "1")
                    .addMatch(HeroCarousel.Parser.class, "type", "heroCarousel", "version", "1")
                    .addMatch(HorizontalList.Parser.class, "type", "horizontalList", "version", "1")
                    .addMatch(RotatorCarousel.Parser.class, "type", "rotatorCarousel", "version", "1")
                    .addMatch(SeededCarousel.Parser.class, "type", "seededCarousel", "version", "1")
                    .addMatch(SeededFacetedCarousel.Parser.class, "type", "seededFacetedCarousel", "version", "1")
                    .addMatch(SeededGridPreview.Parser.class, "type", "seededGridPreview", "version", "1")
                    .addMatch(SelectableTextLinks.Parser.class, "type", "selectableTextLinks", "version", "1")
                    .addMatch(Tile.Parser.class, "type", "tile", "version", "1")
                    .addMatch(VerticalGroup.Parser.class, "type", "verticalGroup", "version", "1")
                    .addMatch(VerticalList.Parser.class, "type", "verticalList", "version", "1")
                    .build();

    /**
     * Filter table, version 1 only. The same type strings with version 2 are listed in the
     * FilterBase table below.
     */
    public static final ParserMapFunction<Filter> FILTER_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<Filter>()
                    .addMatch(MultiFilter.Parser.class, "type", "multiFilter", "version", "1")
                    .addMatch(SingleFilter.Parser.class, "type", "singleFilter", "version", "1")
                    .build();

    /**
     * Version-2 counterparts of the Filter table entries, produced under the separate FilterBase
     * type rather than Filter.
     */
    public static final ParserMapFunction<FilterBase> FILTERBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<FilterBase>()
                    .addMatch(MultiFilterV2.Parser.class, "type", "multiFilter", "version", "2")
                    .addMatch(SingleFilterV2.Parser.class, "type", "singleFilter", "version", "2")
                    .build();

    /**
     * A single entry, selected by version 2 alone with no type pair; no version-1 FiltersBase
     * parser is listed.
     */
    public static final ParserMapFunction<FiltersBase> FILTERSBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<FiltersBase>()
                    .addMatch(FiltersV2.Parser.class, "version", "2")
                    .build();

    /**
     * Likewise a single version-2 entry keyed on version alone.
     */
    public static final ParserMapFunction<FilterValueBase> FILTERVALUEBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<FilterValueBase>()
                    .addMatch(FilterValueV2.Parser.class, "version", "2")
                    .build();

    /**
     * Item table: fifteen version-1 entries told apart by type alone.
     */
    public static final ParserMapFunction<Item> ITEM_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<Item>()
                    .addMatch(AdsTitleCard.Parser.class, "type", "adsTitleCard", "version", "1")
                    .addMatch(BenefitCard.Parser.class, "type", "benefitCard", "version", "1")
                    .addMatch(BlueprintedItem.Parser.class, "type", "blueprintedItem", "version", "1")
                    .addMatch(HeroTitle.Parser.class, "type", "heroTitle", "version", "1")
                    .addMatch(ImageLink.Parser.class, "type", "imageLink", "version", "1")
                    .addMatch(ImageTextLink.Parser.class, "type", "imageTextLink", "version", "1")
                    .addMatch(LiveCard.Parser.class, "type", "liveCard", "version", "1")
                    .addMatch(LiveChannelCard.Parser.class, "type", "liveChannelCard", "version", "1")
                    .addMatch(Person.Parser.class, "type", "person", "version", "1")
                    .addMatch(PlaceHolder.Parser.class, "type", "placeHolder", "version", "1")
                    .addMatch(RelatedCollectionBlueprintedItem.Parser.class, "type", "relatedCollectionBlueprintedItem", "version", "1")
                    .addMatch(RotatorItem.Parser.class, "type", "rotatorItem", "version", "1")
                    .addMatch(SplashImage.Parser.class, "type", "splashImage", "version", "1")
                    .addMatch(TextLink.Parser.class, "type", "textLink", "version", "1")
                    .addMatch(TitleCard.Parser.class, "type", "titleCard", "version", "1")
                    .build();

    /**
     * Selects only on version. 1 goes to Items.Parser, the same parser Carousel and VerticalList
     * use directly for their items field, and 2 goes to ItemsV2.
     */
    public static final ParserMapFunction<ItemsBase> ITEMSBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<ItemsBase>()
                    .addMatch(Items.Parser.class, "version", "1")
                    .addMatch(ItemsV2.Parser.class, "version", "2")
                    .build();

    /**
     * Repeats the two navigational entries of the Action table, typed here as
     * NavigationalActionBase.
     */
    public static final ParserMapFunction<NavigationalActionBase> NAVIGATIONALACTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<NavigationalActionBase>()
                    .addMatch(NavigationalAction.Parser.class, "type", "navigational", "version", "1")
                    .addMatch(NavigationalActionV2.Parser.class, "type", "navigational", "version", "2")
                    .build();

    /**
     * NavigationsV2 is also listed in the Widget table with the same type and version pairs.
     */
    public static final ParserMapFunction<NavigationsBase> NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<NavigationsBase>()
                    .addMatch(NavigationsV2.Parser.class, "type", "navigations", "version", "2")
                    .build();

    /**
     * Page version 1 or 2, chosen by version alone.
     */
    public static final ParserMapFunction<PageBase> PAGEBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<PageBase>()
                    .addMatch(Page.Parser.class, "version", "1")
                    .addMatch(PageV2.Parser.class, "version", "2")
                    .build();

    /**
     * Repeats the two pagination entries of the Action table, typed here as PaginationActionBase.
     */
    public static final ParserMapFunction<PaginationActionBase> PAGINATIONACTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<PaginationActionBase>()
                    .addMatch(PaginationAction.Parser.class, "type", "pagination", "version", "1")
                    .addMatch(PaginationActionV2.Parser.class, "type", "pagination", "version", "2")
                    .build();

    /**
     * Section version 1 or 2, chosen by version alone.
     */
    public static final ParserMapFunction<SectionBase> SECTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<SectionBase>()
                    .addMatch(Section.Parser.class, "version", "1")
                    .addMatch(SectionV2.Parser.class, "version", "2")
                    .build();

    /**
     * Sort version 1 or 2, chosen by version alone.
     */
    public static final ParserMapFunction<SortBase> SORTBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<SortBase>()
                    .addMatch(Sort.Parser.class, "version", "1")
                    .addMatch(SortV2.Parser.class, "version", "2")
                    .build();

    /**
     * A single version-1 entry; no version-2 SortOption parser is listed.
     */
    public static final ParserMapFunction<SortOptionBase> SORTOPTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<SortOptionBase>()
                    .addMatch(SortOption.Parser.class, "version", "1")
                    .build();

    /**
     * Sorts version 1 or 2, chosen by version alone.
     */
    public static final ParserMapFunction<SortsBase> SORTSBASE_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<SortsBase>()
                    .addMatch(Sorts.Parser.class, "version", "1")
                    .addMatch(SortsV2.Parser.class, "version", "2")
                    .build();

    /**
     * A single version-1 entry for TitleActions, keyed on version alone.
     */
    public static final ParserMapFunction<TitleActions> TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<TitleActions>()
                    .addMatch(TitleActionsV1.Parser.class, "version", "1")
                    .build();

    /**
     * Widget table, mixing versions. grid and verticalList appear here as version 2 (GridV2,
     * VerticalListV2), while their version-1 forms sit in the Collection table as Grid and
     * VerticalList.
     */
    public static final ParserMapFunction<Widget> WIDGET_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<Widget>()
                    .addMatch(CollectionV2.Parser.class, "type", "collection", "version", "2")
                    .addMatch(DataWidget.Parser.class, "type", "dataWidget", "version", "1")
                    .addMatch(GridV2.Parser.class, "type", "grid", "version", "2")
                    .addMatch(ItemsWidget.Parser.class, "type", "itemsWidget", "version", "1")
                    .addMatch(NavigationsV2.Parser.class, "type", "navigations", "version", "2")
                    .addMatch(VerticalListV2.Parser.class, "type", "verticalList", "version", "2")
                    .addMatch(WidgetGroup.Parser.class, "type", "widgetGroup", "version", "1")
                    .build();
}
