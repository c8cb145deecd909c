/*
 * Parses a JSON object with the string keys system and value into an immutable Rating holding two
 * Optional<String> fields. Input can be a streaming JsonParser or a JsonNode tree, and each entry
 * point is wrapped in a ServiceTypesProxy trace. Both paths fill a Builder and finish in the
 * private constructor. A null, missing or unparseable value leaves that field Optional.absent(),
 * because contract failures are logged rather than thrown. Any other key is skipped.
 */
package com.amazon.atv.schedule.distribution;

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
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Contains the rating system and value.
 */
public class Rating {

    /**
     * The rating system
     */
    public final Optional<String> system;

    /**
     * The rating value
     */
    public final Optional<String> value;

    /**
     * Both keys go through the same shared StringParser instance.
     */
    public static class Parser extends JacksonJsonParserBase<Rating> {

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Tree path. Only the not-an-object check can fail the whole parse. Failures on individual
         * keys are caught inside the loop.
         */
        private Rating parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Rating");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = node.get(fieldName);
                // One try per key keeps a bad system from losing value, and the other way round.
                try {
                    switch (fieldName) {
                    case "system":
                        // Example: {"system": null, "value": "12"} yields system =
                        // Optional.absent() and value = Optional.of("12").
                        builder.system = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                        break;
                    case "value":
                        builder.value = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                        break;
                    // Keys other than system and value are ignored.
                    default:
                    }
                } catch (JsonContractException ex) {
                    // Logs the failed key and carries on with the next one. The affected builder
                    // field keeps whatever it held before.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        fieldName + " failed to parse when parsing " + "Rating" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Rating(builder);
        }


        /**
         * Streaming entry point. endTrace sits in finally, so the trace is closed on both success
         * and exception.
         */
        @Override
        public Rating parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {

            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Rating:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Tree entry point, traced under a separate "ParseTree" label.
         */
        @Override
        public Rating parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {

            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Rating:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * The parser must already be positioned on START_OBJECT. The loop stops when
         * isInsideObject reports that the token is no longer inside this object.
         */
        private Rating parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                final JsonToken token = jsonParser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Tokens that are not field names are passed over until the next key appears.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jsonParser.getCurrentName();
                // Advances from the field name to its value before checking for null and parsing.
                jsonParser.nextToken();
                final JsonToken fieldValueToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "system":
                        // With a repeated key, the last value that parses successfully wins.
                        builder.system = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                    case "value":
                        builder.value = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        break;
                    default:
                        // Consumes a nested object or array under an unknown key, so the loop
                        // resumes at the next field of this object.
                        jsonParser.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                        fieldName + " failed to parse when parsing " + "Rating" + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new Rating(builder);
        }
    }

    /**
     * Both fields start null and map to Optional.absent() if never set.
     */
    public static class Builder {

        public String system;
        
        public String value;
        
    }

    /**
     * Wraps each builder value with fromNullable, turning null into Optional.absent().
     */
    private Rating(@Nonnull final Builder builder) {
        this.system = Optional.fromNullable(builder.system);
        this.value = Optional.fromNullable(builder.value);
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Rating)) {
            return false;
        }
        final Rating o = (Rating)obj;
        // Two Ratings are equal only when both the system and value Optionals match, with absent
        // equal to absent.
        return Objects.equal(system, o.system) && Objects.equal(value, o.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, in the same order.
        return Arrays.hashCode(new Object[]
                {
                    system, value
                });
    }

    @Override
    public String toString() {
        // Output looks like Rating{system=Optional.of(...), value=Optional.absent()}.
        final ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("system", this.system);
        helper.add("value", this.value);
        return helper.toString();
    }

}
