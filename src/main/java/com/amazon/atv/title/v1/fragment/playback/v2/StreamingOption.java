/*
 * Holds a streaming option read from JSON: an optional ASIN string and a required
 * DisplayTreatments value. The nested Parser reads either a streaming JsonParser or a JsonNode
 * tree into a mutable Builder and passes it to the private constructor. The displayTreatments
 * value is read by a nested DisplayTreatments.Parser built on the same ObjectMapper. A field that
 * fails to parse is reported through ServiceTypesProxy and parsing continues, but a
 * displayTreatments that ends up missing, null or unparsed still meets the required-field checks
 * before construction.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class StreamingOption {

    /**
     * The ASIN of the streaming option
     */
    public final Optional<String> asin;
    /**
     * Display treatments of the streaming option
     */
    public final DisplayTreatments displayTreatments;

    /**
     * A null asin becomes Optional.absent(); a null displayTreatments makes Guava's checkNotNull
     * throw NullPointerException with the given message.
     */
    private StreamingOption(Builder builder) {
        this.asin = Optional.fromNullable(builder.asin);
        this.displayTreatments = Preconditions.checkNotNull(builder.displayTreatments, "Unexpected null field: displayTreatments");
    }

    @Override
    public boolean equals(Object o) {
        if(o == this){
            return true;
        }
        if(!(o instanceof StreamingOption)) {
            return false;
        }

        StreamingOption lhs = this;
        StreamingOption rhs = (StreamingOption) o;

        // asin is compared as an Optional and displayTreatments by its own equals method.
        return Objects.equal(lhs.asin, rhs.asin) &&
            Objects.equal(lhs.displayTreatments, rhs.displayTreatments);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, in the same order.
        return Arrays.hashCode(new Object[] {
                asin,
                displayTreatments,
         });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("asin", asin)
            .add("displayTreatments", displayTreatments)
            .toString();
    }

    /**
     * Mutable holder filled by parseInternal; only the constructor reads it.
     */
    public static class Builder {
        public String asin;
        public DisplayTreatments displayTreatments;
    }

    public static class Parser extends JacksonJsonParserBase<StreamingOption> {
        private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Assigned in the constructor instead of inline because it needs the ObjectMapper passed
         * in.
         */
        private final DisplayTreatments.Parser mDisplayTreatmentsParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mDisplayTreatmentsParser = new DisplayTreatments.Parser(objectMapper);
        }

        @Override
        public StreamingOption parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace token is closed in finally, so the trace ends on both success and
            // exception.
            final Object response = serviceTypesProxy.beginTrace("StreamingOption:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(response);
            }
        }

        @Override
        public StreamingOption parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object response = serviceTypesProxy.beginTrace("StreamingOption:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(response);
            }
        }

        private StreamingOption parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // jp must start on START_OBJECT; the loop then runs until isInsideObject reports false
            // for the next token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Puts jp on the value token, where the nested parsers and skipChildren expect to
                // begin.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "asin":
                        builder.asin = fieldToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(jp);
                        break;

                    case "displayTreatments":
                        // The nested parser receives jp on the value token; the loop's next
                        // nextToken assumes it finished on that value's last token.
                        builder.displayTreatments = fieldToken == JsonToken.VALUE_NULL ? null : mDisplayTreatmentsParser.parse(jp);
                        break;

                    default:
                        // Object and array values of unknown fields are skipped to their closing
                        // token; scalars are already fully read.
                        jp.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing StreamingOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // displayTreatments is required: when missing, explicit null or failed, it is still
            // null here, and this check runs before the constructor's checkNotNull.
            JsonParsingUtils.checkNotNull(builder.displayTreatments, this, "displayTreatments");
            return new StreamingOption(builder);
        }

        private StreamingOption parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a non-object node up front, naming StreamingOption as the expected type.
            JsonParsingUtils.throwIfNotObject(jsonNode, "StreamingOption");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case "asin":
                        builder.asin = node.isNull() ? null : mbasicStringParser.parse(node);
                        break;

                    case "displayTreatments":
                        // Hands the child node to the nested tree parser; an explicit null skips
                        // it and leaves the field for the required check.
                        builder.displayTreatments = node.isNull() ? null : mDisplayTreatmentsParser.parse(node);
                        break;

                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing StreamingOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.displayTreatments, this, "displayTreatments");
            return new StreamingOption(builder);
        }
    }
}
