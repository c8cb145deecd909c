/*
 * Holds the playback details of a consumption as an immutable value with eight optional fields,
 * and reads that value from JSON. The nested Parser fills a mutable Builder one key at a time. The
 * private constructor then copies each Builder field into a Guava Optional, so a key that is
 * missing, null or failed to parse becomes absent rather than null. Parsing can start from a
 * JsonNode tree or from a streaming JsonParser positioned on the object's opening brace; both
 * paths run inside a trace span and follow the same per-field rules. Bookmark and LinearData
 * values go to their own nested parsers.
 */
package com.amazon.avtitleactionaggregationservice.model.consumptions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.VideoMaterialType;
import com.amazon.avtitleactionaggregationservice.model.VideoQuality;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ConsumptionDetails {

    /** The consumption type of the item that is played back. For example, 'SUI'.
     */
    public final Optional< String > playbackConsumptionType;
    /** Details about the current user's bookmark on this video asset.
     */
    public final Optional< Bookmark > bookmark;
    /** If a MovieOrTitle was requested, determines whether the asset will be played back from a LiveChannel asset.
     */
    public final Optional< Boolean > isLinear;
    /** Legacy asin associated with the given resource.  The legacy asin is the asin associated with the offer that is played back. For instance, if an episode is played back, the legacy asin is the asin associated with the 'Season' offer.
     */
    public final Optional< String > legacyOfferAsin;
    /** Video asset quality (HD/SD/UHD).
     */
    public final Optional< VideoQuality > videoQuality;
    /** Video asset material type.
     */
    public final Optional< VideoMaterialType > videoMaterialType;
    /** User facing title that represents what's being played back. E.g. if the playbackVariant is an offerVariant, then the PlaybackTitle is the user facing offer title.
     */
    public final Optional< String > playbackTitle;
    /** If MovieOrTitle is requested and the video type is a LiveChannel, data not in the [Resource] information (obtained via DeviceConfig) will appear here.
     */
    public final Optional< LinearData > linearData;

    /**
     * Wraps each Builder field with Optional.fromNullable, so none of the public fields is ever
     * null and a null Builder field becomes Optional.absent(). Because it is private, it can be
     * called only from inside this class, such as from the nested Parser.
     */
    private ConsumptionDetails(@Nonnull final Builder builder) {
        this.playbackConsumptionType = com.google.common.base.Optional.fromNullable(builder.playbackConsumptionType);
        this.bookmark = com.google.common.base.Optional.fromNullable(builder.bookmark);
        this.isLinear = com.google.common.base.Optional.fromNullable(builder.isLinear);
        this.legacyOfferAsin = com.google.common.base.Optional.fromNullable(builder.legacyOfferAsin);
        this.videoQuality = com.google.common.base.Optional.fromNullable(builder.videoQuality);
        this.videoMaterialType = com.google.common.base.Optional.fromNullable(builder.videoMaterialType);
        this.playbackTitle = com.google.common.base.Optional.fromNullable(builder.playbackTitle);
        this.linearData = com.google.common.base.Optional.fromNullable(builder.linearData);
    }

    /** Builder */
    public static class Builder {
        /**
         * Every Builder field starts null and stays null unless the parser reads a non-null value
         * for its key; null here means absent in the built object.
         */
        @Nullable
        public String playbackConsumptionType;
        @Nullable
        public Bookmark bookmark;
        @Nullable
        public Boolean isLinear;
        @Nullable
        public String legacyOfferAsin;
        @Nullable
        public VideoQuality videoQuality;
        @Nullable
        public VideoMaterialType videoMaterialType;
        @Nullable
        public String playbackTitle;
        @Nullable
        public LinearData linearData;
    }

    /** equals */
    @Override
    public boolean equals(@Nullable final Object __o) {
        // The same instance returns true before any field is compared.
        if (__o == this) {
            return true;
        }
        // The instanceof check also rejects null, and an instance of a subclass can pass it.
        if (!(__o instanceof ConsumptionDetails)) {
            return false;
        }
        final ConsumptionDetails __other = (ConsumptionDetails)__o;
        // Returns false as soon as any of the eight Optionals differs by Objects.equal, otherwise
        // true; two absent fields compare equal.
        return
            // playbackConsumptionType
            !Objects.equal(this.playbackConsumptionType, __other.playbackConsumptionType)
            // bookmark
            || !Objects.equal(this.bookmark, __other.bookmark)
            // isLinear
            || !Objects.equal(this.isLinear, __other.isLinear)
            // legacyOfferAsin
            || !Objects.equal(this.legacyOfferAsin, __other.legacyOfferAsin)
            // videoQuality
            || !Objects.equal(this.videoQuality, __other.videoQuality)
            // videoMaterialType
            || !Objects.equal(this.videoMaterialType, __other.videoMaterialType)
            // playbackTitle
            || !Objects.equal(this.playbackTitle, __other.playbackTitle)
            // linearData
            || !Objects.equal(this.linearData, __other.linearData)
            ? false : true;
    }

    /** hashCode */
    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal objects give equal hash
        // codes; a field added to one list must be added to the other.
        return Arrays.hashCode(new Object[]{this.playbackConsumptionType, this.bookmark, this.isLinear, this.legacyOfferAsin, this.videoQuality, this.videoMaterialType, this.playbackTitle, this.linearData});
    }

    /** toString */
    @Override
    public @Nonnull String toString() {
        // Each value is printed as its Optional wrapper, so an absent field shows as
        // Optional.absent() instead of being left out.
        final MoreObjects.ToStringHelper __stringHelper = MoreObjects.toStringHelper(this);
        __stringHelper.add("playbackConsumptionType", this.playbackConsumptionType);
        __stringHelper.add("bookmark", this.bookmark);
        __stringHelper.add("isLinear", this.isLinear);
        __stringHelper.add("legacyOfferAsin", this.legacyOfferAsin);
        __stringHelper.add("videoQuality", this.videoQuality);
        __stringHelper.add("videoMaterialType", this.videoMaterialType);
        __stringHelper.add("playbackTitle", this.playbackTitle);
        __stringHelper.add("linearData", this.linearData);
        return __stringHelper.toString();
    }

    /**
     * Holds one child parser per field type, built once in the constructor and reused for every
     * parse call.
     */
    public static class Parser extends JacksonJsonParserBase<ConsumptionDetails> {
        private final SimpleParsers.StringParser mStringParser;
        private final Bookmark.Parser mBookmarkParser;
        private final SimpleParsers.BooleanParser mBooleanParser;
        private final EnumParser<VideoQuality> mVideoQualityParser;
        private final EnumParser<VideoMaterialType> mVideoMaterialTypeParser;
        private final SimpleParsers.StringParser mIdentifierParser;
        private final LinearData.Parser mLinearDataParser;

        public Parser(@Nonnull final ObjectMapper __objectMapper) {
            super(__objectMapper);
            // Each enum gets its own EnumParser bound to its class, and the nested Bookmark and
            // LinearData parsers share this ObjectMapper; the order of these assignments does not
            // matter, since each only sets one final field.
            this.mVideoMaterialTypeParser = new EnumParser<VideoMaterialType>(VideoMaterialType.class);
            this.mLinearDataParser = new LinearData.Parser(__objectMapper);
            this.mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            this.mBookmarkParser = new Bookmark.Parser(__objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            // mIdentifierParser is the same instance as mStringParser, so playbackTitle is read
            // exactly as the other string fields are.
            this.mIdentifierParser = this.mStringParser;
            this.mVideoQualityParser = new EnumParser<VideoQuality>(VideoQuality.class);
        }
        @Override
        public @Nonnull ConsumptionDetails parse(@Nonnull final JsonNode __rootNode) throws IOException, JsonContractException {
            // The span opens before parsing and closes in the finally block, so it ends even when
            // parsing throws; the ParseTree label tells this tree path apart from the streaming
            // one.
            final ServiceTypesProxy __serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object __span = __serviceTypesProxy.beginTrace("ConsumptionDetails:ParseTree");
            try {
                return parseInternal(__rootNode);
            } finally {
                __serviceTypesProxy.endTrace(__span);
            }
        }
        private @Nonnull ConsumptionDetails parseInternal(@Nonnull final JsonNode __rootNode) throws IOException, JsonContractException {
            // A root that is not a JSON object is rejected here, before any Builder is made.
            JsonParsingUtils.throwIfNotObject(__rootNode, "ConsumptionDetails");
            final Builder __builder = new Builder();
            // Walks the object's keys in the tree's order; keys not named in the switch are
            // ignored, and an empty object yields an instance with all eight fields absent.
            for (final Iterator< String > __iter = __rootNode.fieldNames(); __iter.hasNext(); ) {
                final String __key = __iter.next();
                final JsonNode __node = __rootNode.get(__key);
                try {
                    switch (__key) {
                        case "playbackConsumptionType":
                            // An explicit JSON null is stored as null, so a null
                            // playbackConsumptionType and a missing one both end up absent.
                            __builder.playbackConsumptionType = (__node.isNull()) ? null : mStringParser.parse(__node);
                            break;
                        case "bookmark":
                            __builder.bookmark = (__node.isNull()) ? null : mBookmarkParser.parse(__node);
                            break;
                        case "isLinear":
                            __builder.isLinear = (__node.isNull()) ? null : mBooleanParser.parse(__node);
                            break;
                        case "legacyOfferAsin":
                            __builder.legacyOfferAsin = (__node.isNull()) ? null : mStringParser.parse(__node);
                            break;
                        case "videoQuality":
                            __builder.videoQuality = (__node.isNull()) ? null : mVideoQualityParser.parse(__node);
                            break;
                        case "videoMaterialType":
                            __builder.videoMaterialType = (__node.isNull()) ? null : mVideoMaterialTypeParser.parse(__node);
                            break;
                        case "playbackTitle":
                            __builder.playbackTitle = (__node.isNull()) ? null : mIdentifierParser.parse(__node);
                            break;
                        case "linearData":
                            __builder.linearData = (__node.isNull()) ? null : mLinearDataParser.parse(__node);
                            break;
                        default:
                            // skip unknown fields
                            break;
                    }
                } catch (final JsonContractException __ex) {
                    // A JsonContractException for one key is reported and swallowed: if
                    // videoQuality fails this way, videoQuality stays absent while the other keys
                    // are still read. An IOException is not caught and ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(__ex, __key + " failed to parse when parsing ConsumptionDetails" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
            }
        }
        // Built only after the loop, so the result holds every key that parsed successfully.
        return new ConsumptionDetails(__builder);
    }

        @Override
        public @Nonnull ConsumptionDetails parse(@Nonnull final JsonParser __parser) throws IOException, JsonParseException, JsonContractException {
            // Same span handling as the tree path, labelled Parse for the streaming path.
            final ServiceTypesProxy __serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object __span = __serviceTypesProxy.beginTrace("ConsumptionDetails:Parse");
            try {
                return parseInternal(__parser);
            } finally {
                __serviceTypesProxy.endTrace(__span);
            }
        }
        private @Nonnull ConsumptionDetails parseInternal(@Nonnull final JsonParser __parser) throws IOException, JsonParseException, JsonContractException {
            final Builder __builder = new Builder();
            // The caller must leave the parser on the object's START_OBJECT token; checkEqual
            // enforces this before any token is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, __parser.getCurrentToken(), __parser);
            // Advances one token per pass and stops when isInsideObject reports that the object
            // has ended.
            while (JsonValidator.isInsideObject(__parser.nextToken())) {
                // Only a FIELD_NAME token starts a field; any other token met here is passed over.
                if (__parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String __key = __parser.getCurrentName();
                // Moves onto the field's value, so __token is the value's first token and each
                // child parser starts on it.
                __parser.nextToken();
                final JsonToken __token = __parser.getCurrentToken();
                try {
                    switch (__key) {
                        case "playbackConsumptionType":
                            // VALUE_NULL is checked on the current token and stored as null. If a
                            // key occurs twice, a later successful value overwrites the earlier
                            // one.
                            __builder.playbackConsumptionType = (__token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(__parser);
                            break;
                        case "bookmark":
                            __builder.bookmark = (__token == JsonToken.VALUE_NULL) ? null : mBookmarkParser.parse(__parser);
                            break;
                        case "isLinear":
                            __builder.isLinear = (__token == JsonToken.VALUE_NULL) ? null : mBooleanParser.parse(__parser);
                            break;
                        case "legacyOfferAsin":
                            __builder.legacyOfferAsin = (__token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(__parser);
                            break;
                        case "videoQuality":
                            __builder.videoQuality = (__token == JsonToken.VALUE_NULL) ? null : mVideoQualityParser.parse(__parser);
                            break;
                        case "videoMaterialType":
                            __builder.videoMaterialType = (__token == JsonToken.VALUE_NULL) ? null : mVideoMaterialTypeParser.parse(__parser);
                            break;
                        case "playbackTitle":
                            __builder.playbackTitle = (__token == JsonToken.VALUE_NULL) ? null : mIdentifierParser.parse(__parser);
                            break;
                        case "linearData":
                            __builder.linearData = (__token == JsonToken.VALUE_NULL) ? null : mLinearDataParser.parse(__parser);
                            break;
                        default:
                            // skip unknown fields
                            __parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException __ex) {
                    // The failure is reported and parsing goes on with the next token; the field
                    // keeps its previous value, which is null unless an earlier duplicate key set
                    // it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(__ex, __key + " failed to parse when parsing ConsumptionDetails" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Returned once the closing token of the object ends the loop.
            return new ConsumptionDetails(__builder);
        }
    }
}
