/*
 * Holds an optional list of SvodAcquisition offers read from JSON, either from a streaming
 * JsonParser or from a JsonNode tree. The nested Parser fills a mutable Builder one field at a
 * time and then hands it to the private constructor, which wraps the list in an Optional. As a
 * result, a missing key and an explicit JSON null both end up as absent. Each public parse call
 * opens a trace on the shared ServiceTypesProxy singleton, delegates to the matching
 * parseInternal, and closes the trace in a finally block.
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
import java.util.Iterator;

public class SvodAcquisitions {

    /**
     * Absent when the key was missing, was JSON null, or failed with a contract error; otherwise
     * it holds the list the element parser returned.
     */
    public final Optional<ImmutableList<SvodAcquisition>> offers;

    /**
     * The constructor is private, so instances come only from the nested Parser; the builder is
     * read once here and is not kept.
     */
    private SvodAcquisitions(final Builder builder) {
        this.offers = Optional.fromNullable(builder.offers);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SvodAcquisitions)) {
            return false;
        }
        final SvodAcquisitions other = (SvodAcquisitions) o;
        // Optional equality compares the wrapped lists, so two absent values are equal, and two
        // present lists must match element by element.
        return Objects.equal(offers, other.offers);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(offers);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("offers", offers)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<SvodAcquisitions> {
        /**
         * Created once per Parser and reused on every parse call; it wraps an
         * SvodAcquisition.Parser that shares this parser's ObjectMapper.
         */
        private final ListParser<SvodAcquisition> mSvodAcquisitionListParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mSvodAcquisitionListParser = ListParser.newParser(new SvodAcquisition.Parser(mapper));
        }

        @Override
        public SvodAcquisitions parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SvodAcquisitions:Parse");
            try {
                return parseInternal(p);
            } finally {
                // Ending the trace in finally closes it even when parsing throws an IOException or
                // a JsonParseException.
                proxy.endTrace(trace);
            }
        }

        @Override
        public SvodAcquisitions parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SvodAcquisitions:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private SvodAcquisitions parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SvodAcquisitions.Builder builder = new SvodAcquisitions.Builder();

            // Precondition: the caller must already have moved the parser onto the object's
            // START_OBJECT token, because this method reads onward from there with nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only a field name starts a new entry; any other token reached in the loop is
                // passed over.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) continue;

                final String fieldName = parser.getCurrentName();

                // Moves onto the value so its token type can be tested for null before any value
                // parser sees it.
                parser.nextToken();

                final JsonToken fieldValueToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        // A repeated offers key overwrites the earlier value. A JSON null stores
                        // null, which the constructor turns into Optional.absent().
                        case "offers":
                            // may be null
                            builder.offers = fieldValueToken != JsonToken.VALUE_NULL ?
                                    (mSvodAcquisitionListParser.parse(parser)) : null;
                            break;
                        default:
                            // For an unknown field, skipChildren passes over a whole nested object
                            // or array; for a scalar value it does nothing, since that token is
                            // already current.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught here, and it is reported rather than
                    // thrown. The loop then goes on, and builder.offers keeps whatever it held
                    // before (null unless an earlier offers key set it). An IOException still
                    // propagates to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, fieldName + " failed to parse when parsing SvodAcquisitions " +
                                    "so we may drop this from the response " +
                                    "(if field was required). Will try to continue parsing.");
                }
            }

            return new SvodAcquisitions(builder);
        }

        private SvodAcquisitions parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, SvodAcquisitions.class.getSimpleName());

            final SvodAcquisitions.Builder builder = new SvodAcquisitions.Builder();

            // A Jackson object node holds each key once, so the tree path never sees the
            // duplicate-key overwrite the streaming path can.
            for (Iterator<String> fieldnames = node.fieldNames(); fieldnames.hasNext(); ) {
                final String fieldName = fieldnames.next();

                final JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "offers":
                            // may be null
                            builder.offers = fieldNode.isNull() ? null : (mSvodAcquisitionListParser.parse(fieldNode));
                            break;
                        // Unknown keys need no skipping in a tree, because the whole document has
                        // already been read.
                        default:
                            // Nothing todo
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing SvodAcquisitions" +
                                    " so we may drop this from the response" +
                                    " (if field was required). Will try to continue parsing.");
                }
            }

            return new SvodAcquisitions(builder);
        }

    }

    public static class Builder {
        public ImmutableList<SvodAcquisition> offers;
    }
}
