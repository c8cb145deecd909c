/*
 * Holds three optional Price values and builds them from JSON with a nested Parser that reads
 * either a streaming Jackson token sequence or an already-built JsonNode tree. Both parser paths
 * fill a mutable Builder key by key and then pass it to the constructor, which wraps each value in
 * a Guava Optional so that omitted or JSON-null keys become absent. A key whose value fails with
 * JsonContractException is reported to the ServiceTypesProxy singleton and left unset, and the
 * remaining keys are still read. Each public parse call is wrapped in a begin/end trace on the
 * same proxy.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CreditsTreatment {

    @Nonnull
    public final com.google.common.base.Optional<Price> priceWithoutCredits;

    @Nonnull
    public final com.google.common.base.Optional<Price> priceWithCredits;

    @Nonnull
    public final com.google.common.base.Optional<Price> totalCreditAmount;

    /**
     * Each builder value goes through fromNullable, so none of the public fields is ever null: a
     * key that was missing, null or unreadable gives Optional.absent().
     */
    public CreditsTreatment(@Nonnull final Builder builder) {
        this.priceWithoutCredits = com.google.common.base.Optional.fromNullable(builder.priceWithoutCredits);
        this.priceWithCredits = com.google.common.base.Optional.fromNullable(builder.priceWithCredits);
        this.totalCreditAmount = com.google.common.base.Optional.fromNullable(builder.totalCreditAmount);
    }

    /**
     * All fields start null; the parser assigns them as keys appear, so a repeated key overwrites
     * the earlier value.
     */
    @Nonnull
    public static class Builder {

        @Nullable
        public Price priceWithoutCredits;
        @Nullable
        public Price priceWithCredits;
        @Nullable
        public Price totalCreditAmount;
    }

    public static class Parser extends JacksonJsonParserBase<CreditsTreatment> {

        /**
         * One Price parser is built per Parser and reused for all three price keys.
         */
        private final Price.Parser mPriceParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPriceParser = new Price.Parser(objectMapper);
        }

        /**
         * Requires the parser to sit on the object's START_OBJECT token, or checkEqual fails
         * before anything is read. Each pass handles one token: on a FIELD_NAME it keeps the name,
         * steps onto the value and dispatches on the name. The trailing nextToken then moves past
         * the value, which relies on every branch leaving the parser on the value's last token.
         */
        @Nonnull
        private CreditsTreatment parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    currentToken = parser.nextToken();
                    try {
                        switch (fieldName) {
                            case "priceWithoutCredits":
                                    // An explicit JSON null clears the field without calling the
                                    // price parser, so {"priceWithoutCredits": null} ends as
                                    // Optional.absent(), the same as leaving the key out.
                                    builder.priceWithoutCredits = (currentToken == JsonToken.VALUE_NULL) ? null : mPriceParser.parse(parser);
                                break;
                            case "priceWithCredits":
                                    builder.priceWithCredits = (currentToken == JsonToken.VALUE_NULL) ? null : mPriceParser.parse(parser);
                                break;
                            case "totalCreditAmount":
                                    builder.totalCreditAmount = (currentToken == JsonToken.VALUE_NULL) ? null : mPriceParser.parse(parser);
                                break;
                            default:
                                // For unknown keys, skipChildren jumps to the matching end of an
                                // object or array and leaves a scalar in place, so the next
                                // nextToken lands on the following key.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Only JsonContractException is absorbed here; the failing field keeps its
                        // prior builder value, which is null unless an earlier duplicate key set
                        // it. An IOException still ends the whole parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing CreditsTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }
            return new CreditsTreatment(builder);
        }

        /**
         * endTrace runs in finally, so the CreditsTreatment:Parse trace is closed even when
         * parsing throws.
         */
        @Nonnull
        @Override
        public CreditsTreatment parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metricTracker = proxy.beginTrace("CreditsTreatment:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(metricTracker);
            }
        }

        /**
         * throwIfNotObject rejects a non-object node, then each key is dispatched with the same
         * switch as the streaming path; unknown keys need no skipping because the tree is already
         * fully read.
         */
        @Nonnull
        private CreditsTreatment parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "CreditsTreatment");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode valueNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "priceWithoutCredits":
                                builder.priceWithoutCredits = valueNode.isNull() ? null : mPriceParser.parse(valueNode);
                            break;
                        case "priceWithCredits":
                                builder.priceWithCredits = valueNode.isNull() ? null : mPriceParser.parse(valueNode);
                            break;
                        case "totalCreditAmount":
                                builder.totalCreditAmount = valueNode.isNull() ? null : mPriceParser.parse(valueNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing CreditsTreatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new CreditsTreatment(builder);
        }

        /**
         * Traced under CreditsTreatment:ParseTree, so tree input is measured apart from
         * token-stream input.
         */
        @Nonnull
        @Override
        public CreditsTreatment parse(@Nonnull final JsonNode valueNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metricTracker = proxy.beginTrace("CreditsTreatment:ParseTree");
            try {
                return parseInternal(valueNode);
            } finally {
                proxy.endTrace(metricTracker);
            }
        }
    }

    /**
     * Compares the three Optionals, so a field matches when it is absent on both sides or present
     * with equal Price values.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof CreditsTreatment)) {
            return false;
        }
        CreditsTreatment o = (CreditsTreatment) other;
        return Objects.equal(priceWithoutCredits, o.priceWithoutCredits)
                && Objects.equal(priceWithCredits, o.priceWithCredits)
                && Objects.equal(totalCreditAmount, o.totalCreditAmount);
    }

    /**
     * Hashes the same three Optionals that equals compares, so equal instances get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{priceWithoutCredits, priceWithCredits, totalCreditAmount});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("priceWithoutCredits", priceWithoutCredits);
        helper.add("priceWithCredits", priceWithCredits);
        helper.add("totalCreditAmount", totalCreditAmount);
        return helper.toString();
    }
}
