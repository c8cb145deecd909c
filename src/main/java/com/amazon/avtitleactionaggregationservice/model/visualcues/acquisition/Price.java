/*
 * Holds an optional currency code and decimal amount read from one JSON object, and supplies a
 * parser that builds it either from a streaming Jackson JsonParser or from an already-read
 * JsonNode tree. Both parse paths fill a mutable Builder key by key and then hand it to the
 * private constructor, which turns each null into an absent Optional. A key whose value fails its
 * contract check is reported and left unset, and parsing carries on with the rest of the object.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;

public class Price {

    /**
     * Absent both when the key is missing and when its JSON value is null; the two cases cannot be
     * told apart afterwards.
     */
    public final Optional<String> currencyCode;
    public final Optional<BigDecimal> value;

    /**
     * Private, so only code inside Price, here its Parser, can create an instance from a filled
     * Builder.
     */
    private Price(Builder builder) {
        this.currencyCode = Optional.fromNullable(builder.currencyCode);
        this.value = Optional.fromNullable(builder.value);
    }

    // Override: java.lang.Object

    @Override
    public boolean equals(Object other_) {
        if (other_ == this) {
            return true;
        }
        if (!(other_ instanceof Price)) {
            return false;
        }
        Price that_ = (Price)other_;

        // The value Optional compares with BigDecimal.equals, which counts scale, so prices of
        // 4.99 and 4.990 are not equal.
        return com.google.common.base.Objects.equal(this.currencyCode, that_.currencyCode)
            && com.google.common.base.Objects.equal(this.value, that_.value);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects get equal hash codes.
        return Arrays.hashCode(new Object[] {
            this.currencyCode,
            this.value,
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper_ = MoreObjects.toStringHelper(this);
        helper_.add("currencyCode", this.currencyCode);
        helper_.add("value", this.value);
        return helper_.toString();
    }

    public static class Parser extends JacksonJsonParserBase<Price> {

        /**
         * Stateless singletons; each parse call makes its own Builder, so one Parser can be reused
         * across calls.
         */
        private final SimpleParsers.BigDecimalParser bigDecimalParser_ = SimpleParsers.BigDecimalParser.INSTANCE;
        private final SimpleParsers.StringParser stringParser_ = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper mapper_) {
            super(mapper_);
        }

        @Override
        public Price parse(JsonParser jp_)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy lens_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally closes it whether parsing returns or throws.
            final Object trace_ = lens_.beginTrace("Price:Parse");
            try {
                return parseInternal(jp_);
            } finally {
                lens_.endTrace(trace_);
            }
        }

        @Override
        public Price parse(JsonNode tree_)
            throws IOException, JsonContractException {
            final ServiceTypesProxy lens_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace_ = lens_.beginTrace("Price:ParseTree");
            try {
                return parseInternal(tree_);
            } finally {
                lens_.endTrace(trace_);
            }
        }

        private Price parseInternal(JsonParser jp_)
            throws IOException, JsonParseException, JsonContractException {
            final Builder b_ = new Builder();

            // The parser must already sit on the object's START_OBJECT token; no field is read
            // until this check passes.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp_.getCurrentToken(), jp_);

            JsonToken subToken_;

            while (JsonValidator.isInsideObject(subToken_ = jp_.nextToken())) {
                // Tokens other than keys are passed over; after a value is consumed, the next
                // token is the following key or the object's end.
                if (subToken_ != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName_ = jp_.getCurrentName();
                // Advances onto the value, so the null test and the scalar parser both see the
                // value token rather than the key.
                jp_.nextToken();
                final JsonToken fieldValue_ = jp_.getCurrentToken();
                try {
                    // Example: {"currencyCode":"USD","value":4.99} sets both Builder fields; a key
                    // given twice keeps its later value, because each case overwrites.
                    switch (fieldName_) {
                        case "currencyCode":
                            b_.currencyCode = fieldValue_ == JsonToken.VALUE_NULL ? null : stringParser_.parse(jp_);
                            break;
                        case "value":
                            b_.value = fieldValue_ == JsonToken.VALUE_NULL ? null : bigDecimalParser_.parse(jp_);
                            break;
                        default:
                            // Skips a nested object or array under an unknown key so its inner
                            // keys are never matched as Price keys; on a scalar value this does
                            // nothing.
                            jp_.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName_ + " failed to parse when parsing Price so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Price(b_);
        }

        private Price parseInternal(JsonNode tree_)
            throws IOException, JsonContractException {

            // Tree path: unknown keys hit continue and are ignored, and a JSON null again leaves
            // the Builder field null.
            JsonParsingUtils.throwIfNotObject(tree_, "Price");
            final Builder b_ = new Builder();

            Iterator<String> fieldNames_ = tree_.fieldNames();

            while (fieldNames_.hasNext()) {
                final String fieldName_ = fieldNames_.next();
                final JsonNode fieldValue_ = tree_.get(fieldName_);
                try {
                    switch (fieldName_) {
                        case "currencyCode":
                            b_.currencyCode = fieldValue_.isNull() ? null : stringParser_.parse(fieldValue_);
                            break;
                        case "value":
                            b_.value = fieldValue_.isNull() ? null : bigDecimalParser_.parse(fieldValue_);
                            break;
                        default:
                            continue;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName_ + " failed to parse when parsing Price so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Price(b_);
        }
    }

    public static class Builder {

        public String currencyCode;
        public BigDecimal value;
    }
}
