/*
 * Models an error that carries an optional title identifier on top of NonRetryableException, and
 * parses it from JSON either by streaming tokens through a JsonParser or by walking a JsonNode
 * tree. Both parse methods fill the same mutable Builder and then call build, which hands the
 * builder to the private constructor. The Builder's message field comes from the
 * NonRetryableException builder, and titleIdentifier is its own. Each parse wraps its work in a
 * trace from the shared ServiceTypesProxy singleton and ends the trace in a finally block, so the
 * trace closes even when parsing throws. A field that fails to parse is logged and left unset
 * instead of aborting the whole object.
 */
package com.amazon.atv.parentalcontrols;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class InvalidTitleIdentifier extends NonRetryableException {

    public static class Parser extends JacksonJsonParserBase<InvalidTitleIdentifier> {

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        private final SimpleParsers.StringParser mbasicStringParser =
            SimpleParsers.StringParser.INSTANCE;

        /**
         * Points at the same StringParser instance as mbasicStringParser, so message is parsed
         * exactly like titleIdentifier.
         */
        private final SimpleParsers.StringParser merrorMessageParser =
            mbasicStringParser;

        @Override
        public InvalidTitleIdentifier parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("InvalidTitleIdentifier:Parse");
            try {
                final InvalidTitleIdentifier.Builder builder = new InvalidTitleIdentifier.Builder();
                // The parser must already sit on the object's START_OBJECT token; the loop below
                // then reads the object's contents with nextToken.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                // Each pass consumes one field: it reads the name, steps onto the value, then
                // dispatches. For example, {"message":"x","titleIdentifier":null,"extra":{"a":1}}
                // gives message "x" and an absent titleIdentifier, and extra is skipped. A
                // repeated key overwrites the earlier value.
                while (true) {
                    final JsonToken token = parser.nextToken();
                    if (!JsonValidator.isInsideObject(token)) {
                        break;
                    }
                    // Skips any token other than a field name; values are consumed inside the
                    // switch, so normally each pass starts on a FIELD_NAME.
                    if (token != JsonToken.FIELD_NAME) {
                        continue;
                    }
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "message":
                                // A JSON null leaves the field null, which the constructor turns
                                // into Optional.absent() for titleIdentifier.
                                builder.message = valueToken == JsonToken.VALUE_NULL ?
                                    null : merrorMessageParser.parse(parser);
                                break;
                            case "titleIdentifier":
                                builder.titleIdentifier = valueToken == JsonToken.VALUE_NULL ?
                                    null : mbasicStringParser.parse(parser);
                                break;
                            default:
                                // For an unknown field, skipChildren jumps past a nested object or
                                // array so the next nextToken lands on the following field name;
                                // for a scalar it does nothing, since the value is one token.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // Steps past the rest of a value whose parse failed, so the loop resumes
                        // at the next field instead of inside the broken value; the builder field
                        // keeps whatever it held before.
                        parser.skipChildren();
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing InvalidTitleIdentifier so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                return builder.build();
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public InvalidTitleIdentifier parse(final JsonNode json)
            throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object span = proxy.beginTrace("InvalidTitleIdentifier:ParseTree");
            try {
                // Rejects non-object input before any field is read.
                JsonParsingUtils.throwIfNotObject(json, "InvalidTitleIdentifier");

                final InvalidTitleIdentifier.Builder builder = new InvalidTitleIdentifier.Builder();

                // Tree access needs no skipping: each value is fetched by name with json.get, and
                // unknown keys fall to the default branch and are ignored.
                Iterator<String> fieldNames = json.fieldNames();
                while (fieldNames.hasNext()) {
                    final String fieldName = fieldNames.next();
                    final JsonNode fieldValue = json.get(fieldName);
                    try {
                        switch (fieldName) {
                            case "message":
                                builder.message = fieldValue.isNull() ?
                                    null : merrorMessageParser.parse(fieldValue);
                                break;
                            case "titleIdentifier":
                                builder.titleIdentifier = fieldValue.isNull() ?
                                    null : mbasicStringParser.parse(fieldValue);
                                break;
                            default:
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // The failing field is reported through the proxy and left unset, and the
                        // loop goes on with the remaining names.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing InvalidTitleIdentifier so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                return builder.build();
            } finally {
                proxy.endTrace(span);
            }
        }
    }

    /**
     * Mutable holder filled by the parsers; message is inherited from the NonRetryableException
     * builder, and fields may be null here.
     */
    public static class Builder extends NonRetryableException.Builder {
        public InvalidTitleIdentifier build() {
            return new InvalidTitleIdentifier(this);
        }

        public String titleIdentifier;
    }

    public final Optional<String> titleIdentifier;

    private InvalidTitleIdentifier(final Builder builder) {
        super(builder);
        // fromNullable maps a missing or JSON-null identifier to Optional.absent() instead of
        // null.
        this.titleIdentifier = Optional.fromNullable(builder.titleIdentifier);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InvalidTitleIdentifier)) {
            return false;
        }
        final InvalidTitleIdentifier other = (InvalidTitleIdentifier) o;
        // Requires both the inherited state, compared by super.equals, and titleIdentifier to
        // match.
        return super.equals(o) && Objects.equal(titleIdentifier, other.titleIdentifier);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with titleIdentifier, so objects equal under equals hash
        // alike.
        return Arrays.hashCode(new Object[] { super.hashCode(), titleIdentifier });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        // The value appears in Optional form, such as Optional.of(x) or Optional.absent().
        stringHelper.add("titleIdentifier", titleIdentifier);
        return stringHelper.toString();
    }
}
