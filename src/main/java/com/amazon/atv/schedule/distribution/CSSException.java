/*
 * Holds an optional error message and reads it from a JSON object, either from a streaming
 * JsonParser or from a JsonNode tree. Both parse entry points open a trace on the shared
 * ServiceTypesProxy instance and close it in a finally block. Between those two calls, they fill a
 * mutable Builder one key at a time and pass it to the constructor, which turns a null message
 * into an absent Optional. A key whose value fails its contract check is reported and left unset,
 * and parsing carries on with the rest of the object.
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
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class CSSException {
    /**
     * Absent when the JSON has no message key, has message: null, or has a message value the
     * string parser rejects.
     */
    public final Optional<String> message;

    public CSSException(Builder builder) {
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CSSException)) {
            return false;
        }
        CSSException that = (CSSException)obj;
        return  Objects.equal(this.message, that.message);
    }

    @Override
    public int hashCode() {
        // Hashing a one-element array gives 31 + message.hashCode(), so a message Optional whose
        // hash is 7 yields 38.
        return Arrays.hashCode(new Object[] {
                message
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("message", this.message);
        return toStringHelper.toString();
    }


    /**
     * The parsers fill this mutable holder before construction. It has no build method, so callers
     * pass it straight to the CSSException constructor, and a field left null becomes absent.
     */
    public static class Builder {
        public String message;
    }

    public static class Parser extends JacksonJsonParserBase<CSSException> {

        private final SimpleParsers.StringParser mErrorMessageParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mErrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        private com.amazon.atv.schedule.distribution.CSSException parseInternal(JsonNode node)
                throws IOException, JsonContractException {
            // Rejects a non-object node with a JsonContractException labelled CSSException before
            // any key is read. That exception is thrown outside the per-field catch, so it reaches
            // the caller.
            JsonParsingUtils.throwIfNotObject(node, "CSSException");
            final Builder builder = new com.amazon.atv.schedule.distribution.CSSException.Builder();
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext(); ) {
                final String fieldName = iterator.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            // A JSON null maps to null without calling the string parser, so
                            // message: null gives an absent Optional rather than a reported
                            // failure.
                            builder.message = fieldValue.isNull() ? null
                                    : mErrorMessageParser.parse(fieldValue);
                            break;
                        // Unknown keys are ignored, and nothing needs skipping because each value
                        // is fetched from the tree by name.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only contract failures are caught here. The field keeps whatever the builder
                    // already held, which is null unless an earlier key set it, while an
                    // IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing CSSException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }
            return new com.amazon.atv.schedule.distribution.CSSException(builder);
        }

        @Override
        public com.amazon.atv.schedule.distribution.CSSException parse(JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The label suffix tells the two entry points apart: Parse for the streaming path and
            // ParseTree for the tree path.
            Object trace = proxy.beginTrace("CSSException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public com.amazon.atv.schedule.distribution.CSSException parse(JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("CSSException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private com.amazon.atv.schedule.distribution.CSSException parseInternal(JsonParser parser)
                throws IOException, JsonParseException,
                JsonContractException {
            final Builder builder = new com.amazon.atv.schedule.distribution.CSSException.Builder();

            // Precondition: the parser must already sit on the object's START_OBJECT token. A
            // caller that has advanced past that token fails this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            boolean atObject = true;

            while (atObject) {
                JsonToken event = parser.nextToken();

                // Check if we've reached the end of our object
                if (!JsonValidator.isInsideObject(event)) {
                    atObject = false;
                    break;
                }

                switch (event) {
                    case FIELD_NAME :
                        final String fieldName = parser.getCurrentName();
                        // Moves from the field name to its value token, so the null test and the
                        // string parser both look at the value itself.
                        parser.nextToken();
                        final JsonToken fieldValue = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                            case "message":
                                builder.message =
                                        fieldValue == JsonToken.VALUE_NULL ? null
                                                : mErrorMessageParser.parse(parser);
                                break;
                            default:
                            // skipChildren jumps over an unknown nested object or array so that
                            // the next nextToken lands on the following field name. Without it,
                            // tokens inside that value would be read as keys of this object. For a
                            // scalar value, the parser stays where it is.
                            parser.skipChildren();
                            break;
                            }
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing CSSException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }

                        break;
                    default :
                        break;
                }
            }
            return new com.amazon.atv.schedule.distribution.CSSException(builder);
        }
    }
}
