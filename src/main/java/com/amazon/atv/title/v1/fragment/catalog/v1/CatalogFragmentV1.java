/*
 * Holds one title's catalog data as an immutable value and reads it from JSON. The nested Parser
 * accepts either a streaming JsonParser or a JsonNode tree. Both paths fill a mutable Builder one
 * key at a time and then pass it to the constructor, which wraps optional values in Optional and
 * rejects a null id, title or type. When a key's value breaks its contract, the error is reported
 * through ServiceTypesProxy and parsing continues with the next key. id, version, title and type
 * are checked once the whole object has been read, and only then is the object built.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

import com.amazon.atv.title.v1.CatalogFragment;
import com.amazon.atv.title.v1.Timestamp;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * CatalogFragmentV1 V1 model
 */
public class CatalogFragmentV1 extends CatalogFragment {
    /**
     * Each Optional field is absent when the builder held null. That happens both when the key was
     * missing from the JSON and when it carried an explicit JSON null, so callers cannot tell
     * those two cases apart.
     */
    public final Optional<Integer> runtimeSeconds;
    public final Optional<Timestamp> originalAirDate;
    /**
     * id is stored as a plain String because the constructor throws on null, so a built instance
     * always has one.
     */
    public final String id;
    public final Optional<String> regulatoryRating;
    /**
     * This is an outer list of inner lists, filled by mGenreListParser, which applies a GenreCode
     * parser to every element of every inner array. An empty outer array would yield an empty list
     * wrapped in a present Optional, not an absent one.
     */
    public final Optional<ImmutableList<ImmutableList<GenreCode>>> genreCodes;
    public final Optional<Timestamp> productSiteLaunchDate;
    public final Optional<String> synopsis;
    /**
     * title is, like id, guaranteed non-null after construction.
     */
    public final String title;
    public final Optional<Integer> seasonNumber;
    public final Optional<Timestamp> theatricalReleaseDate;
    public final Optional<String> amazonMaturityRating;
    public final Optional<Timestamp> dvdStreetDate;
    /**
     * Filled by the same integer parser as runtimeSeconds and seasonNumber; no range is enforced
     * here, so zero or negative numbers pass through unchanged.
     */
    public final Optional<Integer> episodeNumber;
    public final Optional<String> language;
    public final Optional<Timestamp> publicReleaseDate;
    public final Optional<Timestamp> preorderReleaseDate;
    public final Optional<String> amazonMaturityRatingAstId;
    public final Optional<ImmutableList<String>> studios;
    public final Optional<ImmutableList<String>> genres;
    public final Optional<Contributors> contributors;
    public final Optional<String> entityType;
    /**
     * Required field, parsed from its JSON name into a TitleType constant by an EnumParser.
     */
    public final TitleType type;

    /**
     * super(builder) runs first, so any checks in CatalogFragment happen before these fields are
     * set. Preconditions.checkNotNull throws a NullPointerException carrying the quoted message if
     * id, title or type is null. This applies to hand-built builders too, not only to ones filled
     * by Parser. version is not checked in this constructor.
     */
    public CatalogFragmentV1(@Nonnull final Builder builder) {
        super(builder);
        // fromNullable maps null to Optional.absent(). For example, a builder with seasonNumber =
        // 2 yields Optional.of(2), and one never given a value yields absent.
        runtimeSeconds = Optional.fromNullable(builder.runtimeSeconds);
        originalAirDate = Optional.fromNullable(builder.originalAirDate);
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        regulatoryRating = Optional.fromNullable(builder.regulatoryRating);
        genreCodes = Optional.fromNullable(builder.genreCodes);
        productSiteLaunchDate = Optional.fromNullable(builder.productSiteLaunchDate);
        synopsis = Optional.fromNullable(builder.synopsis);
        title = Preconditions.checkNotNull(builder.title, "Unexpected null field: title");
        seasonNumber = Optional.fromNullable(builder.seasonNumber);
        theatricalReleaseDate = Optional.fromNullable(builder.theatricalReleaseDate);
        amazonMaturityRating = Optional.fromNullable(builder.amazonMaturityRating);
        dvdStreetDate = Optional.fromNullable(builder.dvdStreetDate);
        episodeNumber = Optional.fromNullable(builder.episodeNumber);
        language = Optional.fromNullable(builder.language);
        publicReleaseDate = Optional.fromNullable(builder.publicReleaseDate);
        preorderReleaseDate = Optional.fromNullable(builder.preorderReleaseDate);
        amazonMaturityRatingAstId = Optional.fromNullable(builder.amazonMaturityRatingAstId);
        // The lists are wrapped as they are, without a copy; they are ImmutableList, so the
        // instance still cannot be changed through them.
        studios = Optional.fromNullable(builder.studios);
        genres = Optional.fromNullable(builder.genres);
        contributors = Optional.fromNullable(builder.contributors);
        entityType = Optional.fromNullable(builder.entityType);
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }

    /**
     * The builder has public mutable fields and no setters. Parser assigns them directly, and
     * version and validUntil are assigned on the inherited CatalogFragment.Builder fields. Values
     * are read only when the CatalogFragmentV1 constructor runs, so fields can be set in any order
     * and overwritten freely until then.
     */
    public static class Builder extends CatalogFragment.Builder {
        public Integer runtimeSeconds;
        public Timestamp originalAirDate;
        public String id;
        public String regulatoryRating;
        public ImmutableList<ImmutableList<GenreCode>> genreCodes;
        public Timestamp productSiteLaunchDate;
        public String synopsis;
        public String title;
        public Integer seasonNumber;
        public Timestamp theatricalReleaseDate;
        public String amazonMaturityRating;
        public Timestamp dvdStreetDate;
        public Integer episodeNumber;
        public String language;
        public Timestamp publicReleaseDate;
        public Timestamp preorderReleaseDate;
        public String amazonMaturityRatingAstId;
        public ImmutableList<String> studios;
        public ImmutableList<String> genres;
        public Contributors contributors;
        public String entityType;
        public TitleType type;
    }

    /**
     * The parser holds only final sub-parsers created once in the constructor. All per-call state
     * lives in a local Builder, so one Parser can serve several parse calls. Both public parse
     * methods bracket their work in a trace and delegate to a private parseInternal overload of
     * the same input type.
     */
    public static class Parser extends JacksonJsonParserBase<CatalogFragmentV1> {
        @Nonnull
        private final ListParser<ImmutableList<GenreCode>> mGenreListParser;
        @Nonnull
        private final ListParser<String> mStringListParser;
        @Nonnull
        private final SimpleParsers.IntegerParser mNullableIntegerParser;
        @Nonnull
        private final EnumParser<TitleType> mTitleTypeParser;
        @Nonnull
        private final Timestamp.Parser mTimestampParser;
        @Nonnull
        private final SimpleParsers.StringParser mStringParser;
        /**
         * This points to the same StringParser instance as mStringParser, so version is kept as
         * raw text with no further checking.
         */
        @Nonnull
        private final SimpleParsers.StringParser mFragmentVersionParser;
        /**
         * This is also the shared StringParser, so validUntil is stored as the JSON string as
         * given, not converted through Timestamp.Parser.
         */
        @Nonnull
        private final SimpleParsers.StringParser mValidUntilTimestampParser;
        @Nonnull
        private final Contributors.Parser mContributorsParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // The inner ListParser turns one JSON array into a list of GenreCode. The outer one
            // applies that parser to each element of an array of arrays.
            this.mGenreListParser = ListParser.newParser(ListParser.newParser(new GenreCode.Parser(objectMapper)));
            this.mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            this.mNullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            // Built from TitleType.class so the parser can look up the enum constants of that
            // type.
            this.mTitleTypeParser = new EnumParser<>(TitleType.class);
            this.mTimestampParser = new Timestamp.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mFragmentVersionParser = this.mStringParser;
            this.mValidUntilTimestampParser = this.mStringParser;
            this.mContributorsParser = new Contributors.Parser(objectMapper);
        }

        /**
         * Walks the keys of an already parsed object node. Because the whole tree is in memory,
         * unknown keys need no skipping and are simply ignored. Each key is handled inside its own
         * try block, so one bad value does not abort the rest.
         */
        private CatalogFragmentV1 parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read, naming
            // CatalogFragmentV1 in the resulting error.
            JsonParsingUtils.throwIfNotObject(node, "CatalogFragmentV1");
            Builder builder = new Builder();
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldValue = node.get(fieldName);
                try {
                    // -1 matches no case in the second switch, so a key not listed below leaves
                    // the builder untouched.
                    int fieldIndex = -1;
                    // Field names map to indices that follow the declaration order of the fields,
                    // with version at 3 and validUntil at 20 inserted among them. Adding a field
                    // therefore needs a new name case and a new index case here, and the same pair
                    // again in the streaming method.
                    switch (fieldName) {
                        case "amazonMaturityRatingAstId":
                            fieldIndex = 17;
                            break;
                        case "publicReleaseDate":
                            fieldIndex = 15;
                            break;
                        case "productSiteLaunchDate":
                            fieldIndex = 6;
                            break;
                        case "preorderReleaseDate":
                            fieldIndex = 16;
                            break;
                        case "contributors":
                            fieldIndex = 21;
                            break;
                        case "amazonMaturityRating":
                            fieldIndex = 11;
                            break;
                        case "theatricalReleaseDate":
                            fieldIndex = 10;
                            break;
                        case "genreCodes":
                            fieldIndex = 5;
                            break;
                        case "episodeNumber":
                            fieldIndex = 13;
                            break;
                        case "dvdStreetDate":
                            fieldIndex = 12;
                            break;
                        case "runtimeSeconds":
                            fieldIndex = 0;
                            break;
                        case "regulatoryRating":
                            fieldIndex = 4;
                            break;
                        case "seasonNumber":
                            fieldIndex = 9;
                            break;
                        case "id":
                            fieldIndex = 2;
                            break;
                        case "type":
                            fieldIndex = 23;
                            break;
                        case "title":
                            fieldIndex = 8;
                            break;
                        case "version":
                            fieldIndex = 3;
                            break;
                        case "validUntil":
                            fieldIndex = 20;
                            break;
                        case "originalAirDate":
                            fieldIndex = 1;
                            break;
                        case "genres":
                            fieldIndex = 19;
                            break;
                        case "studios":
                            fieldIndex = 18;
                            break;
                        case "entityType":
                            fieldIndex = 22;
                            break;
                        case "language":
                            fieldIndex = 14;
                            break;
                        case "synopsis":
                            fieldIndex = 7;
                            break;
                    }
                    // These locals are declared afresh for every key, so a JSON null assigns null
                    // to the builder field instead of a value left over from an earlier key.
                    String stringValue = null;
                    Timestamp timestamp = null;
                    Contributors contributors = null;
                    ImmutableList<String> stringList = null;
                    Integer integerValue = null;
                    ImmutableList<ImmutableList<GenreCode>> genreCodeList = null;
                    TitleType titleType = null;
                    switch (fieldIndex) {
                        case 0:
                            // For the input "runtimeSeconds": null, the parse is skipped and
                            // builder.runtimeSeconds becomes null, which the constructor turns
                            // into Optional.absent(). For 5400, it becomes Optional.of(5400).
                            if (!fieldValue.isNull()) {
                                integerValue = this.mNullableIntegerParser.parse(fieldValue);
                            }
                            builder.runtimeSeconds = integerValue;
                            break;
                        case 1:
                            if (!fieldValue.isNull()) {
                                timestamp = this.mTimestampParser.parse(fieldValue);
                            }
                            builder.originalAirDate = timestamp;
                            break;
                        case 2:
                            if (!fieldValue.isNull()) {
                                stringValue = this.mStringParser.parse(fieldValue);
                            }
                            builder.id = stringValue;
                            break;
                        case 3:
                            if (!fieldValue.isNull()) {
                                stringValue = this.mFragmentVersionParser.parse(fieldValue);
                            }
                            // version lives on the inherited builder and is one of the four keys
                            // checked after the loop.
                            builder.version = stringValue;
                            break;
                        case 4:
                            if (!fieldValue.isNull()) {
                                stringValue = this.mStringParser.parse(fieldValue);
                            }
                            builder.regulatoryRating = stringValue;
                            break;
                        case 5:
                            if (!fieldValue.isNull()) {
                                genreCodeList = this.mGenreListParser.parse(fieldValue);
                            }
                            builder.genreCodes = genreCodeList;
                            break;
                        case 6:
                            if (!fieldValue.isNull()) {
                                timestamp = this.mTimestampParser.parse(fieldValue);
                            }
                            builder.productSiteLaunchDate = timestamp;
                            break;
                        case 7:
                            if (!fieldValue.isNull()) {
                                stringValue = this.mStringParser.parse(fieldValue);
                            }
                            builder.synopsis = stringValue;
                            break;
                        case 8:
                            if (!fieldValue.isNull()) {
                                stringValue = this.mStringParser.parse(fieldValue);
                            }
                            // A JSON null title is accepted here, but it leaves builder.title
                            // null, which the check after the loop then flags.
                            builder.title = stringValue;
                            break;
                        case 9:
                            if (!fieldValue.isNull()) {
                                integerValue = this.mNullableIntegerParser.parse(fieldValue);
                            }
                            builder.seasonNumber = integerValue;
                            break;
                        case 10:
                            if (!fieldValue.isNull()) {
                                timestamp = this.mTimestampParser.parse(fieldValue);
                            }
                            builder.theatricalReleaseDate = timestamp;
                            break;
                        case 11:
                            if (!fieldValue.isNull()) {
                                stringValue = this.mStringParser.parse(fieldValue);
                            }
                            builder.amazonMaturityRating = stringValue;
                            break;
                        case 12:
                            if (!fieldValue.isNull()) {
                                timestamp = this.mTimestampParser.parse(fieldValue);
                            }
                            builder.dvdStreetDate = timestamp;
                            break;
                        case 13:
                            if (!fieldValue.isNull()) {
                                integerValue = this.mNullableIntegerParser.parse(fieldValue);
                            }
                            builder.episodeNumber = integerValue;
                            break;
                        case 14:
                            if (!fieldValue.isNull()) {
                                stringValue = this.mStringParser.parse(fieldValue);
                            }
                            builder.language = stringValue;
                            break;
                        case 15:
                            if (!fieldValue.isNull()) {
                                timestamp = this.mTimestampParser.parse(fieldValue);
                            }
                            builder.publicReleaseDate = timestamp;
                            break;
                        case 16:
                            if (!fieldValue.isNull()) {
                                timestamp = this.mTimestampParser.parse(fieldValue);
                            }
                            builder.preorderReleaseDate = timestamp;
                            break;
                        case 17:
                            if (!fieldValue.isNull()) {
                                stringValue = this.mStringParser.parse(fieldValue);
                            }
                            builder.amazonMaturityRatingAstId = stringValue;
                            break;
                        case 18:
                            if (!fieldValue.isNull()) {
                                stringList = this.mStringListParser.parse(fieldValue);
                            }
                            builder.studios = stringList;
                            break;
                        case 19:
                            if (!fieldValue.isNull()) {
                                stringList = this.mStringListParser.parse(fieldValue);
                            }
                            builder.genres = stringList;
                            break;
                        case 20:
                            if (!fieldValue.isNull()) {
                                stringValue = this.mValidUntilTimestampParser.parse(fieldValue);
                            }
                            // validUntil is also an inherited builder field, but it is not among
                            // the required checks below.
                            builder.validUntil = stringValue;
                            break;
                        case 21:
                            if (!fieldValue.isNull()) {
                                contributors = this.mContributorsParser.parse(fieldValue);
                            }
                            builder.contributors = contributors;
                            break;
                        case 22:
                            if (!fieldValue.isNull()) {
                                stringValue = this.mStringParser.parse(fieldValue);
                            }
                            builder.entityType = stringValue;
                            break;
                        case 23:
                            if (!fieldValue.isNull()) {
                                titleType = this.mTitleTypeParser.parse(fieldValue);
                            }
                            // An unknown enum name fails inside mTitleTypeParser. If that failure
                            // is a JsonContractException, it is caught below and type stays unset,
                            // so the required check on type applies afterwards.
                            builder.type = titleType;
                            break;
                    }
                } catch (JsonContractException e) {
                    // The exception is reported along with a message that names the failed field
                    // and says parsing will go on. The builder field for that key keeps whatever
                    // it held before, normally null. The loop then moves to the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, GeneratedOutlineSupport.outline26(fieldName, " failed to parse when parsing CatalogFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // These checks run only once all keys have been seen. This means a required key may
            // appear anywhere in the object, and a required value dropped by a caught failure is
            // noticed here. The order is id, version, title, type.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.title, this, "title");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // The constructor repeats the null checks for id, title and type with Preconditions,
            // but not for version.
            return new CatalogFragmentV1(builder);
        }

        /**
         * Wraps the streaming parse in a trace named CatalogFragmentV1:Parse. The finally block
         * ends the trace whether parseInternal returns or throws.
         */
        @Override
        @Nonnull
        public CatalogFragmentV1 parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace label differs from the tree path's CatalogFragmentV1:ParseTree, so the two
            // input routes can be told apart in traces.
            Object trace = proxy.beginTrace("CatalogFragmentV1:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * The tree-input entry point. It is traced the same way, and endTrace in finally runs on
         * both success and failure.
         */
        @Override
        @Nonnull
        public CatalogFragmentV1 parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("CatalogFragmentV1:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Reads one object straight from the token stream. The caller must leave the parser on the
         * object's opening brace. Each value is consumed by the sub-parser for its key, and
         * unknown values are skipped, so the parser ends at the close of this object.
         */
        private CatalogFragmentV1 parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Enforces the precondition that the current token is START_OBJECT, so nothing is read
            // from a parser positioned elsewhere.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass advances one token, and the loop stops as soon as
            // JsonValidator.isInsideObject no longer accepts the token just read.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only FIELD_NAME tokens start a field. Any other token reached at this level is
                // passed over by the next nextToken call.
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // This moves from the key to its value, so token below holds the value's first
                    // token, for example VALUE_NULL, START_ARRAY or VALUE_STRING.
                    parser.nextToken();
                    int fieldIndex = -1;
                    // stringValue is declared inside the loop, so every key starts from null. A
                    // JSON null for one of the string keys handled with an if statement therefore
                    // stores null, never the text of an earlier key.
                    String stringValue = null;
                    try {
                        JsonToken token = parser.getCurrentToken();
                        switch (fieldName) {
                            case "amazonMaturityRatingAstId":
                                fieldIndex = 17;
                                break;
                            case "publicReleaseDate":
                                fieldIndex = 15;
                                break;
                            case "productSiteLaunchDate":
                                fieldIndex = 6;
                                break;
                            case "preorderReleaseDate":
                                fieldIndex = 16;
                                break;
                            case "contributors":
                                fieldIndex = 21;
                                break;
                            case "amazonMaturityRating":
                                fieldIndex = 11;
                                break;
                            case "theatricalReleaseDate":
                                fieldIndex = 10;
                                break;
                            case "genreCodes":
                                fieldIndex = 5;
                                break;
                            case "episodeNumber":
                                fieldIndex = 13;
                                break;
                            case "dvdStreetDate":
                                fieldIndex = 12;
                                break;
                            case "runtimeSeconds":
                                fieldIndex = 0;
                                break;
                            case "regulatoryRating":
                                fieldIndex = 4;
                                break;
                            case "seasonNumber":
                                fieldIndex = 9;
                                break;
                            case "id":
                                fieldIndex = 2;
                                break;
                            case "type":
                                fieldIndex = 23;
                                break;
                            case "title":
                                fieldIndex = 8;
                                break;
                            case "version":
                                fieldIndex = 3;
                                break;
                            case "validUntil":
                                fieldIndex = 20;
                                break;
                            case "originalAirDate":
                                fieldIndex = 1;
                                break;
                            case "genres":
                                fieldIndex = 19;
                                break;
                            case "studios":
                                fieldIndex = 18;
                                break;
                            case "entityType":
                                fieldIndex = 22;
                                break;
                            case "language":
                                fieldIndex = 14;
                                break;
                            case "synopsis":
                                fieldIndex = 7;
                                break;
                        }
                        TitleType titleType = null;
                        switch (fieldIndex) {
                            case 0:
                                // The ternary form has the same effect as the if form used for the
                                // string keys. For example, "seasonNumber": 3 yields 3, and
                                // "seasonNumber": null yields null without calling the integer
                                // parser.
                                Integer runtimeSeconds = token != JsonToken.VALUE_NULL ? this.mNullableIntegerParser.parse(parser) : null;
                                builder.runtimeSeconds = runtimeSeconds;
                                break;
                            case 1:
                                Timestamp originalAirDate = token != JsonToken.VALUE_NULL ? this.mTimestampParser.parse(parser) : null;
                                builder.originalAirDate = originalAirDate;
                                break;
                            case 2:
                                String id = token != JsonToken.VALUE_NULL ? this.mStringParser.parse(parser) : null;
                                builder.id = id;
                                break;
                            case 3:
                                String version = token != JsonToken.VALUE_NULL ? this.mFragmentVersionParser.parse(parser) : null;
                                builder.version = version;
                                break;
                            case 4:
                                if (token != JsonToken.VALUE_NULL) {
                                    stringValue = this.mStringParser.parse(parser);
                                }
                                builder.regulatoryRating = stringValue;
                                break;
                            case 5:
                                // For the value [[a, b], [c]], where a, b and c are GenreCode
                                // objects, this gives an outer list of two inner lists, holding
                                // two and one GenreCode respectively.
                                ImmutableList<ImmutableList<GenreCode>> genreCodes = token != JsonToken.VALUE_NULL ? this.mGenreListParser.parse(parser) : null;
                                builder.genreCodes = genreCodes;
                                break;
                            case 6:
                                Timestamp productSiteLaunchDate = token != JsonToken.VALUE_NULL ? this.mTimestampParser.parse(parser) : null;
                                builder.productSiteLaunchDate = productSiteLaunchDate;
                                break;
                            case 7:
                                if (token != JsonToken.VALUE_NULL) {
                                    stringValue = this.mStringParser.parse(parser);
                                }
                                builder.synopsis = stringValue;
                                break;
                            case 8:
                                String title = token != JsonToken.VALUE_NULL ? this.mStringParser.parse(parser) : null;
                                builder.title = title;
                                break;
                            case 9:
                                Integer seasonNumber = token != JsonToken.VALUE_NULL ? this.mNullableIntegerParser.parse(parser) : null;
                                builder.seasonNumber = seasonNumber;
                                break;
                            case 10:
                                Timestamp theatricalReleaseDate = token != JsonToken.VALUE_NULL ? this.mTimestampParser.parse(parser) : null;
                                builder.theatricalReleaseDate = theatricalReleaseDate;
                                break;
                            case 11:
                                if (token != JsonToken.VALUE_NULL) {
                                    stringValue = this.mStringParser.parse(parser);
                                }
                                builder.amazonMaturityRating = stringValue;
                                break;
                            case 12:
                                Timestamp dvdStreetDate = token != JsonToken.VALUE_NULL ? this.mTimestampParser.parse(parser) : null;
                                builder.dvdStreetDate = dvdStreetDate;
                                break;
                            case 13:
                                Integer episodeNumber = token != JsonToken.VALUE_NULL ? this.mNullableIntegerParser.parse(parser) : null;
                                builder.episodeNumber = episodeNumber;
                                break;
                            case 14:
                                if (token != JsonToken.VALUE_NULL) {
                                    stringValue = this.mStringParser.parse(parser);
                                }
                                builder.language = stringValue;
                                break;
                            case 15:
                                Timestamp publicReleaseDate = token != JsonToken.VALUE_NULL ? this.mTimestampParser.parse(parser) : null;
                                builder.publicReleaseDate = publicReleaseDate;
                                break;
                            case 16:
                                Timestamp preorderReleaseDate = token != JsonToken.VALUE_NULL ? this.mTimestampParser.parse(parser) : null;
                                builder.preorderReleaseDate = preorderReleaseDate;
                                break;
                            case 17:
                                if (token != JsonToken.VALUE_NULL) {
                                    stringValue = this.mStringParser.parse(parser);
                                }
                                builder.amazonMaturityRatingAstId = stringValue;
                                break;
                            case 18:
                                ImmutableList<String> studios = token != JsonToken.VALUE_NULL ? this.mStringListParser.parse(parser) : null;
                                builder.studios = studios;
                                break;
                            case 19:
                                ImmutableList<String> genres = token != JsonToken.VALUE_NULL ? this.mStringListParser.parse(parser) : null;
                                builder.genres = genres;
                                break;
                            case 20:
                                if (token != JsonToken.VALUE_NULL) {
                                    // validUntil is read with the shared StringParser, so its text
                                    // is kept as it arrives.
                                    stringValue = this.mValidUntilTimestampParser.parse(parser);
                                }
                                builder.validUntil = stringValue;
                                break;
                            case 21:
                                Contributors contributors = token != JsonToken.VALUE_NULL ? this.mContributorsParser.parse(parser) : null;
                                builder.contributors = contributors;
                                break;
                            case 22:
                                if (token != JsonToken.VALUE_NULL) {
                                    stringValue = this.mStringParser.parse(parser);
                                }
                                builder.entityType = stringValue;
                                break;
                            case 23:
                                if (token != JsonToken.VALUE_NULL) {
                                    // titleType is scoped to this field's iteration, so a JSON
                                    // null type always stores null.
                                    titleType = this.mTitleTypeParser.parse(parser);
                                }
                                builder.type = titleType;
                                break;
                            // An unknown key's value may be a nested object or array. skipChildren
                            // moves past all of its tokens, so the loop does not read its inner
                            // field names as keys of this object. For a scalar value, skipChildren
                            // leaves the position where it is.
                            default:
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException t) {
                        // This is the same recovery as in the tree method: report the error, keep
                        // the builder's previous value for this key, and continue with the next
                        // token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(t, GeneratedOutlineSupport.outline26(fieldName, " failed to parse when parsing CatalogFragmentV1 so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
            // These are the same four required checks as in the tree method, applied once the end
            // of the object has been reached.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.title, this, "title");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new CatalogFragmentV1(builder);
        }
    }

    /**
     * Compares by value. instanceof rejects null and unrelated types, and super.equals compares
     * the state held by CatalogFragment before any field here is examined.
     */
    @Override
    public boolean equals(@Nullable Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof CatalogFragmentV1)) {
            return false;
        }
        CatalogFragmentV1 that = (CatalogFragmentV1) object;
        // The expression short-circuits: a false result from super.equals returns false before any
        // field here is compared. Objects.equal on two absent Optionals returns true, so two
        // instances both missing the same optional value still count as equal.
        return !super.equals(object) ? false : Objects.equal(this.runtimeSeconds, that.runtimeSeconds) && Objects.equal(this.originalAirDate, that.originalAirDate) && Objects.equal(this.id, that.id) && Objects.equal(this.regulatoryRating, that.regulatoryRating) && Objects.equal(this.genreCodes, that.genreCodes) && Objects.equal(this.productSiteLaunchDate, that.productSiteLaunchDate) && Objects.equal(this.synopsis, that.synopsis) && Objects.equal(this.title, that.title) && Objects.equal(this.seasonNumber, that.seasonNumber) && Objects.equal(this.theatricalReleaseDate, that.theatricalReleaseDate) && Objects.equal(this.amazonMaturityRating, that.amazonMaturityRating) && Objects.equal(this.dvdStreetDate, that.dvdStreetDate) && Objects.equal(this.episodeNumber, that.episodeNumber) && Objects.equal(this.language, that.language) && Objects.equal(this.publicReleaseDate, that.publicReleaseDate) && Objects.equal(this.preorderReleaseDate, that.preorderReleaseDate) && Objects.equal(this.amazonMaturityRatingAstId, that.amazonMaturityRatingAstId) && Objects.equal(this.studios, that.studios) && Objects.equal(this.genres, that.genres) && Objects.equal(this.contributors, that.contributors) && Objects.equal(this.entityType, that.entityType) && Objects.equal(this.type, that.type);
    }

    /**
     * Hashes the same state equals compares, so equal instances get equal hashes, as HashMap and
     * HashSet keys require.
     */
    @Override
    public int hashCode() {
        // The boxed super.hashCode() goes first, then the 22 fields in declaration order.
        // Arrays.hashCode combines them positionally, so changing the order changes the hash but
        // not its consistency with equals.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.runtimeSeconds, this.originalAirDate, this.id, this.regulatoryRating, this.genreCodes, this.productSiteLaunchDate, this.synopsis, this.title, this.seasonNumber, this.theatricalReleaseDate, this.amazonMaturityRating, this.dvdStreetDate, this.episodeNumber, this.language, this.publicReleaseDate, this.preorderReleaseDate, this.amazonMaturityRatingAstId, this.studios, this.genres, this.contributors, this.entityType, this.type});
    }

    /**
     * The output starts with the runtime class's simple name from MoreObjects.toStringHelper.
     * Optional fields print as Optional.of(value) or Optional.absent().
     */
    @Override
    public String toString() {
        // Only the 22 fields declared here are added. version, validUntil and any other
        // CatalogFragment state do not appear in the string.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("runtimeSeconds", this.runtimeSeconds);
        helper.add("originalAirDate", this.originalAirDate);
        helper.add("id", this.id);
        helper.add("regulatoryRating", this.regulatoryRating);
        helper.add("genreCodes", this.genreCodes);
        helper.add("productSiteLaunchDate", this.productSiteLaunchDate);
        helper.add("synopsis", this.synopsis);
        helper.add("title", this.title);
        helper.add("seasonNumber", this.seasonNumber);
        helper.add("theatricalReleaseDate", this.theatricalReleaseDate);
        helper.add("amazonMaturityRating", this.amazonMaturityRating);
        helper.add("dvdStreetDate", this.dvdStreetDate);
        helper.add("episodeNumber", this.episodeNumber);
        helper.add("language", this.language);
        helper.add("publicReleaseDate", this.publicReleaseDate);
        helper.add("preorderReleaseDate", this.preorderReleaseDate);
        helper.add("amazonMaturityRatingAstId", this.amazonMaturityRatingAstId);
        helper.add("studios", this.studios);
        helper.add("genres", this.genres);
        helper.add("contributors", this.contributors);
        helper.add("entityType", this.entityType);
        helper.add("type", this.type);
        // Returns the name followed by the field entries in braces, in the order they were added
        // above.
        return helper.toString();
    }
}
