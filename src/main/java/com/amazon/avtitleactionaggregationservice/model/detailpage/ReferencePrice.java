/*
 * Holds a reference price as an optional lookback window, an optional price-type string and an
 * optional Price amount, and parses it from JSON as a token stream or a JsonNode tree. Both paths
 * fill a fresh Builder per call. They send the two object-valued fields to nested Period.Parser
 * and Price.Parser instances made once in the constructor, and the private constructor then wraps
 * each field in a Guava Optional. A field value that breaks its contract is reported through the
 * ServiceTypesProxy singleton and stays absent while the other fields are still parsed. Equality,
 * hashing and toString all cover the same three fields.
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
import java.util.Iterator;

public class ReferencePrice {
    /**
     * Absent for a missing key, a JSON null or a value that failed to parse, with no way to tell
     * which afterwards.
     */
    public final Optional<Period> lookbackWindow;
    public final Optional<String> referencePriceType;
    /**
     * Parsed by Price.Parser, so a present amount may still hold absent currency code or value
     * fields.
     */
    public final Optional<Price> amount;

    private ReferencePrice(Builder builder) {
        
        this.lookbackWindow = Optional.fromNullable(builder.lookbackWindow);

        this.referencePriceType = Optional.fromNullable(builder.referencePriceType);

        this.amount = Optional.fromNullable(builder.amount);

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ReferencePrice)) {
            return false;
        }

        ReferencePrice other = (ReferencePrice)obj;

        // The nested Period and Price values are compared through their own equals via Optional
        // equality.
        return Objects.equal(lookbackWindow, other.lookbackWindow)
            && Objects.equal(referencePriceType, other.referencePriceType)
            && Objects.equal(amount, other.amount);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances hash alike.
        return Arrays.hashCode(new Object[] {lookbackWindow, referencePriceType, amount});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper(this);
        
        toString.add("lookbackWindow", lookbackWindow);

        toString.add("referencePriceType", referencePriceType);

        toString.add("amount", amount);

        return toString.toString();
    }

    /**
     * Builds both nested parsers once and keeps no per-parse state, since each call makes its own
     * Builder.
     */
    public static class Parser extends JacksonJsonParserBase<ReferencePrice> {

        
        private final Period.Parser mLookbackWindowParser;
        
        private final SimpleParsers.StringParser mReferencePriceTypeParser;
        
        private final Price.Parser mAmountParser;

        

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            
            
            // Both nested parsers get this parser's ObjectMapper.
            mLookbackWindowParser = new Period.Parser(objectMapper);

            
            mReferencePriceTypeParser = SimpleParsers.StringParser.INSTANCE;

            
            mAmountParser = new Price.Parser(objectMapper);

            
        }

        
        
        /**
         * Precondition: the parser is on the object's START_OBJECT. Example: for
         * {"referencePriceType":"x","amount":{"value":5},"lookbackWindow":null,"note":{}} the type
         * goes to the string parser, the amount object is handed to Price.Parser, the null window
         * is stored as null, and "note" is skipped whole by skipChildren, giving an absent
         * lookbackWindow and present type and amount.
         */
        private ReferencePrice parseInternal(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            
            JsonToken nextToken;
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject((nextToken = parser.nextToken()))) {
                // Any non-field token is passed over, so a field value is only read right after
                // its key.
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                String fieldName = parser.getCurrentName();
                // The value becomes the current token, which is what the null check and the nested
                // parsers read first.
                parser.nextToken(); // move to field value
                JsonToken token = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                        
                        case "lookbackWindow":
                            // When the window is an object, Period.Parser starts reading from its
                            // opening token, which is the current one here.
                            builder.lookbackWindow = (token == JsonToken.VALUE_NULL) ? null :  mLookbackWindowParser.parse(parser);
                            break;
                        
                        case "referencePriceType":
                            builder.referencePriceType = (token == JsonToken.VALUE_NULL) ? null :  mReferencePriceTypeParser.parse(parser);
                            break;
                        
                        case "amount":
                            // A repeated "amount" key reassigns the builder field, so the last
                            // occurrence wins.
                            builder.amount = (token == JsonToken.VALUE_NULL) ? null :  mAmountParser.parse(parser);
                            break;
                        
                        default:
                            parser.skipChildren(); // skip non-interesting or unknown token
                            break;
                    }
                } catch (JsonContractException jce) {
                   // A failure that escapes a nested parser is handled here, so the failing field
                   // stays unset and the loop moves to the next token.
                   ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing ReferencePrice so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            
            return new ReferencePrice(builder);
        }
        

        @Override
        public ReferencePrice parse(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceObject = proxy.beginTrace("ReferencePrice:Parse");
            try {
                // Wrapped in a trace that finally closes even when parsing throws.
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        @Override
        public ReferencePrice parse(JsonNode jsonNode)
            throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceObject = proxy.beginTrace("ReferencePrice:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        
        /**
         * Tree path: rejects a non-object node, then dispatches each field name and ignores
         * unknown keys, which need no skipping since the tree is already read.
         */
        private ReferencePrice parseInternal(JsonNode jsonNode)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "ReferencePrice");
            Builder builder = new Builder();
            Iterator<String> iter = jsonNode.fieldNames();

            while (iter.hasNext()) {
                String fieldName = iter.next();
                JsonNode token = jsonNode.get(fieldName);

                try {
                    switch(fieldName) {
                        
                        case "lookbackWindow":
                            // A non-null child node goes to Period.Parser's tree parse, which
                            // receives the child node itself.
                            builder.lookbackWindow = token.isNull() ? null :  mLookbackWindowParser.parse(token);
                            break;
                        
                        case "referencePriceType":
                            builder.referencePriceType = token.isNull() ? null :  mReferencePriceTypeParser.parse(token);
                            break;
                        
                        case "amount":
                            // Price.Parser's tree path checks this child node is an object before
                            // it reads any field.
                            builder.amount = token.isNull() ? null :  mAmountParser.parse(token);
                            break;
                        
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                   ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing ReferencePrice so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new ReferencePrice(builder);
        }
    }

    /**
     * Per-parse scratch holder; fields left null become absent in the ReferencePrice constructor.
     */
    public static class Builder {
        public Period lookbackWindow;
        public String referencePriceType;
        public Price amount;
    }
}
