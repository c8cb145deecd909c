/*
 * Defines a DecorationException subtype, BadSchemeConfiguration, that adds no fields, and a Parser
 * that rebuilds it from JSON. Equality and hashing are built over the base class's state, and
 * toString lists no fields. The Parser takes either a streaming JsonParser placed on an object's
 * opening token or an already-built JsonNode. Both entry points open a trace, fill a Builder from
 * the "message" field only, and close the trace in a finally block. A contract failure on a field
 * is reported through the ServiceTypesProxy singleton and parsing goes on, so one bad value does
 * not fail the whole object.
 */
package com.amazon.atv.titledecoration;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Exception raised when the decoration scheme was not able to be parsed due to bad configuration information.
 */
public class BadSchemeConfiguration extends DecorationException {

    /**
     * Default constructor.
     * @param builder the builder holding the exception's values
     */
    public BadSchemeConfiguration(final Builder builder) {
        // This class adds no fields, so every value comes from the DecorationException.Builder
        // that is handed to the base constructor.
        super(builder);
    }

    //CHECKSTYLE:OFF

    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut that keeps equals reflexive without calling the base comparison.
        if (obj == this) {
            return true;
        }

        // Only another BadSchemeConfiguration or a subclass can be equal, and with no fields of
        // its own, equality is whatever the base class compares.
        if (obj instanceof BadSchemeConfiguration) {
            final BadSchemeConfiguration other = (BadSchemeConfiguration)obj;
            return
                super.equals(obj)
               ;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Wrapping the base hash in a one-element array gives 31 + super.hashCode(), so a base
        // hash of 5 becomes 36. Equal objects still hash alike because equals also defers to the
        // base.
        return Arrays.hashCode(new Object[] {
            super.hashCode()
           });
    }

    @Override
    public String toString() {
        // Gives only the simple class name with empty braces, BadSchemeConfiguration{}, so the
        // message does not appear in this form.
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    //CHECKSTYLE:ON

    public static class Builder extends DecorationException.Builder {
    }

    /**
     * Parser for the {@link BadSchemeConfiguration} class.
     */
    public static class Parser extends JacksonJsonParserBase<BadSchemeConfiguration> {
        /**
         * Shared instance that turns a JSON string value into the message.
         */
        private final SimpleParsers.StringParser mStringParser
            = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructs a new {@link BadSchemeConfiguration.Parser} with the given ObjectMapper.
         */
        //CHECKSTYLE:OFF
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }
        //CHECKSTYLE:ON

        @Override
        public BadSchemeConfiguration parse(final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {
            ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in the finally block, so it ends whether parsing returns or
            // throws.
            Object trace = st.beginTrace("BadSchemeConfiguration:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                st.endTrace(trace);
            }
        }

        // CHECKSTYLE:OFF
        private BadSchemeConfiguration parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException  {
            // CHECKSTYLE:ON
            final BadSchemeConfiguration.Builder builder = new BadSchemeConfiguration.Builder();
            // The caller must leave the parser on this object's START_OBJECT token; any other
            // token fails here before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            OUTER: while (true) {
                // Each pass pulls one token, and the loop ends once the validator reports the
                // token is no longer inside this object.
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break OUTER;
                }
                switch (token) {
                case FIELD_NAME:
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name to its value, so the handlers below and
                    // skipChildren act on the value token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "message":
                                // A JSON null sets message to null without calling the string
                                // parser. A repeated message field overwrites the earlier one, so
                                // the last one wins.
                                builder.message = currentToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mStringParser.parse(parser);
                                break;

                            // Skip unknown field.
                            default:
                                // For an object or array value this consumes the whole subtree, so
                                // its inner field names are not read as fields of this object. For
                                // a scalar it does nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // A contract failure on one field is reported and swallowed, leaving that
                        // Builder field as it was, and the loop carries on with the next token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName +
                            " failed to parse when parsing BadSchemeConfiguration so we may drop " +
                            "this from the response (if field was required). Will try to " +
                            "continue parsing.");
                    }
                    break;

                // Any other token is ignored.
                default:
                    break;
                }
            }

            // Built by calling the constructor directly, since this Builder has no build method.
            return new BadSchemeConfiguration(builder);
        }

        @Override
        public BadSchemeConfiguration parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing pattern as the streaming parse, under a separate trace name.
            Object trace = st.beginTrace("BadSchemeConfiguration:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                st.endTrace(trace);
            }
        }

        // CHECKSTYLE:OFF
        private BadSchemeConfiguration parseInternal(final JsonNode node)
            throws IOException, JsonContractException  {
            // CHECKSTYLE:ON
            JsonParsingUtils.throwIfNotObject(node, "BadSchemeConfiguration");
            // Runs only after the node is confirmed to be an object, so fieldNames below walks
            // that object's keys.
            final BadSchemeConfiguration.Builder builder = new BadSchemeConfiguration.Builder();

            for (final Iterator<String> iter = node.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                // The tree is already built, so unknown fields need no skipping here, unlike the
                // streaming path.
                final JsonNode val = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "message":
                            // Same rule as the streaming path: a JSON null gives a null message,
                            // and any other value goes through the string parser, whose contract
                            // errors are reported below.
                            builder.message = val.isNull() ? null : mStringParser.parse(val);
                            break;

                        // Skip unknown field.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName +
                            " failed to parse when parsing BadSchemeConfiguration so we may drop " +
                            "this from the response (if field was required). Will try to " +
                            "continue parsing.");
                }
            }

            return new BadSchemeConfiguration(builder);
        }

    }

}
