/*
 * Turns a JSON object into a UrlVendingNotFoundException, either by streaming tokens from a
 * Jackson JsonParser or by walking an already-built JsonNode tree. Both paths fill a fresh Builder
 * with the "message" string and the "debInfo" map from string keys to lists of DebStep, then hand
 * it to the private constructor. A field that breaks its contract is reported through
 * ServiceTypesProxy and left unset, so the rest of the object is still read. Each public parse
 * call is bracketed by a trace scope, and equality and hashing defer entirely to the base
 * exception.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class UrlVendingNotFoundException extends UrlVendingBaseException {
    /**
     * Private, so within this document instances are created only by the two parseInternal methods
     * of Parser; all state is carried over by the base constructor.
     */
    private UrlVendingNotFoundException(Builder builder) {
        super(builder);
    }

    /**
     * Adds nothing to the base builder: the parser writes message and debInfo into the fields it
     * inherits. The distinct type means the private constructor accepts only builders made for
     * this exception.
     */
    public static class Builder extends UrlVendingBaseException.Builder {
    }

    /**
     * After the identity and type checks, equality is decided by the base class alone, since this
     * subclass adds no fields; an object of another base subclass is never equal from this side
     * because of the instanceof test.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UrlVendingNotFoundException)) {
            return false;
        }
        UrlVendingNotFoundException other = (UrlVendingNotFoundException) obj;
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Wraps the base hash in a one-element array, so objects equal by base state still hash
        // alike.
        return Arrays.hashCode(new Object[] {
                super.hashCode()
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<UrlVendingNotFoundException> {
        private final SimpleParsers.StringParser mStringParser;
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;

        /**
         * Sub-parsers are built once here and reused for every parse; the DebStep parser shares
         * the caller's ObjectMapper.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // debInfo is a JSON object whose keys are read as strings and whose values are arrays,
            // each element parsed by DebStep.Parser into an ImmutableList.
            mDebInfoMapParser = MapParser.newParser(mStringParser, ListParser.newParser(new DebStep.Parser(mapper)));
        }

        @Override
        public UrlVendingNotFoundException parse(final JsonParser parser) throws IOException,
                JsonParseException, JsonContractException {
            // The finally block makes endTrace run for this scope even when parsing throws an
            // IOException or JsonContractException.
            final Object traceScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "UrlVendingNotFoundException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceScope);
            }
        }

        @Override
        public UrlVendingNotFoundException parse(final JsonNode tree) throws IOException,
                JsonContractException {
            // Same trace bracketing as the streaming overload, under a separate trace name so tree
            // parses can be told apart.
            final Object traceScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "UrlVendingNotFoundException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceScope);
            }
        }

        private UrlVendingNotFoundException parseInternal(
                final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's opening brace; any other current
            // token fails here before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass reads one token; only FIELD_NAME tokens start work, and the loop ends when
            // isInsideObject returns false for the token just read.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Step onto the value so each branch's parser starts at the value's first
                    // token and consumes it; a later duplicate key overwrites the earlier value.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    // Wrapping this in a try-catch block so that one field failing to parse does not fail the whole response.
                    try {
                        switch (fieldName) {
                            case "message":
                                builder.message =
                                        (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "debInfo":
                                builder.debInfo =
                                        (token == JsonToken.VALUE_NULL) ? null : mDebInfoMapParser.parse(parser);
                                break;
                            default:
                                // skipChildren jumps past a nested object or array and does
                                // nothing for a scalar, so an unknown field leaves the next
                                // nextToken on the following field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                                + "UrlVendingNotFoundException so we may drop this from the response (if field was required). Will try to "
                                + "continue parsing.");
                    }
                }
            }
            return new UrlVendingNotFoundException(builder);
        }

        private UrlVendingNotFoundException parseInternal(
                final JsonNode root) throws IOException, JsonContractException {
            // Non-object roots are rejected up front; fieldNames on them would yield nothing and
            // silently produce an empty result.
            JsonParsingUtils.throwIfNotObject(root, "UrlVendingNotFoundException");
            final Builder builder = new Builder();
            final Iterator<String> iter = root.fieldNames();
            while (iter.hasNext()) {
                final String fieldName = iter.next();
                final JsonNode child = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message =
                                    child.isNull() ? null : mStringParser.parse(child);
                            break;
                        case "debInfo":
                            builder.debInfo =
                                    child.isNull() ? null : mDebInfoMapParser.parse(child);
                            break;
                        // Unknown keys are simply ignored; unlike the streaming path nothing has
                        // to be skipped because the tree is already fully read.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                            + "UrlVendingNotFoundException so we may drop this from the response (if field was required). Will try to "
                            + "continue parsing.");
                }
            }
            return new UrlVendingNotFoundException(builder);
        }
    }
}
