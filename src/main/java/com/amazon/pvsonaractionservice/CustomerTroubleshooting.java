/*
 * Models a troubleshooting entry made of an error code and a list of option strings, both
 * required, and builds it from JSON. The JSON can come as a JsonNode tree or as a streaming
 * JsonParser. Each parse path copies recognized fields into a mutable Builder and logs and skips
 * fields whose values fail to parse. It then checks both required fields through JsonParsingUtils
 * before calling build. The private constructor repeats the null checks with Guava Preconditions,
 * so a hand-filled Builder that leaves out either field makes build throw NullPointerException.
 * Public parse calls are wrapped in a trace on the shared ServiceTypesProxy instance.
 */
package com.amazon.pvsonaractionservice;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class CustomerTroubleshooting {
    /**
     * Never null once constructed, because the constructor rejects a null code.
     */
    public final String errorCode;
    /**
     * Never null once constructed. The element strings come from the list parser built over
     * StringParser.
     */
    public final ImmutableList<String> options;

    private CustomerTroubleshooting(final Builder builder) {
        // checkNotNull returns its argument, so the check and the assignment happen in one step,
        // and the message names the missing field.
        this.errorCode = Preconditions.checkNotNull(builder.errorCode, "Unexpected null field: errorCode");
        this.options = Preconditions.checkNotNull(builder.options, "Unexpected null field: options");
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) return true;
        if (!(that instanceof CustomerTroubleshooting)) return false;
        final CustomerTroubleshooting re = (CustomerTroubleshooting)that;
        // Both fields must match. ImmutableList equality is by elements in order, so ["a","b"]
        // does not equal ["b","a"].
        return Objects.equal(errorCode, re.errorCode)
                && Objects.equal(options, re.options)
                ;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields, in the same order, as equals, so equal instances hash alike.
        return Arrays.hashCode(new Object[]{
                errorCode, options});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("errorCode", errorCode);
        helper.add("options", options);
        return helper.toString();
    }

    public static class Builder {
        public String errorCode;

        public ImmutableList<String> options;

        /**
         * Entry point for callers that fill the fields themselves; it throws NullPointerException
         * if either field is still null.
         */
        public CustomerTroubleshooting build() {
            return new CustomerTroubleshooting(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<CustomerTroubleshooting> {
        /**
         * Wraps StringParser so that each element of the options array is parsed as a string.
         */
        private final ListParser<String> mcustomerTroubleshootingOptionsListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser (final ObjectMapper om) {
            super(om);
        }

        @Override
        public CustomerTroubleshooting parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy tp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally so it also ends when parsing throws.
            final Object trace = tp.beginTrace("CustomerTroubleshooting:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                tp.endTrace(trace);
            }
        }

        private CustomerTroubleshooting parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {
            // Input that is not a JSON object is rejected before the builder is touched.
            JsonParsingUtils.throwIfNotObject(tree, "CustomerTroubleshooting");
            final Builder builder = new Builder();
            final Iterator<String> childNames = tree.fieldNames();
            while (childNames.hasNext()) {
                final String fieldName = childNames.next();
                final JsonNode child = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "errorCode":
                            // An explicit null bypasses the string parser, and the resulting null
                            // then fails the required check below.
                            builder.errorCode = child.isNull() ? null : mStringParser.parse(child);
                            break;
                        case "options":
                            builder.options = child.isNull() ? null : mcustomerTroubleshootingOptionsListParser.parse(child);
                            break;

                        // The tree is already fully read, so an unknown field needs no skipping
                        // here.
                        default:
                            // skip unknown properties
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // The exception is logged and swallowed so one bad field does not stop the
                    // rest. A required field that failed stays null and is caught by the checks
                    // after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                        fieldName + " failed to parse when parsing CustomerTroubleshooting so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after the loop, because fields may arrive in any
            // order and absence is known only once all have been seen. For {"errorCode":"E1"}
            // alone, options is still null at this point.
            JsonParsingUtils.checkNotNull(builder.errorCode, this, "errorCode");
            JsonParsingUtils.checkNotNull(builder.options, this, "options");
            return builder.build();
        }

        @Override
        public CustomerTroubleshooting parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = tp.beginTrace("CustomerTroubleshooting:Parse");
            try {
                return parseInternal(jp);
            } finally {
                tp.endTrace(trace);
            }
        }

        private CustomerTroubleshooting parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The current token is checked without advancing, so jp must already sit on
            // START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT,
                jp.getCurrentToken(),
                jp);
            // The loop advances one token per pass and stops when isInsideObject reports the
            // object has closed. Non-field tokens are ignored.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken token = jp.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken(); // Move to the field's value token.
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "errorCode":
                                // VALUE_NULL is tested on the value token so the string parser
                                // never receives a null.
                                builder.errorCode = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "options":
                                builder.options = valueToken == JsonToken.VALUE_NULL ? null : mcustomerTroubleshootingOptionsListParser.parse(jp);
                                break;
                            default:
                                // skip unknown properties
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        // As on the tree path, the failure is logged and parsing continues, and
                        // the field stays null for the checks below.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            fieldName + " failed to parse when parsing CustomerTroubleshooting so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // These are the same required checks as the tree path, so both input forms fail alike
            // on a missing field.
            JsonParsingUtils.checkNotNull(builder.errorCode, this, "errorCode");
            JsonParsingUtils.checkNotNull(builder.options, this, "options");
            return builder.build();
        }
    }
}
