/*
 * Represents a faceted carousel that also carries a required seed, and builds these objects from
 * JSON, either from a streaming token parser or from a tree that has already been read. Parsing
 * fills a mutable Builder one field at a time. Each known field goes to a sub-parser that the
 * Parser constructor creates once. Four required fields are then checked, and build() passes the
 * builder to the private constructor. Both public parse methods open a trace through the shared
 * proxy, run the matching parseInternal and close the trace whatever the outcome. A contract
 * failure on one field is reported and skipped, so it does not end the parse of the whole object.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The seed is public and final and is assigned once in the constructor. The superclass constructor
 * fills the remaining state from the same builder.
 */
public class SeededFacetedCarousel extends FacetedCarousel {

    /**
     * Never null once an object exists, because the constructor refuses a builder whose seed is
     * unset.
     */
    public final Seed seed;

    /**
     * Only reached through Builder.build(). super(builder) runs first, so inherited fields are set
     * before the seed check. A missing seed fails with a NullPointerException from Preconditions
     * whose message names the field.
     */
    private SeededFacetedCarousel(Builder builder) {
        super(builder);
        this.seed = Preconditions.checkNotNull(builder.seed, "Unexpected null field: seed");
    }

    @Override
    public boolean equals(Object object) {
        if (object == this)
            return true;
        // The instanceof test means an object that is not a SeededFacetedCarousel never compares
        // equal here. Otherwise both the inherited state, checked by super.equals, and the seed
        // must match.
        if (object instanceof SeededFacetedCarousel) {
            SeededFacetedCarousel that = (SeededFacetedCarousel) object;
            return super.equals(object)
                    && Objects.equal(this.seed, that.seed);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the seed's hash. Objects that equals treats as equal
        // have matching super state and seeds, so they produce the same value.
        return Arrays.hashCode(new Object[] {
                super.hashCode()
                , this.seed
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("seed", seed);
        return helper.toString();
    }

    /** Does not override Object.equals(), hashCode(), or toString() */
    public static class Builder extends FacetedCarousel.Builder {

        /**
         * Public so that parsers and callers can assign it directly. If it is left null, build()
         * fails in the constructor's check.
         */
        public Seed seed;

        /**
         * Reads the builder's fields when called. The inherited fields are set by the superclass
         * builder and the seed is checked by the private constructor.
         */
        public SeededFacetedCarousel build() {
            return new SeededFacetedCarousel(this);
        }
    }

    /**
     * JSON parser
     */
    public static class Parser extends JacksonJsonParserBase<SeededFacetedCarousel> {

        /**
         * Sub-parsers are created once per Parser and reused on every call. Each serves one JSON
         * field, with two exceptions: mNavigationalActionParser handles both zoomInLink and
         * zoomOutLink, and mStringParser handles the six plain string fields.
         */
        private final ListParser<ActionConsequence> mActionConsequencesParser;
        private final ListParser<Action> mActionListParser;
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<CollectionType> mCollectionTypeParser;
        private final DiagnosticContainer.Parser mDiagnosticContainerParser;
        private final EnumParser<OfferType> mOfferTypeParser;
        private final Items.Parser mItemsParser;
        /**
         * Keys are plain strings, and each value is a list of actions. The lists are read by their
         * own Action.Parser instance, separate from the one inside mActionListParser.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final PresentationData.Parser mPresentationDataParser;
        private final Seed.Parser mSeedParser;
        private final MapParser<String, String> mStringMapParser;
        private final SimpleParsers.StringParser mStringParser;
        private final TimeToLive.Parser mTimeToLiveParser;
        
        /**
         * Every parser that takes a mapper gets the ObjectMapper passed in here. The enum parsers
         * and the string and string-map parsers are built without one.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mActionConsequencesParser = ListParser.newParser(
                    new ActionConsequence.Parser(objectMapper));
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mCollectionTypeParser = new EnumParser<CollectionType>(CollectionType.class);
            mDiagnosticContainerParser = new DiagnosticContainer.Parser(objectMapper);
            mOfferTypeParser = new EnumParser<OfferType>(OfferType.class);
            mItemsParser = new Items.Parser(objectMapper);
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, ListParser.newParser(new Action.Parser(objectMapper)));
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mPresentationDataParser = new PresentationData.Parser(objectMapper);
            mSeedParser = new Seed.Parser(objectMapper);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
        }
        
        @Override
        public SeededFacetedCarousel parse(JsonParser jsonParser) 
                throws IOException, JsonParseException, JsonContractException {
            // The trace covers the whole parse. The finally block closes it even when
            // parseInternal throws, so every beginTrace here is matched by an endTrace.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceObject = proxy.beginTrace("SeededFacetedCarousel:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceObject);
            }
        }
        
        @Override
        public SeededFacetedCarousel parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses the same tracing as the streaming variant but under its own label, so tree
            // parses and token parses can be told apart.
            Object traceObject = proxy.beginTrace("SeededFacetedCarousel:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceObject);
            }
        }
        
        private SeededFacetedCarousel parseInternal(JsonParser jsonParser) 
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must leave the parser positioned on the object's opening brace. Any other
            // current token fails this check before a single field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            
            // Each pass advances by one token. The loop runs until the validator reports that the
            // token no longer lies inside the object. Values are consumed by the sub-parsers or by
            // skipChildren, so the if sees field names.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    // Moves onto the field's value, so that both the null test and the sub-parser
                    // see the value token rather than the name.
                    jsonParser.nextToken();
                    JsonToken fieldValueTokenType = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                        // A JSON null on an optional field stores null explicitly. A later
                        // duplicate key therefore overwrites whatever an earlier occurrence set,
                        // and a null after a real value clears it.
                        case "actionConsequences":
                            builder.actionConsequences =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mActionConsequencesParser.parse(jsonParser);
                            break;
                        case "analytics":
                            builder.analytics =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mAnalyticsParser.parse(jsonParser);
                            break;
                        case "collectionActionList":
                            builder.collectionActionList =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mActionListParser.parse(jsonParser);
                            break;
                        case "collectionId":
                            builder.collectionId =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(jsonParser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(jsonParser);
                            break;    
                        case "diagnosticContainer":
                            builder.diagnosticContainer =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mDiagnosticContainerParser.parse(jsonParser);
                            break;
                        case "facetAlternateText":
                            builder.facetAlternateText = 
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(jsonParser);
                            break;
                        case "facetImageMap":
                            builder.facetImageMap =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringMapParser.parse(jsonParser);
                            break;
                        case "facetText":
                            builder.facetText =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(jsonParser);
                            break;
                        case "facetType":
                            builder.facetType = 
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mOfferTypeParser.parse(jsonParser);
                            break;
                        case "items":
                            builder.items =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mItemsParser.parse(jsonParser);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mItemTypeToActionMapParser.parse(jsonParser);
                            break;
                        case "presentationData":   
                            builder.presentationData =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mPresentationDataParser.parse(jsonParser);
                            break;
                        // A null seed is stored as null here like the other fields. It is the
                        // required-field check after the loop that catches it.
                        case "seed":
                            builder.seed =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mSeedParser.parse(jsonParser);
                            break;
                        case "subtext":
                            builder.subtext = 
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(jsonParser);
                            break;
                        case "text":
                            builder.text =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mStringParser.parse(jsonParser);
                            break;
                        case "timeToLive":
                            builder.timeToLive =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mTimeToLiveParser.parse(jsonParser);
                            break;
                        case "type":
                            builder.type =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mCollectionTypeParser.parse(jsonParser);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mNavigationalActionParser.parse(jsonParser);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink =
                                    (fieldValueTokenType == JsonToken.VALUE_NULL)
                                            ? null
                                            : mNavigationalActionParser.parse(jsonParser);
                            break;
                        case "version":
                            // Unlike the other fields, an explicit null for version is an error.
                            // The exception is thrown inside the try, so the catch below reports
                            // it like any other field failure, and the builder's version keeps its
                            // previous value.
                            if (fieldValueTokenType == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                            break;
                        default:
                            // Unknown fields are skipped. For an object or array value,
                            // skipChildren moves to the matching end token, so the next pass
                            // starts at the following field. For a scalar value it leaves the
                            // parser where it is.
                            jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A contract failure affects only the current field: it is reported with
                        // the field name and the loop goes on. For example, {"version": null,
                        // "seed": {...}} reports version, still parses seed, and leaves version to
                        // the required checks after the loop. Other exceptions, such as
                        // IOException, are not caught and end the parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SeededFacetedCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // The required fields are checked only after the whole object has been read. A field
            // that was absent, explicitly null or dropped by the catch above is therefore found
            // here, before build() runs.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull(builder.facetType, this, "facetType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return builder.build();
        }
        private SeededFacetedCarousel parseInternal(JsonNode jsonNode) 
                throws IOException, JsonContractException {
            Builder builder = new Builder();
            // The node must be a JSON object. Unlike the streaming variant, there is no cursor
            // position to verify first.
            JsonParsingUtils.throwIfNotObject(jsonNode, "SeededFacetedCarousel");
            
            // Walks the object's field names and looks up each value. Unknown names need no
            // skipping because the tree is already fully read, which is why the default case does
            // nothing.
            Iterator<String> iterator = jsonNode.fieldNames();
            while (iterator.hasNext()) {
                String fieldName = iterator.next();
                JsonNode fieldValueNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "actionConsequences":
                            builder.actionConsequences = 
                                    (fieldValueNode.isNull()) 
                                            ? null
                                            : mActionConsequencesParser.parse(fieldValueNode);
                            break;
                        case "analytics":
                            builder.analytics = 
                                    (fieldValueNode.isNull()) 
                                            ? null
                                            : mAnalyticsParser.parse(fieldValueNode);
                            break;
                        case "collectionActionList":
                            builder.collectionActionList =
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mActionListParser.parse(fieldValueNode);
                            break;
                        case "collectionId":
                            builder.collectionId =
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mStringParser.parse(fieldValueNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mStringParser.parse(fieldValueNode);
                            break;
                        case "diagnosticContainer":
                            builder.diagnosticContainer =
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mDiagnosticContainerParser.parse(fieldValueNode);
                            break;
                        case "facetAlternateText":
                            builder.facetAlternateText = 
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mStringParser.parse(fieldValueNode);
                            break;
                        case "facetImageMap":
                            builder.facetImageMap =
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mStringMapParser.parse(fieldValueNode);
                            break;
                        case "facetText":
                            builder.facetText =
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mStringParser.parse(fieldValueNode);
                            break;
                        case "facetType":
                            builder.facetType = 
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mOfferTypeParser.parse(fieldValueNode);
                            break;
                        case "items":
                            builder.items = 
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mItemsParser.parse(fieldValueNode);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = 
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mItemTypeToActionMapParser.parse(fieldValueNode);
                            break;
                        case "presentationData":
                            builder.presentationData = 
                                    (fieldValueNode.isNull()) 
                                            ? null
                                            : mPresentationDataParser.parse(fieldValueNode);
                            break;
                        case "seed":
                            builder.seed =
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mSeedParser.parse(fieldValueNode);
                            break;
                        case "text":
                            builder.text =
                                    (fieldValueNode.isNull()) 
                                            ? null
                                            : mStringParser.parse(fieldValueNode);
                            break;
                        case "subtext":
                            builder.subtext =
                                    (fieldValueNode.isNull()) 
                                            ? null
                                            : mStringParser.parse(fieldValueNode);
                            break;
                        case "timeToLive":
                            builder.timeToLive = 
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mTimeToLiveParser.parse(fieldValueNode);
                            break;
                        case "type":
                            builder.type = 
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mCollectionTypeParser.parse(fieldValueNode);
                            break;
                        case "zoomInLink":
                            builder.zoomInLink =
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mNavigationalActionParser.parse(fieldValueNode);
                            break;
                        case "zoomOutLink":
                            builder.zoomOutLink =
                                    (fieldValueNode.isNull())
                                            ? null
                                            : mNavigationalActionParser.parse(fieldValueNode);
                            break;
                        case "version":
                            // As in the streaming path, a null version throws inside the try. It
                            // is reported below, and version is left for the required-field check.
                            if (fieldValueNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                            break;
                        default:
                            break;
                        }
                    } catch (JsonContractException e) {
                        // Same per-field recovery as the streaming parser. Only
                        // JsonContractException is caught, so an IOException from a sub-parser
                        // still ends the parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SeededFacetedCarousel so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            
            // Applies the same four required-field checks as the streaming path: seed, facetType,
            // version and type. Each is checked for null after every present field has been
            // visited.
            JsonParsingUtils.checkNotNull(builder.seed, this, "seed");
            JsonParsingUtils.checkNotNull(builder.facetType, this, "facetType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
            }
    }
}
