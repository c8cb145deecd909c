/*
 * Holds a parsed list of SVOD acquisition offers and reads it from JSON, either token by token
 * from a streaming JsonParser or from an already built JsonNode tree. Both paths fill a mutable
 * Builder field by field, then hand it to the private constructor, which wraps the value in a
 * Guava Optional. Only the key "offers" is read and other keys are skipped. A list that fails its
 * contract is reported through ServiceTypesProxy and left absent instead of failing the whole
 * object.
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

public class SvodAcquisitions {


    /**
     * Absent when the key is missing, is JSON null, or its list raised JsonContractException; the
     * constructor is the only place it is set.
     */
    public final Optional<ImmutableList<SvodAcquisition>> offers;

    // <editor-fold desc="Constructor & utility methods">
    private SvodAcquisitions(Builder builder) {

        this.offers = Optional.fromNullable(builder.offers);

    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SvodAcquisitions)) {
            return false;
        }

        SvodAcquisitions that = (SvodAcquisitions) o;

        // Two instances with absent offers compare equal, since Guava's absent Optional equals
        // itself.
        return Objects.equal(this.offers, that.offers);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one element gives 31 + offers.hashCode(), which stays consistent
        // with equals because equals also compares only offers.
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

        public ImmutableList<SvodAcquisition> offers;
    }

    public static class Parser extends JacksonJsonParserBase<SvodAcquisitions> {


        private final ListParser<SvodAcquisition> mSvodAcquisitionListParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);


            mSvodAcquisitionListParser = ListParser.newParser(new SvodAcquisition.Parser(objectMapper));

        }

        private SvodAcquisitions parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on the object's START_OBJECT token, not before it,
            // because the loop below starts by advancing past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only field names start a key; any other token reached here is stepped over so
                // the loop stays aligned on keys.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                // Advance from the key to its value so innerToken shows whether the value is JSON
                // null before a child parser is invoked.
                parser.nextToken();
                JsonToken innerToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "offers":
                            // A JSON null stores null instead of calling the list parser, so
                            // {"offers": null} ends as absent, the same as a missing key.
                            builder.offers = innerToken != JsonToken.VALUE_NULL ? mSvodAcquisitionListParser.parse(parser) : null;
                            break;

                        default:
                            // Unknown keys are skipped whole, including any nested object or
                            // array, so the next nextToken lands on the following key.
                            parser.skipChildren();
                            break;

                    }

                } catch (final JsonContractException jce) {
                    // A failed field is reported and parsing moves on. If "offers" appears twice
                    // and only the second fails, the first list is kept because the assignment
                    // never ran.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SvodAcquisitions" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new SvodAcquisitions(builder);

        }

        @Override
        public SvodAcquisitions parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SvodAcquisitions:Parse");
            try {
                return parseInternal(parser);

            } finally {
                // Ending the trace in finally closes it even when parsing throws.
                proxy.endTrace(trace);

            }
        }

        private SvodAcquisitions parseInternal(final JsonNode input)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(input, "SvodAcquisitions");
            final Builder builder = new Builder();
            for (Iterator<String> fieldNames = input.fieldNames(); fieldNames.hasNext();) {
                String fieldName = fieldNames.next();
                JsonNode innerInput = input.get(fieldName);
                try {
                    switch (fieldName) {
                        case "offers":
                            // The tree path needs no skipping because unknown keys are simply not
                            // read; null handling matches the streaming path.
                            builder.offers = !innerInput.isNull() ? mSvodAcquisitionListParser.parse(innerInput) : null;
                            break;

                        default:
                            break;

                    }

                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing SvodAcquisitions" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new SvodAcquisitions(builder);

        }

        @Override
        public SvodAcquisitions parse(final JsonNode input)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SvodAcquisitions:ParseTree");
            try {
                return parseInternal(input);

            } finally {
                proxy.endTrace(trace);

            }
        }

    }

    // </editor-fold>
}
