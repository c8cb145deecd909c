/*
 * Pairs a reason string received from a downstream source with a NonDownloadableReasonEnum code,
 * and explains why an asset cannot be downloaded. It is an immutable value of two Guava Optionals,
 * built by the nested Parser through a mutable Builder. Eligibility's parser calls this Parser
 * once per element of its nonDownloadableReasons array. Input can come from a JsonNode tree or a
 * streaming JsonParser, and both paths trace the work through ServiceTypesProxy. A field that
 * fails to parse is reported and left absent.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.download;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import java.util.Arrays;
import java.util.Iterator;

/**
 * Object that holds the downstream reason code and the internal reason code for non downloadable assets
 */
public class NonDownloadableReason {

    /**
     * Taken verbatim as a string by SimpleParsers.StringParser, with no mapping to the enum field.
     */
    public final Optional<String> downstreamReason;
    /**
     * Absent when the field is missing, null, or rejected by the enum parser.
     */
    public final Optional<NonDownloadableReasonEnum> nonDownloadableReason;

    /**
     * Constructor for {@link NonDownloadableReason}.
     */
    private NonDownloadableReason(Builder builder) {
        // Optional.fromNullable makes an unset or null builder field absent, so both public fields
        // are always non-null.
        this.downstreamReason = Optional.fromNullable(builder.downstreamReason);
        this.nonDownloadableReason = Optional.fromNullable(builder.nonDownloadableReason);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof NonDownloadableReason)) { return false; }
        NonDownloadableReason other = (NonDownloadableReason) obj;
        // Two reasons are equal only when both Optionals match. This is what Eligibility's list
        // equality relies on for each element.
        return Objects.equal(downstreamReason, other.downstreamReason)
               && Objects.equal(nonDownloadableReason, other.nonDownloadableReason);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Arrays.hashCode(new Object[]{ downstreamReason,
                                             nonDownloadableReason });
    }

    @Override
    public String toString() {
        // A reason with only downstreamReason "r" prints as
        // NonDownloadableReason{downstreamReason=Optional.of(r),
        // nonDownloadableReason=Optional.absent()}.
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("downstreamReason", downstreamReason);
        result.add("nonDownloadableReason", nonDownloadableReason);
        return result.toString();
    }

    /**
     * Builder for {@link NonDownloadableReason}.
     */
    public static class Builder {

        /**
         * Public mutable fields that the parser assigns once per JSON field occurrence.
         */
        public String downstreamReason;
        public NonDownloadableReasonEnum nonDownloadableReason;

    }

    /**
     * JSON parser for {@link NonDownloadableReason}.
     */
    public static class Parser extends JacksonJsonParserBase<NonDownloadableReason> {
        /**
         * Built once per Parser at field initialisation, and resolves values only against
         * NonDownloadableReasonEnum's constants.
         */
        private final EnumParser<NonDownloadableReasonEnum> mNonDownloadableReasonEnumParser
               = new EnumParser<>(NonDownloadableReasonEnum.class);
        private final SimpleParsers.StringParser mStringParser
               = SimpleParsers.StringParser.INSTANCE;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Method to parse a single Jackson {@link JsonNode}. We know we are inside of a
         * JSON object here, but not which field, in the case of a materialized tree. We have
         * to walk the child nodes ourselves.
         */
        private NonDownloadableReason parseInternal(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Fails fast with an exception when the element is not a JSON object.
            JsonParsingUtils.throwIfNotObject(jsonNode, "NonDownloadableReason");
            final Builder builder = new Builder();
            final Iterator<String> it = jsonNode.fieldNames();
            while (it.hasNext()) {
                String fieldName = it.next();
                JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    // Names other than the two handled here fall through the switch untouched,
                    // because in a tree there is nothing left to skip.
                    switch (fieldName) {
                        case "downstreamReason":
                            // A JSON null is kept as null without calling the string parser.
                            builder.downstreamReason =
                                     fieldValue.isNull() ? null
                                    : mStringParser.parse(fieldValue);
                            break;
                        case "nonDownloadableReason":
                            // If the enum parser throws JsonContractException, the catch below
                            // reports it and this field stays null.
                            builder.nonDownloadableReason =
                                     fieldValue.isNull() ? null
                                    : mNonDownloadableReasonEnumParser.parse(fieldValue);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Catching inside the loop lets downstreamReason still be filled even when
                    // nonDownloadableReason fails. IOException escapes to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing"
                            + " NonDownloadableReason so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }
            // Example: {"downstreamReason":"r","nonDownloadableReason":null} gives
            // downstreamReason present as "r" and nonDownloadableReason absent.
            return new NonDownloadableReason(builder);
        }

        /**
         * Entry point method for parsing a JSON tree materialized as a {@link JsonNode}.
         */
        @Override
        public NonDownloadableReason parse(JsonNode jsonNode)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("NonDownloadableReason:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                // The trace closes in finally, so a thrown exception does not leave it open.
                proxy.endTrace(trace);
            }
        }

        /**
         * Method responsible for parsing the topmost JSON object for the parser. The
         * {@link JsonParser} is expected to be positioned on the start token of the object.
         */
        @Override
        public NonDownloadableReason parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("NonDownloadableReason:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Method to parse a single object from a Jackson {@link JsonParser} token stream.
         */
        private NonDownloadableReason parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the stream must be positioned on this element's START_OBJECT, as it is
            // when a list parser hands over each array element.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken jsonToken;
            // Consumes tokens while JsonValidator.isInsideObject treats them as inside this
            // object, so the stream is left at this object's end for the enclosing parser.
            while (JsonValidator.isInsideObject(jsonToken = jsonParser.nextToken())) {
                // We expect the next token to be a field name.
                if (jsonToken != JsonToken.FIELD_NAME) {
                    // Ignores tokens that are not field names and waits for the next name.
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Steps onto the value token that the branches below read.
                jsonParser.nextToken(); // Advances to the value token.
                jsonToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "downstreamReason":
                            builder.downstreamReason =
                                     jsonToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(jsonParser);
                            break;
                        case "nonDownloadableReason":
                            builder.nonDownloadableReason =
                                     jsonToken == JsonToken.VALUE_NULL ? null
                                    : mNonDownloadableReasonEnumParser.parse(jsonParser);
                            break;
                        default:
                            // For an unknown field holding an object or array, skipChildren
                            // advances to the matching end token so the loop resumes at the next
                            // field name. A scalar needs no skipping.
                            jsonParser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing"
                            + " NonDownloadableReason so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }
            // Missing, null and failed fields all end up absent after construction.
            return new NonDownloadableReason(builder);
        }
    }
}
