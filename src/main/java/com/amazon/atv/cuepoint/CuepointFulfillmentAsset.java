/*
 * Holds one fulfilled asset's duration and playhead as plain long values, plus an optional card
 * type and content id. It reads them from JSON either by streaming a JsonParser or by walking a
 * JsonNode tree, and both parse entry points wrap the matching parseInternal in a
 * ServiceTypesProxy trace closed in finally. Each parseInternal fills a Builder field by field,
 * turning a JSON null for either long into a JsonContractException that is reported and skipped
 * like any other failing field, then builds an object with no required-field check. Because the
 * longs are primitives, a missing, null or failed duration or playhead comes out as 0 rather than
 * absent, so callers cannot tell that case from a real 0.
 */
package com.amazon.atv.cuepoint;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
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

/**
 * Represents an available asset. This contains an asset's total duration, and the asset's playhead location.
 * 
 *
 */
public class CuepointFulfillmentAsset {
    // Represents the duration of an asset.
    public final long duration;
    // Represents an asset's type of card, denoting what kind of asset was served.
    public final Optional<CardType> cardType;
    // Indicates the amount of time the asset played.
    public final long playhead;
    // A unique identifier of an asset.
    public final Optional<String> contentId;

    /**
     * Constructor
     */
    private CuepointFulfillmentAsset(Builder builder) {
        // Copied as is, so a builder that never had duration set yields 0, the default for a long
        // field.
        duration = builder.duration;
        // fromNullable maps a missing or null card type to Optional.absent().
        cardType = Optional.fromNullable(builder.cardType);
        playhead = builder.playhead;
        contentId = Optional.fromNullable(builder.contentId);
    }

    /**
     * Objects.equal boxes the two longs and compares the boxed values, which gives the same result
     * as plain == on duration and playhead.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } 
        if (!(other instanceof CuepointFulfillmentAsset)) {
            return false;
        } 
        CuepointFulfillmentAsset o = (CuepointFulfillmentAsset) other;
        return 
            Objects.equal(duration, o.duration) &&
            Objects.equal(cardType, o.cardType) &&
            Objects.equal(playhead, o.playhead) &&
            Objects.equal(contentId, o.contentId);
    } 

    @Override
    public int hashCode() {
        // Hashes the four fields that equals compares; the longs are boxed into the array, which
        // keeps hash and equality consistent.
        return Arrays.hashCode(new Object[]{ duration, cardType, playhead, contentId });
    } 

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("duration", duration);
        helper.add("cardType", cardType);
        helper.add("playhead", playhead);
        helper.add("contentId", contentId);
        return helper.toString();
    } 

    // Builder
    public static class Builder {
        /**
         * Defaults to 0 and stays 0 unless a numeric value is parsed into it.
         */
        public long duration;
        public CardType cardType;
        public long playhead;
        public String contentId;
    }

    /**
     * Parser
     */
    public static class Parser extends JacksonJsonParserBase<CuepointFulfillmentAsset> {
        /**
         * An EnumParser bound to CardType, whose values are Ad and Aux; how other strings are
         * handled is decided by EnumParser.
         */
        private final EnumParser<CardType> mCardTypeParser
            = new EnumParser<>(CardType.class);
        private final SimpleParsers.StringParser mStringParser =
                 SimpleParsers.StringParser.INSTANCE;
        
        public Parser(ObjectMapper oM) {
            super(oM);
        }

        private CuepointFulfillmentAsset parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
        
            // opening curly bracket of the Object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        
            JsonToken currentToken;
            // Loops until the loop condition reports this object's end, passing over any token
            // that is not a field name.
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
        
                // Move to value token. This is now pointing to the value of above name field
                parser.nextToken();
                currentToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "duration":
                        // A primitive cannot hold null, so a JSON null becomes a
                        // JsonContractException. The catch below reports it, and the field keeps
                        // its previous value, which is 0 if the key had not appeared before. For
                        // example, {"duration":null,"playhead":5000} yields duration 0 and
                        // playhead 5000, with one reported failure.
                        if (currentToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field duration can't be null");
                        }
                        builder.duration = SimpleParsers.parsePrimitiveLong(parser);
                        // continue moves to the next field without calling skipChildren, since the
                        // value has been read.
                        continue;
                    case "cardType":
                        // A null card type stays unset and later becomes Optional.absent();
                        // otherwise the enum parser reads the value.
                        builder.cardType = (currentToken == JsonToken.VALUE_NULL) ? null :
                            mCardTypeParser.parse(parser);
                        continue;
                    case "playhead":
                        // Same null handling as duration: the failure is reported, and the field
                        // keeps its earlier value.
                        if (currentToken == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field playhead can't be null");
                        }
                        builder.playhead = SimpleParsers.parsePrimitiveLong(parser);
                        continue;
                    case "contentId":
                        builder.contentId = (currentToken == JsonToken.VALUE_NULL) ? null :
                            mStringParser.parse(parser);
                        continue;
                    default: // fall out
                    }
                    // Only reached for unknown names. skipChildren steps over an object or array
                    // value so that its nested field names are not taken as fields of this asset.
                    parser.skipChildren();
                } catch (JsonContractException e) {
                    // Reporting the failure and moving on means one bad field never drops the
                    // whole asset, and since no field is required, a result is still built.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing CuepointFulfillmentAsset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // There is no required-field check, so {} gives duration 0, playhead 0 and both
            // optionals absent.
            return new CuepointFulfillmentAsset(builder);
        }
        
        /**
         * Tree variant: the node must be an object, unknown names are ignored because there are no
         * tokens to skip, and the null checks for the two longs mirror the streaming path.
         */
        private CuepointFulfillmentAsset parseInternal(JsonNode object) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(object, "CuepointFulfillmentAsset");
        
            final Builder builder = new Builder();
        
            
            for (Iterator<String> it = object.fieldNames(); it.hasNext();) {
                String fieldName = it.next();
                JsonNode value = object.get(fieldName);
                try {
                    switch (fieldName) {
                    case "duration":
                        // As in the streaming path, a null duration is reported through the catch
                        // below and leaves the builder's 0 in place.
                        if (value.isNull())  {
                            throw new JsonContractException("primitive field duration can't be null");
                        }
                        builder.duration = SimpleParsers.parsePrimitiveLong(value);
                        continue;
                    case "cardType":
                        builder.cardType = value.isNull() ? null :
                            mCardTypeParser.parse(value);
                        continue;
                    case "playhead":
                        if (value.isNull())  {
                            throw new JsonContractException("primitive field playhead can't be null");
                        }
                        builder.playhead = SimpleParsers.parsePrimitiveLong(value);
                        continue;
                    case "contentId":
                        builder.contentId = value.isNull() ? null :
                            mStringParser.parse(value);
                        continue;
                    default:
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing CuepointFulfillmentAsset so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The object is built unconditionally, as in the streaming path.
            return new CuepointFulfillmentAsset(builder);
        }
        
        /**
         * Tree entry point, traced under the ParseTree name so it can be told apart from the
         * streaming path.
         */
        @Override
        public CuepointFulfillmentAsset parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("CuepointFulfillmentAsset:ParseTree");
        
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        /**
         * Streaming entry point. The parser must already be on the object's START_OBJECT token,
         * which parseInternal checks before reading any field.
         */
        @Override
        public CuepointFulfillmentAsset parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("CuepointFulfillmentAsset:Parse");
        
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

    }

}
