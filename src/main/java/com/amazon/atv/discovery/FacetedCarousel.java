/*
 * Holds a carousel that carries an extra facet on top of the fields Carousel keeps, and builds one
 * from JSON. The facet is a required offer type plus an optional image map, alternate text and
 * text. Parser offers two entry points: one reads a JsonNode tree that is already in memory, the
 * other reads a streaming JsonParser. Each wraps its work in a trace span, walks the object's
 * fields into a mutable Builder, checks that facetType, version and type were set, and then hands
 * the Builder to the constructor. A JsonContractException raised while reading one field is
 * reported, and the walk goes on with the next field.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The fields declared here are final and set only in the constructor, from a Builder; the
 * constructor wraps nullable builder values in Optional so readers never see null for them.
 */
public class FacetedCarousel extends Carousel {

    /**
     * Absent when the builder's map was null. The parsers leave it null for a missing key, for an
     * explicit JSON null, or when the value failed to parse before any good value was seen.
     */
    public final Optional<ImmutableMap<String, String>> facetImageMap;
    public final Optional<String> facetAlternateText;

    /**
     * The only facet field that is required. The constructor throws NullPointerException with the
     * message "Unexpected null field: facetType" when the builder left it null.
     */
    public final OfferType facetType;
    public final Optional<String> facetText;

    /**
     * The Carousel constructor runs first, so any check it makes happens before facetType is
     * checked here.
     */
    public FacetedCarousel(final FacetedCarousel.Builder builder) {
        super(builder);

        this.facetImageMap = Optional.fromNullable(builder.facetImageMap);
        this.facetAlternateText = Optional.fromNullable(builder.facetAlternateText);
        this.facetType = Preconditions.checkNotNull(builder.facetType, "Unexpected null field: %s", "facetType");
        this.facetText = Optional.fromNullable(builder.facetText);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof FacetedCarousel)) {
            return false;
        }

        final FacetedCarousel other = (FacetedCarousel) obj;
        // Equal only when super.equals holds and all four facet fields match. An absent Optional
        // equals only another absent Optional, so a missing facetText never matches an empty
        // string.
        return super.equals(obj)
            && Objects.equal(facetImageMap, other.facetImageMap)
            && Objects.equal(facetAlternateText, other.facetAlternateText)
            && Objects.equal(facetType, other.facetType)
            && Objects.equal(facetText, other.facetText);
    }

    @Override
    public int hashCode() {
        // Folds super.hashCode() in with the same four fields that equals compares, so equal
        // objects hash alike. Any field added to equals needs adding here as well.
        return Arrays.hashCode(new Object[]{super.hashCode(), facetImageMap, facetAlternateText, facetType, facetText});
    }

    @Override
    public String toString() {
        // Only the facet fields are printed; nothing held by Carousel appears in this output.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
            .add("facetImageMap", facetImageMap)
            .add("facetAlternateText", facetAlternateText)
            .add("facetType", facetType)
            .add("facetText", facetText);
        return helper.toString();
    }

    /**
     * Keeps one sub-parser per value shape. Each is built once in the constructor and reused by
     * every parse call on this instance.
     */
    public static class Parser extends JacksonJsonParserBase<FacetedCarousel> {

        private final PresentationData.Parser mPresentationDataParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final TimeToLive.Parser mTimeToLiveParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        /**
         * Shared by zoomInLink and zoomOutLink, since both hold the same value type.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<OfferType> mOfferTypeParser;
        private final Items.Parser mItemsParser;
        private final ListParser<Action> mActionListParser;
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        /**
         * Reads facetImageMap as an object whose keys and values are both strings.
         */
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Reads itemTypeToActionMap: each string key maps to a list of Action values.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        /**
         * Shared by every plain string field: facetAlternateText, facetText, debugAttributes,
         * collectionId, text and subtext.
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Every sub-parser that takes a mapper receives the ObjectMapper passed here, while the
         * enum parsers are keyed only by enum class. Action.Parser is created twice, once inside
         * the action list parser and once as the value side of the item-type map parser.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPresentationDataParser = new PresentationData.Parser(objectMapper);
            this.mDiagnosticContainerParser = new DiagnosticContainer.Parser(objectMapper);
            this.mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            this.mCollectionTypeParser = new EnumParser<CollectionType>(CollectionType.class);
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            this.mOfferTypeParser = new EnumParser<OfferType>(OfferType.class);
            this.mItemsParser = new Items.Parser(objectMapper);
            this.mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            this.mActionConsequencesParser = ListParser.newParser(new ActionConsequence.Parser(objectMapper));
            this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mItemTypeToActionMapParser =
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                                    ListParser.newParser(new Action.Parser(objectMapper)));
        }

        /**
         * Tree entry point. It opens a trace named FacetedCarousel:ParseTree and closes it in
         * finally, so the trace ends whether parseInternal returns or throws.
         */
        @Override
        public FacetedCarousel parse(final JsonNode tree)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy trace = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object cookie = trace.beginTrace("FacetedCarousel:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                trace.endTrace(cookie);
            }
        }

        /**
         * Visits the tree's keys in the order fieldNames yields them. Order does not matter,
         * because each key writes only its own builder field and the required checks wait until
         * the loop ends.
         */
        private FacetedCarousel parseInternal(final JsonNode tree) 
            throws IOException, JsonContractException
        {
            // Rejects anything other than a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "FacetedCarousel");
            final FacetedCarousel.Builder builder = new FacetedCarousel.Builder();

            final Iterator<String> it = tree.fieldNames();
            while (it.hasNext()) {
                final String field = it.next();
                final JsonNode fieldValue = tree.get(field);
                try {
                    // For every non-primitive field, a JSON null leaves the builder field null
                    // without calling the sub-parser, so no sub-parser is ever handed a null node.
                    switch (field) {
                        case "facetImageMap":
                            builder.facetImageMap = (fieldValue.isNull()) ? (ImmutableMap<String, String>) null : this.mStringMapParser.parse(fieldValue);
                            break;

                        case "facetAlternateText":
                            builder.facetAlternateText = (fieldValue.isNull()) ? (String) null : this.mStringParser.parse(fieldValue);    
                            break;

                        case "facetType":
                            builder.facetType = (fieldValue.isNull()) ? (OfferType) null : this.mOfferTypeParser.parse(fieldValue);   
                            break;

                        case "facetText":
                            builder.facetText = (fieldValue.isNull()) ? (String) null : this.mStringParser.parse(fieldValue);   
                            break;

                        case "collectionActionList":
                            builder.collectionActionList = (fieldValue.isNull()) ? (ImmutableList<Action>) null : this.mActionListParser.parse(fieldValue);
                            break;

                        case "analytics":
                            builder.analytics = (fieldValue.isNull()) ? (Analytics) null : this.mAnalyticsParser.parse(fieldValue);
                            break;

                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = (fieldValue.isNull()) ? (ImmutableMap<String, ImmutableList<Action>>) null : this.mItemTypeToActionMapParser.parse(fieldValue);
                            break;

                        case "actionConsequences":
                            builder.actionConsequences = (fieldValue.isNull()) ? (ImmutableList<ActionConsequence>) null : this.mActionConsequencesParser.parse(fieldValue);
                            break;

                        case "debugAttributes":
                            builder.debugAttributes = (fieldValue.isNull()) ? (String) null : this.mStringParser.parse(fieldValue);
                            break;

                        case "zoomInLink":
                            builder.zoomInLink = (fieldValue.isNull()) ? (NavigationalAction) null : this.mNavigationalActionParser.parse(fieldValue);
                            break;

                        case "presentationData":
                            builder.presentationData = (fieldValue.isNull()) ? (PresentationData) null : this.mPresentationDataParser.parse(fieldValue);
                            break;

                        case "diagnosticContainer":
                            builder.diagnosticContainer = (fieldValue.isNull()) ? (DiagnosticContainer) null : this.mDiagnosticContainerParser.parse(fieldValue);
                            break;

                        case "collectionId":
                            builder.collectionId = (fieldValue.isNull()) ? (String) null : this.mStringParser.parse(fieldValue);
                            break;

                        case "timeToLive":
                            builder.timeToLive = (fieldValue.isNull()) ? (TimeToLive) null : this.mTimeToLiveParser.parse(fieldValue);
                            break;

                        case "zoomOutLink":
                            builder.zoomOutLink = (fieldValue.isNull()) ? (NavigationalAction) null : this.mNavigationalActionParser.parse(fieldValue);
                            break;

                        case "text":
                            builder.text = (fieldValue.isNull()) ? (String) null : this.mStringParser.parse(fieldValue);
                            break;

                        case "version":
                            // version is the one field for which null is an error. The exception
                            // thrown here is caught by the handler below like any other field
                            // failure, so version stays unset and the check after the loop decides
                            // the outcome.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;

                        case "items":
                            builder.items = (fieldValue.isNull()) ? (Items) null : this.mItemsParser.parse(fieldValue);
                            break;

                        case "type":
                            builder.type = (fieldValue.isNull()) ? (CollectionType) null : this.mCollectionTypeParser.parse(fieldValue);
                            break;

                        case "subtext":
                            builder.subtext = (fieldValue.isNull()) ? (String) null : this.mStringParser.parse(fieldValue);
                            break;
                        
                        // Keys not listed above are ignored, so extra fields in the JSON do not
                        // fail the parse.
                        default:
                            break;
                    }
                } catch(final JsonContractException jce) {
                    // The failure is reported through ServiceTypesProxy and swallowed, and the
                    // builder field keeps its earlier value. A required field that failed is
                    // therefore caught by the checks after the loop, not here.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing FacetedCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after the whole object has been read. For example,
            // an object carrying version and type but no facetType passes the loop untouched and
            // fails at this line.
            JsonParsingUtils.checkNotNull(builder.facetType, this, "facetType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            // The constructor checks facetType again with Preconditions, so a Builder filled by
            // hand without facetType also fails there.
            return new FacetedCarousel(builder);
        }

        /**
         * Streaming entry point, traced as FacetedCarousel:Parse. On entry the parser must already
         * stand on the object's START_OBJECT token.
         */
        @Override
        public FacetedCarousel parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy trace = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object cookie = trace.beginTrace("FacetedCarousel:Parse");
            try {
                return parseInternal(parser);
            } finally {
                trace.endTrace(cookie);
            }
        }

        private FacetedCarousel parseInternal(final JsonParser parser) 
            throws IOException, JsonParseException, JsonContractException
        {
            final FacetedCarousel.Builder builder = new FacetedCarousel.Builder();

            // Enforces that precondition: a caller that has not advanced to START_OBJECT fails
            // here before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Advances one token at a time until isInsideObject reports that the object has ended.
            // Tokens other than field names are passed over by the continue below.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) { 
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String field = parser.getCurrentName();
                parser.nextToken(); //point to the value of the field
                // The value's first token decides the null case. For an object or array this is
                // the opening token, and the sub-parser is called while the parser stands on it.
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    // Unlike the tree walk, a key that repeats in the stream is handled on each
                    // occurrence, so the last occurrence that parses successfully sets the builder
                    // field.
                    switch (field) {
                        case "facetImageMap":
                            builder.facetImageMap = (fieldValueToken == JsonToken.VALUE_NULL) ? (ImmutableMap<String, String>) null : this.mStringMapParser.parse(parser);
                            break;

                        case "facetAlternateText":
                            builder.facetAlternateText = (fieldValueToken == JsonToken.VALUE_NULL) ? (String) null : this.mStringParser.parse(parser);    
                            break;

                        case "facetType":
                            builder.facetType = (fieldValueToken == JsonToken.VALUE_NULL) ? (OfferType) null : this.mOfferTypeParser.parse(parser);   
                            break;

                        case "facetText":
                            builder.facetText = (fieldValueToken == JsonToken.VALUE_NULL) ? (String) null : this.mStringParser.parse(parser);   
                            break;

                        case "collectionActionList":
                            builder.collectionActionList = (fieldValueToken == JsonToken.VALUE_NULL) ? (ImmutableList<Action>) null : this.mActionListParser.parse(parser);
                            break;

                        case "analytics":
                            builder.analytics = (fieldValueToken == JsonToken.VALUE_NULL) ? (Analytics) null : this.mAnalyticsParser.parse(parser);
                            break;

                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = (fieldValueToken == JsonToken.VALUE_NULL) ? (ImmutableMap<String, ImmutableList<Action>>) null : this.mItemTypeToActionMapParser.parse(parser);
                            break;

                        case "actionConsequences":
                            builder.actionConsequences = (fieldValueToken == JsonToken.VALUE_NULL) ? (ImmutableList<ActionConsequence>) null : this.mActionConsequencesParser.parse(parser);
                            break;

                        case "debugAttributes":
                            builder.debugAttributes = (fieldValueToken == JsonToken.VALUE_NULL) ? (String) null : this.mStringParser.parse(parser);
                            break;

                        case "zoomInLink":
                            builder.zoomInLink = (fieldValueToken == JsonToken.VALUE_NULL) ? (NavigationalAction) null : this.mNavigationalActionParser.parse(parser);
                            break;

                        case "presentationData":
                            builder.presentationData = (fieldValueToken == JsonToken.VALUE_NULL) ? (PresentationData) null : this.mPresentationDataParser.parse(parser);
                            break;

                        case "diagnosticContainer":
                            builder.diagnosticContainer = (fieldValueToken == JsonToken.VALUE_NULL) ? (DiagnosticContainer) null : this.mDiagnosticContainerParser.parse(parser);
                            break;

                        case "collectionId":
                            builder.collectionId = (fieldValueToken == JsonToken.VALUE_NULL) ? (String) null : this.mStringParser.parse(parser);
                            break;

                        case "timeToLive":
                            builder.timeToLive = (fieldValueToken == JsonToken.VALUE_NULL) ? (TimeToLive) null : this.mTimeToLiveParser.parse(parser);
                            break;

                        case "zoomOutLink":
                            builder.zoomOutLink = (fieldValueToken == JsonToken.VALUE_NULL) ? (NavigationalAction) null : this.mNavigationalActionParser.parse(parser);
                            break;

                        case "text":
                            builder.text = (fieldValueToken == JsonToken.VALUE_NULL) ? (String) null : this.mStringParser.parse(parser);
                            break;

                        case "version":
                            // A null version throws here and is caught by the handler below,
                            // leaving version unset for the check after the loop.
                            if (fieldValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;

                        case "items":
                            builder.items = (fieldValueToken == JsonToken.VALUE_NULL) ? (Items) null : this.mItemsParser.parse(parser);
                            break;

                        case "type":
                            builder.type = (fieldValueToken == JsonToken.VALUE_NULL) ? (CollectionType) null : this.mCollectionTypeParser.parse(parser);
                            break;

                        case "subtext":
                            builder.subtext = (fieldValueToken == JsonToken.VALUE_NULL) ? (String) null : this.mStringParser.parse(parser);
                            break;
                        
                        default:
                            // skipChildren moves past an unknown object or array value, so the
                            // next nextToken lands on the following field name. For a scalar value
                            // it does nothing, and the next nextToken steps past the scalar.
                            parser.skipChildren();
                            break;
                    }
                } catch(final JsonContractException jce) {
                    // The failure is reported and swallowed as in the tree walk, and the loop
                    // resumes from wherever the parser stands at that point.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, field + " failed to parse when parsing FacetedCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The same three required-field checks as the tree walk, applied after the stream's
            // object has ended.
            JsonParsingUtils.checkNotNull(builder.facetType, this, "facetType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return new FacetedCarousel(builder);
        }
    }

    /**
     * A mutable holder that the parsers fill one field at a time. Nothing in it is validated until
     * it reaches the FacetedCarousel constructor, so it may sit partly filled while parsing runs.
     */
    public static class Builder extends Carousel.Builder {
        /**
         * Required: if it is left null, the constructor throws.
         */
        public OfferType facetType;
        public ImmutableMap<String, String> facetImageMap;
        public String facetAlternateText;
        public String facetText;

        public Builder() {
        }
    }
}
