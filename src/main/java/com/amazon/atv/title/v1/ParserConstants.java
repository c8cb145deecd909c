/*
 * Holds one parser dispatch table per title fragment type, each built once when the class loads. A
 * table maps the fragment's "version" string to the parser class for that schema. Callers use the
 * table for the fragment they are reading, and the JSON value picks the concrete fragment class.
 * Only the playback fragment has more than one version.
 */
package com.amazon.atv.title.v1;

import com.amazon.atv.title.v1.fragment.accessibility.v1.AccessibilityFragmentV1;
import com.amazon.atv.title.v1.fragment.acquisition.v1.AcquisitionFragmentV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.amazon.atv.title.v1.fragment.computed.v1.ComputedFragmentV1;
import com.amazon.atv.title.v1.fragment.family.v1.FamilyFragmentV1;
import com.amazon.atv.title.v1.fragment.images.v1.ImagesFragmentV1;
import com.amazon.atv.title.v1.fragment.imdb.v1.ImdbFragmentV1;
import com.amazon.atv.title.v1.fragment.playback.v1.PlaybackFragmentV1;
import com.amazon.atv.title.v1.fragment.playback.v2.PlaybackFragmentV2;
import com.amazon.atv.title.v1.fragment.playback.v3.PlaybackFragmentV3;
import com.amazon.atv.title.v1.fragment.playback.v4.PlaybackFragmentV4;
import com.amazon.atv.title.v1.fragment.playback.v5.PlaybackFragmentV5;
import com.amazon.atv.title.v1.fragment.playback.v6.PlaybackFragmentV6;
import com.amazon.atv.title.v1.fragment.reviews.v1.ReviewsFragmentV1;
import com.amazon.avod.util.json.ParserMapFunction;

/**
 * Contains {@link com.amazon.avod.util.json.ParserMapFunction} constants for polymorphic json object
 * deserialization: each title fragment picks its parser by its schema "version" string.
 */
public class ParserConstants {
    /**
     * Every table follows one pattern: addMatch pairs a parser class with a field name and the
     * string value that selects it, and build produces the table that the field holds.
     */
    public static final ParserMapFunction<AccessibilityFragment> ACCESSIBILITYFRAGMENT_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<AccessibilityFragment>()
                    .addMatch(AccessibilityFragmentV1.Parser.class, "version", "1")
                    .build();

    public static final ParserMapFunction<AcquisitionFragment> ACQUISITIONFRAGMENT_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<AcquisitionFragment>()
                    .addMatch(AcquisitionFragmentV1.Parser.class, "version", "1")
                    .build();

    public static final ParserMapFunction<CatalogFragment> CATALOGFRAGMENT_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<CatalogFragment>()
                    .addMatch(CatalogFragmentV1.Parser.class, "version", "1")
                    .build();

    public static final ParserMapFunction<ComputedFragment> COMPUTEDFRAGMENT_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<ComputedFragment>()
                    .addMatch(ComputedFragmentV1.Parser.class, "version", "1")
                    .build();

    /**
     * Like the other single-version tables, this one registers only "1", so a family fragment with
     * any other version has no parser here.
     */
    public static final ParserMapFunction<FamilyFragment> FAMILYFRAGMENT_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<FamilyFragment>()
                    .addMatch(FamilyFragmentV1.Parser.class, "version", "1")
                    .build();

    public static final ParserMapFunction<ImagesFragment> IMAGESFRAGMENT_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<ImagesFragment>()
                    .addMatch(ImagesFragmentV1.Parser.class, "version", "1")
                    .build();

    public static final ParserMapFunction<ImdbFragment> IMDBFRAGMENT_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<ImdbFragment>()
                    .addMatch(ImdbFragmentV1.Parser.class, "version", "1")
                    .build();

    /**
     * The playback fragment has six schema versions, "1" to "6", each with its own parser class; a
     * fragment whose "version" is "4", for example, is read by PlaybackFragmentV4.Parser. A new
     * playback schema needs its own addMatch line here with a new version string.
     */
    public static final ParserMapFunction<PlaybackFragment> PLAYBACKFRAGMENT_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<PlaybackFragment>()
                    .addMatch(PlaybackFragmentV1.Parser.class, "version", "1")
                    .addMatch(PlaybackFragmentV2.Parser.class, "version", "2")
                    .addMatch(PlaybackFragmentV3.Parser.class, "version", "3")
                    .addMatch(PlaybackFragmentV4.Parser.class, "version", "4")
                    .addMatch(PlaybackFragmentV5.Parser.class, "version", "5")
                    .addMatch(PlaybackFragmentV6.Parser.class, "version", "6")
                    .build();

    /**
     * Reviews fragments, like most here, are registered only at version "1".
     */
    public static final ParserMapFunction<ReviewsFragment> REVIEWSFRAGMENT_TYPE_PARSER_MAP_FUNCTION =
            new ParserMapFunction.Builder<ReviewsFragment>()
                    .addMatch(ReviewsFragmentV1.Parser.class, "version", "1")
                    .build();
}
