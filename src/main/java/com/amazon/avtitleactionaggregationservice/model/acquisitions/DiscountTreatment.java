/*
 * Holds an optional discounted Price and an optional immutable list of promotion reason strings,
 * parsed from JSON by the nested Parser from either a Jackson token stream or a JsonNode tree.
 * Both paths fill the mutable Builder and pass it to the constructor, which turns null fields into
 * Optional.absent(). A JsonContractException on one key is reported to the ServiceTypesProxy
 * singleton, and that field stays unset while the other is still read. Every public parse call is
 * traced on the same proxy.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the discount treatment on an item.
 */
public class DiscountTreatment {

    /**
     * The price after the discount has been applied.
     */
    @Nonnull
    public final com.google.common.base.Optional<Price> priceAfterDiscount;

    /**
     * The promotion reasons which triggered the discount treatment.
     */
    @Nonnull
    public final com.google.common.base.Optional<ImmutableList<String>> promotionReasons;

    /**
     * fromNullable keeps both public fields non-null: an omitted, JSON-null or unreadable key ends
     * as Optional.absent().
     */
    public DiscountTreatment(@Nonnull final Builder builder) {
        this.priceAfterDiscount = com.google.common.base.Optional.fromNullable(builder.priceAfterDiscount);
        this.promotionReasons = com.google.common.base.Optional.fromNullable(builder.promotionReasons);
    }

    /**
     * Both fields start null and are assigned as keys appear; a repeated key overwrites the
     * earlier value.
     */
    @Nonnull
    public static class Builder {

        @Nullable
        public Price priceAfterDiscount;
        @Nullable
        public ImmutableList<String> promotionReasons;
    }

    public static class Parser extends JacksonJsonParserBase<DiscountTreatment> {

        private final Price.Parser mPriceParser;
        /**
         * Parses the promotionReasons value as a list, using SimpleParsers.StringParser for its
         * elements.
         */
        private final ListParser<String> mPromotionReasonListParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPriceParser = new Price.Parser(objectMapper);
            this.mPromotionReasonListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        }

        /**
         * Requires the parser to be on START_OBJECT, or checkEqual fails at once. On each
         * FIELD_NAME the loop steps onto the value, dispatches on the name and then advances past
         * the value with the trailing nextToken. That advance relies on each branch ending on the
         * value's last token.
         */
        @Nonnull
        private DiscountTreatment parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    currentToken = parser.nextToken();
                    try {
                        switch (fieldName) {
                            case "priceAfterDiscount":
                                    builder.priceAfterDiscount = (currentToken == JsonToken.VALUE_NULL) ? null : mPriceParser.parse(parser);
                                break;
                            case "promotionReasons":
                                    // An explicit null leaves promotionReasons null, so it looks
                                    // the same as a missing key, while an empty array still
                                    // reaches the list parser.
                                    builder.promotionReasons = (currentToken == JsonToken.VALUE_NULL) ? null : mPromotionReasonListParser.parse(parser);
                                break;
                            default:
                                // For an unknown object or array, skipChildren moves to its
                                // matching end token; a scalar value is left in place for the
                                // loop's nextToken to step over.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // A JsonContractException here drops only this key: the builder keeps
                        // whatever it held before, and parsing resumes with the next token.
                        // IOException is not caught and aborts the parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DiscountTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }
            return new DiscountTreatment(builder);
        }

        /**
         * The DiscountTreatment:Parse trace is ended in finally, so it closes on both success and
         * failure.
         */
        @Nonnull
        @Override
        public DiscountTreatment parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metricTracker = proxy.beginTrace("DiscountTreatment:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(metricTracker);
            }
        }

        /**
         * Tree counterpart of the streaming parse. throwIfNotObject rejects any node that is not
         * an object, then each key is looked up and dispatched with the same rules for null and
         * for failures.
         */
        @Nonnull
        private DiscountTreatment parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "DiscountTreatment");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode valueNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "priceAfterDiscount":
                                builder.priceAfterDiscount = valueNode.isNull() ? null : mPriceParser.parse(valueNode);
                            break;
                        case "promotionReasons":
                                builder.promotionReasons = valueNode.isNull() ? null : mPromotionReasonListParser.parse(valueNode);
                            break;
                        default:
                            // Unknown keys are ignored here; their values already sit in the tree,
                            // so nothing has to be consumed.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing DiscountTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DiscountTreatment(builder);
        }

        /**
         * Uses the separate trace name DiscountTreatment:ParseTree, so tree parses are measured
         * apart from token-stream parses.
         */
        @Nonnull
        @Override
        public DiscountTreatment parse(@Nonnull final JsonNode valueNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metricTracker = proxy.beginTrace("DiscountTreatment:ParseTree");
            try {
                return parseInternal(valueNode);
            } finally {
                proxy.endTrace(metricTracker);
            }
        }
    }

    /**
     * Two instances are equal when both Optionals match: each side is absent in both, or present
     * with equal contents.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DiscountTreatment)) {
            return false;
        }
        DiscountTreatment o = (DiscountTreatment) other;
        return Objects.equal(priceAfterDiscount, o.priceAfterDiscount)
                && Objects.equal(promotionReasons, o.promotionReasons);
    }

    /**
     * Hashes the same two Optionals that equals compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{priceAfterDiscount, promotionReasons});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("priceAfterDiscount", priceAfterDiscount);
        helper.add("promotionReasons", promotionReasons);
        return helper.toString();
    }
}
