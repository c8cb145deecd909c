/*
 * Holds a promotion as an optional id, an optional non-promotional Price and an optional end date,
 * and parses it from JSON either as a token stream or as a JsonNode tree. Both paths fill a fresh
 * Builder per call, delegate the nested price to a Price.Parser built once in the constructor, and
 * then wrap each builder field in a Guava Optional. A field that breaks its contract is reported
 * through the ServiceTypesProxy singleton and left absent, and the remaining fields are still
 * read. Equality and hashing use all three fields, comparing the nested Price by its own equals.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import java.util.Date;
import java.util.Iterator;

public class Promotion {
    public final Optional<String> id;
    /**
     * Its own fields can be absent even when this Optional is present, because Price.Parser
     * applies the same missing-or-null rule one level down.
     */
    public final Optional<Price> nonPromoPrice;
    public final Optional<Date> promotionEndDate;

    private Promotion(Builder builder) {
        
        this.id = Optional.fromNullable(builder.id);

        this.nonPromoPrice = Optional.fromNullable(builder.nonPromoPrice);

        this.promotionEndDate = Optional.fromNullable(builder.promotionEndDate);

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Promotion)) {
            return false;
        }

        Promotion other = (Promotion)obj;

        // All three comparisons go through Optional equality, so the nested Price is compared
        // field by field through Price.equals.
        return Objects.equal(id, other.id)
            && Objects.equal(nonPromoPrice, other.nonPromoPrice)
            && Objects.equal(promotionEndDate, other.promotionEndDate);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {id, nonPromoPrice, promotionEndDate});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper(this);
        
        toString.add("id", id);

        toString.add("nonPromoPrice", nonPromoPrice);

        toString.add("promotionEndDate", promotionEndDate);

        return toString.toString();
    }

    /**
     * The nested Price.Parser is created once here and reused for every nonPromoPrice this
     * instance meets.
     */
    public static class Parser extends JacksonJsonParserBase<Promotion> {

        
        private final SimpleParsers.StringParser mIdParser;
        
        private final Price.Parser mNonPromoPriceParser;
        
        private final SimpleParsers.DateParser mPromotionEndDateParser;

        

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            
            
            mIdParser = SimpleParsers.StringParser.INSTANCE;

            
            // Passes this parser's ObjectMapper down so the nested price parser is built from the
            // same mapper.
            mNonPromoPriceParser = new Price.Parser(objectMapper);

            
            mPromotionEndDateParser = SimpleParsers.DateParser.INSTANCE;

            
        }

        
        
        /**
         * The caller must leave the parser on this object's START_OBJECT. Example: for
         * {"id":"p1","nonPromoPrice":{"currencyCode":"USD"},"promotionEndDate":null} the id goes
         * to the string parser, the nested object is handed to Price.Parser while the parser is on
         * its START_OBJECT, and the null end date is stored as null and comes out absent.
         */
        private Promotion parseInternal(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            
            JsonToken nextToken;
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject((nextToken = parser.nextToken()))) {
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                String fieldName = parser.getCurrentName();
                // Moving onto the value here means a nested object's START_OBJECT is the current
                // token when Price.Parser checks for it.
                parser.nextToken(); // move to field value
                JsonToken token = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                        
                        case "id":
                            // A repeated "id" key reassigns the builder field, so the last
                            // occurrence wins.
                            builder.id = (token == JsonToken.VALUE_NULL) ? null :  mIdParser.parse(parser);
                            break;
                        
                        case "nonPromoPrice":
                            builder.nonPromoPrice = (token == JsonToken.VALUE_NULL) ? null :  mNonPromoPriceParser.parse(parser);
                            break;
                        
                        case "promotionEndDate":
                            builder.promotionEndDate = (token == JsonToken.VALUE_NULL) ? null :  mPromotionEndDateParser.parse(parser);
                            break;
                        
                        default:
                            // Unknown keys with object or array values are skipped in full, so the
                            // next loop step lands on the following key.
                            parser.skipChildren(); // skip non-interesting or unknown token
                            break;
                    }
                } catch (JsonContractException jce) {
                   // Contract failures inside the nested price's own fields are already caught by
                   // Price.Parser. Only a failure that gets out of it lands here, leaving
                   // nonPromoPrice unset while the loop goes on.
                   ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing Promotion so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            
            return new Promotion(builder);
        }
        

        @Override
        public Promotion parse(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceObject = proxy.beginTrace("Promotion:Parse");
            // The trace is closed in finally so it ends even on an exception.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        @Override
        public Promotion parse(JsonNode jsonNode)
            throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceObject = proxy.beginTrace("Promotion:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        
        /**
         * Tree version of the parse: the node must be an object, each known key is dispatched by
         * name, and other keys are ignored because the tree is already fully read.
         */
        private Promotion parseInternal(JsonNode jsonNode)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "Promotion");
            Builder builder = new Builder();
            Iterator<String> iter = jsonNode.fieldNames();

            while (iter.hasNext()) {
                String fieldName = iter.next();
                JsonNode token = jsonNode.get(fieldName);

                try {
                    switch(fieldName) {
                        
                        case "id":
                            builder.id = token.isNull() ? null :  mIdParser.parse(token);
                            break;
                        
                        case "nonPromoPrice":
                            // Price.Parser's tree path runs its own throwIfNotObject check on this
                            // child node.
                            builder.nonPromoPrice = token.isNull() ? null :  mNonPromoPriceParser.parse(token);
                            break;
                        
                        case "promotionEndDate":
                            builder.promotionEndDate = token.isNull() ? null :  mPromotionEndDateParser.parse(token);
                            break;
                        
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                   ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing Promotion so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Promotion(builder);
        }
    }

    /**
     * Scratch state for a single parse; a null field means not set and becomes absent in the
     * Promotion constructor.
     */
    public static class Builder {
        public String id;
        public Price nonPromoPrice;
        public Date promotionEndDate;
    }
}
