/*
 * Reads a JSON object holding the lowest purchase price and the lowest rental price into an
 * immutable PriceSummaries of two optional Price values, and compares summaries by both. Its
 * Parser accepts a streaming JsonParser or a JsonNode tree, fills a Builder, and passes it to the
 * private constructor. Both keys are handed to a single Price.Parser, so each price follows
 * Price's rules, including a 0.0f amount when its value is missing. A key that is absent, is null,
 * or fails with a JsonContractException leaves its field absent, and parsing continues with the
 * other key.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/*
 * Object containing the details of pricing for each of the purchase and rental options for the title.
 */
public class PriceSummaries {
    /**
     * Absent when the key was missing, was null, or failed to parse; a present Price can still
     * hold a 0.0f amount if its own value was unusable.
     */
    public final Optional<Price> lowestPurchasePrice;
    public final Optional<Price> lowestRentalPrice;

    /**
     * Private, so only the nested Parser creates instances; each Builder field that is still null
     * becomes an absent Optional.
     */
    private PriceSummaries(final Builder builder) {
        lowestPurchasePrice = Optional.fromNullable(builder.lowestPurchasePrice);
        lowestRentalPrice = Optional.fromNullable(builder.lowestRentalPrice);
    }

    @Override
    public boolean equals(Object otherObj) {
        if (otherObj == this) {
            return true;
        }

        if (!(otherObj instanceof PriceSummaries)) {
            return false;
        }

        final PriceSummaries otherInstance = (PriceSummaries)otherObj;

        // Gives true only when both optional prices are equal, and that in turn relies on Price's
        // own equals for the amounts and currency codes.
        return !Objects.equal(lowestPurchasePrice, otherInstance.lowestPurchasePrice)
            || !Objects.equal(lowestRentalPrice, otherInstance.lowestRentalPrice)
        ? false
            : true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal summaries always hash alike.
        return Arrays.hashCode(
            new Object [] {
                lowestPurchasePrice,
                lowestRentalPrice
            }
        );
    }

    @Override
    public String toString() {
        // Each price prints as Optional.absent() or as Optional.of(...) wrapping the Price's own
        // text.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this)
            .add("lowestPurchasePrice", lowestPurchasePrice)
            .add("lowestRentalPrice", lowestRentalPrice);

        return toStringHelper.toString();
    }

    /**
     * Mutable holder that the parser fills; both fields start as null.
     */
    public static class Builder {
        public Price lowestPurchasePrice;
        public Price lowestRentalPrice;
    }

    /** Parser implementation for PriceSummaries. */
    public static class Parser extends JacksonJsonParserBase<PriceSummaries> {

        /**
         * Construct a new parser for PriceSummaries.
         *
         * @param objectMapper The mapper to use to connect the two parsers.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);

            // One Price.Parser instance reads both the purchase and the rental price.
            mPriceParser = new Price.Parser(objectMapper);
        }

        /** {@inheritDoc} */
        @Override
        public PriceSummaries parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObj = proxy.beginTrace("PriceSummaries:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceObj);
            }
        }

        /** {@inheritDoc} */
        @Override
        public PriceSummaries parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObj = proxy.beginTrace("PriceSummaries:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceObj);
            }
        }

        /**
         * Requires the parser to be positioned on the opening brace, then reads keys until
         * JsonValidator.isInsideObject rejects the next token, and returns a summary even if
         * neither price was found.
         */
        private PriceSummaries parseInternal(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Get the {
            // Since this is a field, it is likely that the start token has already been handled by the parent type.
            // But we may be getting it from an array of this object, in which case we must do this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Each pass handles one key; the Price parser consumes a nested price itself, so the
            // next token read here belongs to this object again.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // All fields require a FIELD NAME token, so we move to that and get the current field name.
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Moves onto the value so the null check and the Price parser both start from the
                // value's first token.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "lowestPurchasePrice":
                            // Null leaves the purchase price absent; otherwise the Price parser
                            // starts on the value's opening brace and checks that brace itself.
                            builder.lowestPurchasePrice = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : mPriceParser.parse(jsonParser);
                            break;
                        case "lowestRentalPrice":
                            // Same handling as the purchase price, and if the key appears twice,
                            // the later value wins.
                            builder.lowestRentalPrice = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : mPriceParser.parse(jsonParser);
                            break;
                        default:
                            // Skips unknown keys along with any nested object or array.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only a JsonContractException that gets out of the Price parser reaches this
                    // catch; it is logged, the field keeps its earlier value, and the other price
                    // is still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        fieldName + " failed to parse when parsing PriceSummaries so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing."
                        );
                }
            }
            // Builds the result from whatever was collected, which can be both prices absent.
            return new PriceSummaries(builder);
        }

        private PriceSummaries parseInternal(final JsonNode jsonNode)
            throws IOException, JsonContractException {
            // Throws before any field is read when the node is not an object.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PriceSummaries");
            final Builder builder = new Builder();

            // Iterates the tree's own field names, so an unknown key is never entered and needs no
            // skipping.
            for (final Iterator<String> iterator = jsonNode.fieldNames(); iterator.hasNext();) {
                final String elementName = iterator.next();
                final JsonNode elementValue = jsonNode.get(elementName);

                try {
                    switch (elementName) {
                        case "lowestPurchasePrice":
                            // Passes the nested node straight to the Price parser unless it is
                            // JSON null.
                            builder.lowestPurchasePrice = (elementValue.isNull()) ? null : mPriceParser.parse(elementValue);
                            break;
                        case "lowestRentalPrice":
                            // The rental price goes through the same Price parser and the same
                            // null rule.
                            builder.lowestRentalPrice = (elementValue.isNull()) ? null : mPriceParser.parse(elementValue);
                            break;
                        default:
                            // Do nothing.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Logs the failed field and keeps iterating, so one bad price does not drop
                    // the other.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        elementName + " failed to parse when parsing PriceSummaries so we may drop this from the "
                            + "response (if field was required). Will try to continue parsing."
                        );
                }
            }
            // Returns the summary even when neither key was present.
            return new PriceSummaries(builder);
        }

        // Members of PriceSummaries.
        private final Price.Parser mPriceParser;
    }
}
