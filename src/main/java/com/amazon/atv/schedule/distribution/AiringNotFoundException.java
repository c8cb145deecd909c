/*
 * Models a not-found error for an airing as a non-retryable exception whose only parsed content is
 * an optional message, and builds it from JSON. Parsing works from either a streaming JsonParser
 * or an already built JsonNode tree. Each public parse wraps its private parseInternal twin in a
 * trace begun and ended on the shared ServiceTypesProxy singleton. Both paths fill a Builder field
 * by field, log and skip a field whose value breaks the contract instead of failing the whole
 * object, and finish with Builder.build().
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * POJO that represents com.amazon.atv.schedule.distribution#AiringNotFoundException.
 */
public class AiringNotFoundException extends NonRetryableCSSException {
    /**
     * All state comes through the inherited builder, including the message field the parser sets;
     * this class adds none of its own.
     */
    public AiringNotFoundException(Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        // The instanceof test rejects null and any object that is not an AiringNotFoundException,
        // leaving the real comparison to the superclass.
        if (!(other instanceof AiringNotFoundException))
            return false;
        final AiringNotFoundException that = (AiringNotFoundException) other;
        return super.equals(that);
    }
    @Override
    public int hashCode() {
        // Hashes a one-element array holding the superclass hash, matching equals, which also
        // compares only superclass state.
        return Arrays.hashCode(
            new Object[] {
                super.hashCode()
            }
        );
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so only the class name is printed and the message
        // does not appear.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Adds only a typed build() so callers get an AiringNotFoundException rather than the parent
     * type.
     */
    public static class Builder extends NonRetryableCSSException.Builder {
        public AiringNotFoundException build() {
            return new AiringNotFoundException(this);
        }
    }

    /**
     * Parser for {@link AiringNotFoundException}s.
     */
    public static class Parser extends JacksonJsonParserBase<AiringNotFoundException> {
        private final SimpleParsers.StringParser mErrorMessageParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mErrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public AiringNotFoundException parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace whether parseInternal returns or throws, so a begun
            // trace is always closed.
            final Object trace = proxy.beginTrace("AiringNotFoundException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private AiringNotFoundException parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final AiringNotFoundException.Builder builder = new AiringNotFoundException.Builder();
            // Precondition: the caller must already have positioned the parser on this object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldname = parser.getCurrentName();
                    // Moves from the field name onto its value so the token test and value parser
                    // below see the value.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    try {
                        switch (fieldname) {
                            // A JSON null leaves message null without calling the string parser,
                            // e.g. {"message":null} builds an exception with no message.
                            case "message": builder.message = token == JsonToken.VALUE_NULL ? null : mErrorMessageParser.parse(parser); break;
                            // Unknown fields are skipped with skipChildren, which passes over a
                            // whole nested object or array so the loop resumes at the next field
                            // name.
                            default: parser.skipChildren();
                        }
                    } catch (JsonContractException cex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(cex, String.format(
                            "%s failed to parse when parsing AiringNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.", fieldname));
                    }
                }
            }
            return builder.build();
        }

        @Override
        public AiringNotFoundException parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree parsing uses its own trace name so the two entry paths can be told apart.
            final Object trace = proxy.beginTrace("AiringNotFoundException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private AiringNotFoundException parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "AiringNotFoundException");
            final AiringNotFoundException.Builder builder = new AiringNotFoundException.Builder();
            final Iterator<String> itr = node.fieldNames();
            while (itr.hasNext()) {
                final String fieldname = itr.next();
                final JsonNode member = node.get(fieldname);
                try {
                    switch (fieldname) {
                        case "message": builder.message = member.isNull() ? null : mErrorMessageParser.parse(member); break;
                        // Unknown members need no skipping here because the tree is already fully
                        // built.
                        default:
                    }
                } catch (JsonContractException cex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(cex, String.format(
                        "%s failed to parse when parsing AiringNotFoundException so we may drop this from the response (if field was required). Will try to continue parsing.", fieldname));
                }
            }
            return builder.build();
        }
    }
}
