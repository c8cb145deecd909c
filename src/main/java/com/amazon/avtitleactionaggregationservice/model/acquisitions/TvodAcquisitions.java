/*
 * Wraps a list of TvodAcquisition offers under the single JSON key "offers" and parses it from
 * either a stream or a tree. The Parser builds one list parser around a TvodAcquisition.Parser and
 * reuses it. Each parse fills a fresh Builder and passes it to the private constructor, which
 * turns a null list into absent. A JsonContractException that escapes the list parser is logged
 * and leaves offers unset rather than failing the whole object, and other keys are ignored.
 */
package com.amazon.avtitleactionaggregationservice.model.acquisitions;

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
     * Absent when the key is omitted, explicitly null, or its list failed to parse; when present,
     * it holds an immutable list.
     */
    public final Optional<ImmutableList<TvodAcquisition>> offers;

    /**
     * fromNullable turns a null builder list into absent, so offers itself is never null.
     */
    private TvodAcquisitions(final TvodAcquisitions.Builder builder) {
        offers = Optional.fromNullable(builder.offers);

    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TvodAcquisitions)) {
            return false;
        }
        final TvodAcquisitions that = (TvodAcquisitions) other;
        // Equality and hashing rest on offers alone, so two objects whose offers are both absent
        // are equal.
        return Objects.equal(offers, that.offers);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{offers});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("offers", offers)
                .toString();
    }

    /**
     * Filled by a single parse and then discarded.
     */
    public static class Builder {
        public ImmutableList<TvodAcquisition> offers;
    }

    public static class Parser extends JacksonJsonParserBase<TvodAcquisitions> {

        private final ListParser<TvodAcquisition> mTvodAcquisitionListParser;

        public Parser(final ObjectMapper factory) {
            super(factory);
            // Each list element is parsed by a TvodAcquisition.Parser sharing this ObjectMapper,
            // so that parser handles field-level failures inside an element itself, not this one.
            mTvodAcquisitionListParser = ListParser.newParser(new TvodAcquisition.Parser(factory));
        }

        @Override
        public TvodAcquisitions parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Traced like TvodAcquisition.Parser under its own names; the finally block closes the
            // trace even when parsing throws.
            final Object eventHandle = ServiceTypesProxy.SingletonHolder.INSTANCE
                    .beginTrace("TvodAcquisitions:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(eventHandle);
            }
        }

        @Override
        public TvodAcquisitions parse(final JsonNode tree)
                throws IOException, JsonContractException {
            final Object eventHandle = ServiceTypesProxy.SingletonHolder.INSTANCE
                    .beginTrace("TvodAcquisitions:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(eventHandle);
            }
        }

        private TvodAcquisitions parseInternal(final JsonNode element)
                throws IOException, JsonContractException {
            // A non-object tree is rejected before the loop and outside the catch, so that failure
            // reaches the caller.
            JsonParsingUtils.throwIfNotObject(element, "TvodAcquisitions");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = element.fieldNames(); fieldNames.hasNext(); ) {
                final String fieldName = fieldNames.next();
                final JsonNode value = element.get(fieldName);
                try {
                    switch (fieldName) {
                        case "offers":
                            // An explicit null becomes absent without calling the list parser.
                            builder.offers = value.isNull() ? null
                                    : mTvodAcquisitionListParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // If the list parser lets an element's failure escape, it is caught here and
                    // the whole list is dropped, not just that element.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e,
                                    fieldName + " failed to parse when parsing TvodAcquisitions so" +
                                            " we may drop this from the response (if field was required)."
                                            + " Will try to continue parsing.");
                }
            }
            return new TvodAcquisitions(builder);
        }

        private TvodAcquisitions parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be on START_OBJECT, or the check fails before any key is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                parser.nextToken();
                final JsonToken token = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "offers":
                            builder.offers = token == JsonToken.VALUE_NULL ? null
                                    : mTvodAcquisitionListParser.parse(parser);
                            break;
                        default:
                            // Skips the nested content of unknown keys so their inner names are
                            // not read as top-level keys.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e, fieldName + " failed to parse when parsing " +
                                    "TvodAcquisitions so we may drop this from the " +
                                    "response (if field was required). Will try to continue " +
                                    "parsing.");
                }
            }
            // Returns with offers absent if the key never appeared.
            return new TvodAcquisitions(builder);
        }

    }
}
