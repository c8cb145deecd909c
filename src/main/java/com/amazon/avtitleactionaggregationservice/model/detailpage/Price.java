/*
 * Holds a price as an optional currency code and an optional BigDecimal amount, and parses it from
 * JSON either token by token from a streaming JsonParser or from an already built JsonNode tree.
 * Both parse paths fill a fresh Builder field by field and pass it to the private constructor,
 * which wraps each field in a Guava Optional. A missing key and an explicit JSON null therefore
 * both end up absent. A field whose value breaks its contract is handed to the ServiceTypesProxy
 * singleton and left unset while parsing carries on.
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
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;

public class Price {
    /**
     * Absent when the key was missing, was JSON null, or failed to parse; afterwards these three
     * cases cannot be told apart.
     */
    public final Optional<String> currencyCode;
    public final Optional<BigDecimal> value;

    /**
     * Only the nested Parser calls this; fromNullable turns a null builder field into
     * Optional.absent().
     */
    private Price(Builder builder) {
        
        this.currencyCode = Optional.fromNullable(builder.currencyCode);

        this.value = Optional.fromNullable(builder.value);

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Price)) {
            return false;
        }

        Price other = (Price)obj;

        // Optional equality compares the wrapped values, and BigDecimal.equals also compares
        // scale, so a value of 1.0 and one of 1.00 make unequal prices.
        return Objects.equal(currencyCode, other.currencyCode)
            && Objects.equal(value, other.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {currencyCode, value});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper(this);
        
        toString.add("currencyCode", currencyCode);

        toString.add("value", value);

        return toString.toString();
    }

    /**
     * Holds only its two leaf parsers, fixed at construction; each parse call makes its own
     * Builder, so one instance is reused across many objects.
     */
    public static class Parser extends JacksonJsonParserBase<Price> {

        
        private final SimpleParsers.StringParser mCurrencyCodeParser;
        
        private final SimpleParsers.BigDecimalParser mValueParser;

        

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            
            
            mCurrencyCodeParser = SimpleParsers.StringParser.INSTANCE;

            
            mValueParser = SimpleParsers.BigDecimalParser.INSTANCE;

            
        }

        
        
        /**
         * Precondition: the parser must already sit on the object's START_OBJECT token, or
         * checkEqual rejects it. Example: for {"value":null,"extra":[1,2]} the value case sees
         * VALUE_NULL and stores null, "extra" reaches the default branch and skipChildren jumps
         * the whole array, and currencyCode never appears, so both fields come out absent.
         */
        private Price parseInternal(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            
            JsonToken nextToken;
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject((nextToken = parser.nextToken()))) {
                // Only a field name starts the value handling below; any other token is passed
                // over.
                if (nextToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                String fieldName = parser.getCurrentName();
                // After this step the parser sits on the value, which both the null check and the
                // leaf parsers read.
                parser.nextToken(); // move to field value
                JsonToken token = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                        
                        case "currencyCode":
                            // A repeated key simply reassigns the builder field, so the last
                            // occurrence wins.
                            builder.currencyCode = (token == JsonToken.VALUE_NULL) ? null :  mCurrencyCodeParser.parse(parser);
                            break;
                        
                        case "value":
                            builder.value = (token == JsonToken.VALUE_NULL) ? null :  mValueParser.parse(parser);
                            break;
                        
                        default:
                            // skipChildren moves past a whole nested object or array and does
                            // nothing on a scalar, so an unknown key of any shape is passed over.
                            parser.skipChildren(); // skip non-interesting or unknown token
                            break;
                    }
                } catch (JsonContractException jce) {
                   // Catching the contract failure lets the rest of the object still parse; the
                   // failing field keeps what the builder already held, normally null.
                   ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing Price so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            
            return new Price(builder);
        }
        

        @Override
        public Price parse(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceObject = proxy.beginTrace("Price:Parse");
            // The finally block ends the trace even when parsing throws.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        @Override
        public Price parse(JsonNode jsonNode)
            throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceObject = proxy.beginTrace("Price:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        
        /**
         * Tree counterpart of the streaming parse; the node must be an object, and unknown keys
         * need no skipping because the whole tree is already in memory.
         */
        private Price parseInternal(JsonNode jsonNode)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "Price");
            Builder builder = new Builder();
            Iterator<String> iter = jsonNode.fieldNames();

            while (iter.hasNext()) {
                String fieldName = iter.next();
                JsonNode token = jsonNode.get(fieldName);

                try {
                    switch(fieldName) {
                        
                        case "currencyCode":
                            builder.currencyCode = token.isNull() ? null :  mCurrencyCodeParser.parse(token);
                            break;
                        
                        case "value":
                            builder.value = token.isNull() ? null :  mValueParser.parse(token);
                            break;
                        
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                   ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing Price so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Price(builder);
        }
    }

    public static class Builder {
        public String currencyCode;
        public BigDecimal value;
    }
}
