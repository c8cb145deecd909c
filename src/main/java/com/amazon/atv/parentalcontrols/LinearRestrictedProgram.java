/*
 * Holds a program-level restriction made of an optional start time in epoch milliseconds and an
 * optional list of identifiers, and parses it from JSON either token by token or from a JsonNode
 * tree. Both parse methods write into a public Builder and then pass it straight to the private
 * constructor. The constructor wraps each field in Optional, so an absent field and a JSON-null
 * field look the same afterwards. Neither field is required, so an empty object {} yields a
 * program with both fields absent. Each parse is bracketed by a ServiceTypesProxy trace that is
 * closed in finally.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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

/**
 *
 * Represents the restriction on the full program (and subset of identifiers)
 *
 *
*/
public class LinearRestrictedProgram {


    public static class Parser extends JacksonJsonParserBase<LinearRestrictedProgram> {

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Shared string parser used for each element of the identifier list.
         */
        private final SimpleParsers.StringParser midentifierParser =
            SimpleParsers.StringParser.INSTANCE;

        /**
         * Wraps the string parser to read a JSON array of strings into an ImmutableList; for
         * example, ["a","b"] becomes a two-element list in the same order.
         */
        private final ListParser<String> midentifierListParser =
            ListParser.newParser(midentifierParser);

        /**
         * Reads startTime as a long count of epoch milliseconds; for example, 1000 becomes 1000L.
         */
        private final SimpleParsers.LongParser mepochMilliParser =
            SimpleParsers.LongParser.INSTANCE;

        @Override
        public LinearRestrictedProgram parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("LinearRestrictedProgram:Parse");
            try {
                final LinearRestrictedProgram.Builder builder = new LinearRestrictedProgram.Builder();
                // Requires the caller to have positioned the parser on START_OBJECT.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                // For example, {"identifiers":["a"],"startTime":null,"x":[1,2]} leaves identifiers
                // as ["a"] and startTime null, and x is skipped. If a key appears twice, the later
                // value replaces the earlier one.
                while (true) {
                    final JsonToken token = parser.nextToken();
                    if (!JsonValidator.isInsideObject(token)) {
                        break;
                    }
                    if (token != JsonToken.FIELD_NAME) {
                        continue;
                    }
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value, so the null check and the field parsers see the value
                    // token rather than the name.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "identifiers":
                                // Null stays null and becomes Optional.absent(); otherwise the
                                // list parser consumes the whole array.
                                builder.identifiers = valueToken == JsonToken.VALUE_NULL ?
                                    null : midentifierListParser.parse(parser);
                                break;
                            case "startTime":
                                builder.startTime = valueToken == JsonToken.VALUE_NULL ?
                                    null : mepochMilliParser.parse(parser);
                                break;
                            default:
                                // Skips the nested content of an unknown field, so the next
                                // nextToken lands on the following field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // Steps past the rest of a value that failed to parse so the loop can
                        // resume at the next field; the builder field keeps its earlier value,
                        // usually null.
                        parser.skipChildren();
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing LinearRestrictedProgram so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // With no required fields, the builder goes straight to the constructor without
                // null checks.
                return new LinearRestrictedProgram(builder);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public LinearRestrictedProgram parse(final JsonNode json)
            throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object span = proxy.beginTrace("LinearRestrictedProgram:ParseTree");
            try {
                // Rejects non-object input before any field is read.
                JsonParsingUtils.throwIfNotObject(json, "LinearRestrictedProgram");

                final LinearRestrictedProgram.Builder builder = new LinearRestrictedProgram.Builder();

                Iterator<String> fieldNames = json.fieldNames();
                while (fieldNames.hasNext()) {
                    final String fieldName = fieldNames.next();
                    // Unknown keys fall to the default branch and are ignored; tree access needs
                    // no skipping.
                    final JsonNode fieldValue = json.get(fieldName);
                    try {
                        switch (fieldName) {
                            case "identifiers":
                                builder.identifiers = fieldValue.isNull() ?
                                    null : midentifierListParser.parse(fieldValue);
                                break;
                            case "startTime":
                                builder.startTime = fieldValue.isNull() ?
                                    null : mepochMilliParser.parse(fieldValue);
                                break;
                            default:
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // The failed field is logged and left unset, and the remaining names are
                        // still processed.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing LinearRestrictedProgram so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                return new LinearRestrictedProgram(builder);
            } finally {
                proxy.endTrace(span);
            }
        }
    }

    /**
     * Mutable holder with public, nullable fields that the parsers fill; startTime is a boxed Long
     * so that null can mean not given.
     */
    public static class Builder {
        public Long startTime;

        public ImmutableList<String> identifiers;
    }

    /**
     * The time (epoch time in milliseconds) from when the program is restricted.
     */
    public final Optional<Long> startTime;
    /**
     * The identifiers for which the restriction is applied.
     */
    public final Optional<ImmutableList<String>> identifiers;

    private LinearRestrictedProgram(final Builder builder) {
        // fromNullable maps null to Optional.absent(), so callers test isPresent rather than
        // comparing with null.
        this.startTime = Optional.fromNullable(builder.startTime);
        this.identifiers = Optional.fromNullable(builder.identifiers);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinearRestrictedProgram)) {
            return false;
        }
        final LinearRestrictedProgram other = (LinearRestrictedProgram) o;
        // Two programs are equal when both Optionals match, so two absent startTimes count as
        // equal.
        return Objects.equal(startTime, other.startTime) && Objects.equal(identifiers, other.identifiers);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the two methods consistent.
        return Arrays.hashCode(new Object[] { startTime, identifiers });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("startTime", startTime);
        stringHelper.add("identifiers", identifiers);
        return stringHelper.toString();
    }
}
