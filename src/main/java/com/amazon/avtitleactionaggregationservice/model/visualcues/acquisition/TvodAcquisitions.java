/*
 * Holds a parsed list of TVOD acquisition offers, read from JSON either by streaming tokens or
 * from a JsonNode tree. Each path builds a Builder and hands the "offers" array to a ListParser
 * wrapping TvodAcquisition.Parser, so each element is parsed as one TvodAcquisition. It then
 * passes the Builder to the private constructor, which turns a null list into an absent Optional.
 * Keys other than "offers" are ignored, and a list that breaks its contract is reported instead of
 * thrown.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class TvodAcquisitions {


    /**
     * Absent for a missing, null or failed offers value.
     */
    public final Optional<ImmutableList<TvodAcquisition>> offers;

    // <editor-fold desc="Constructor & utility methods">
    private TvodAcquisitions(Builder builder) {

        this.offers = Optional.fromNullable(builder.offers);

    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TvodAcquisitions)) {
            return false;
        }

        TvodAcquisitions that = (TvodAcquisitions) o;

        // Equality depends only on offers, so the list comparison relies on the element type's own
        // equals.
        return Objects.equal(this.offers, that.offers);
    }

    @Override
    public int hashCode() {
        // For one element this is 31 + offers.hashCode(), consistent with equals.
        return Arrays.hashCode(new Object[] { offers });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("offers", offers);
        return toStringHelper.toString();

    }
    //</editor-fold>

    // <editor-fold desc="Json Builders">
    public static class Builder {

        public ImmutableList<TvodAcquisition> offers;
    }

    public static class Parser extends JacksonJsonParserBase<TvodAcquisitions> {


        private final ListParser<TvodAcquisition> mTvodAcquisitionListParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);


            // Element parsing is delegated, so a change to the TvodAcquisition format flows
            // through here; the same ObjectMapper reaches the element parser.
            mTvodAcquisitionListParser = ListParser.newParser(new TvodAcquisition.Parser(objectMapper));

        }

        private TvodAcquisitions parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on START_OBJECT; the first nextToken below then
            // moves to the first key or the closing brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Example: for {} nothing is assigned, so offers ends absent.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                // Stepping to the value is needed before reading innerToken and before any child
                // parser runs.
                parser.nextToken();
                JsonToken innerToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "offers":
                            // JSON null is caught here instead of being passed to the list parser,
                            // and gives an absent offers.
                            builder.offers = innerToken != JsonToken.VALUE_NULL ? mTvodAcquisitionListParser.parse(parser) : null;
                            break;

                        default:
                            // skipChildren consumes a whole nested object or array, keeping the
                            // loop aligned on the next key.
                            parser.skipChildren();
                            break;

                    }

                } catch (final JsonContractException jce) {
                    // Because the error is reported and not rethrown, a broken offers list yields
                    // a TvodAcquisitions with offers absent instead of an exception to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing TvodAcquisitions" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TvodAcquisitions(builder);

        }

        @Override
        public TvodAcquisitions parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("TvodAcquisitions:Parse");
            try {
                return parseInternal(parser);

            } finally {
                proxy.endTrace(trace);

            }
        }

        private TvodAcquisitions parseInternal(final JsonNode input)
                throws IOException, JsonContractException {
            // Non-object input is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(input, "TvodAcquisitions");
            final Builder builder = new Builder();
            for (Iterator<String> fieldNames = input.fieldNames(); fieldNames.hasNext();) {
                String fieldName = fieldNames.next();
                JsonNode innerInput = input.get(fieldName);
                try {
                    switch (fieldName) {
                        case "offers":
                            // Mirrors the streaming null handling, so JSON null gives an absent
                            // offers on both paths.
                            builder.offers = !innerInput.isNull() ? mTvodAcquisitionListParser.parse(innerInput) : null;
                            break;

                        default:
                            break;

                    }

                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing TvodAcquisitions" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TvodAcquisitions(builder);

        }

        @Override
        public TvodAcquisitions parse(final JsonNode input)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("TvodAcquisitions:ParseTree");
            try {
                return parseInternal(input);

            } finally {
                // endTrace in finally closes the trace on success and on exception alike.
                proxy.endTrace(trace);

            }
        }

    }

    // </editor-fold>
}
