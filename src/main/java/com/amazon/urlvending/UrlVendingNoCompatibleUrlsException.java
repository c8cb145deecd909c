/*
 * Defines a subtype of UrlVendingFaultException that inherits all state through it down to
 * UrlVendingBaseException. Its Builder adds build(), which the nested Parser calls at the end of
 * both the tree and the streaming parse. Before that, the Parser copies "debInfo" and "message"
 * into the builder and logs any field that breaks its contract. equals and hashCode each delegate
 * through the fault class to the base class, adding no fields of their own.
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

public class UrlVendingNoCompatibleUrlsException extends UrlVendingFaultException {

    public static class Builder extends UrlVendingFaultException.Builder {
        /**
         * Since the constructor is private, code outside this class creates instances through this
         * method; both parse paths end here as well.
         */
        public UrlVendingNoCompatibleUrlsException build() {
            return new UrlVendingNoCompatibleUrlsException(this);
        }
    }

    private UrlVendingNoCompatibleUrlsException(final UrlVendingNoCompatibleUrlsException.Builder builder) {
        // Passes to UrlVendingFaultException's public constructor, which accepts this builder
        // because it subclasses the fault builder.
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        // A plain UrlVendingFaultException fails this check; a match then runs
        // UrlVendingFaultException.equals, which repeats the identity and type checks before the
        // base comparison.
        if (!(other instanceof UrlVendingNoCompatibleUrlsException)) {
            return false;
        }

        UrlVendingNoCompatibleUrlsException that = (UrlVendingNoCompatibleUrlsException) other;
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Two wrappings stack up: with a base hash of 7, UrlVendingFaultException.hashCode gives
        // 38 and this gives 31 + 38 = 69.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // Prints only "UrlVendingNoCompatibleUrlsException{}", since no fields are passed to the
        // helper.
        return MoreObjects.toStringHelper(this).toString();
    }

    public static class Parser extends JacksonJsonParserBase<UrlVendingNoCompatibleUrlsException> {
        /**
         * Combines the shared string parser for keys with a DebStep list parser for values; that
         * same string parser also reads message.
         */
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mDebInfoMapParser = MapParser.newParser(mStringParser, ListParser.newParser(new DebStep.Parser(mapper)));
        }

        @Override
        public UrlVendingNoCompatibleUrlsException parse(final JsonNode tree) throws IOException, JsonContractException {
            // Each tree parse is bracketed by a trace labelled for this type; the finally clause
            // keeps begin and end paired on failure.
            Object traceSection =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UrlVendingNoCompatibleUrlsException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceSection);
            }
        }

        private UrlVendingNoCompatibleUrlsException parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "UrlVendingNoCompatibleUrlsException");
            UrlVendingNoCompatibleUrlsException.Builder builder = new UrlVendingNoCompatibleUrlsException.Builder();
            final Iterator<String> iterator = tree.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldTree = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "debInfo":
                            // JSON null maps to a null field; anything else goes to the map
                            // parser, whose contract failure falls to the catch below.
                            builder.debInfo = fieldTree.isNull() ? null : mDebInfoMapParser.parse(fieldTree);
                            break;
                        case "message":
                            builder.message = fieldTree.isNull() ? null : mStringParser.parse(fieldTree);
                            break;
                    }
                } catch (final JsonContractException parseException) {
                    // Per-field recovery: if debInfo breaks its contract, message from the same
                    // object is still read and the instance is still built.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, fieldName + " failed to parse" +
                            " when parsing UrlVendingNoCompatibleUrlsException so we may drop this from the response (if field" +
                            " was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        public UrlVendingNoCompatibleUrlsException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Object traceSection =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UrlVendingNoCompatibleUrlsException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceSection);
            }
        }

        private UrlVendingNoCompatibleUrlsException parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            UrlVendingNoCompatibleUrlsException.Builder builder = new UrlVendingNoCompatibleUrlsException.Builder();
            JsonToken currentToken;
            String currentName;
            // Checks the parser is positioned on START_OBJECT before the first nextToken, so
            // callers must not advance past the opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                currentName = parser.getCurrentName();
                parser.nextToken();
                final JsonToken jsonToken = parser.getCurrentToken();
                try {
                    switch (currentName) {
                        case "debInfo":
                            // Each assignment overwrites any earlier value, so a repeated
                            // "debInfo" key keeps the last successfully parsed value.
                            builder.debInfo = jsonToken == JsonToken.VALUE_NULL ? null : mDebInfoMapParser.parse(parser);
                            break;
                        case "message":
                            builder.message = jsonToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Skipping an unknown field's nested object or array as a unit stops
                            // its inner field names, such as a nested "message", from being taken
                            // as this object's fields.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException parseException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, currentName + " failed to parse" +
                            " when parsing UrlVendingNoCompatibleUrlsException so we may drop this from the response (if field" +
                            " was required). Will try to continue parsing.");
                }
            }
            // build() runs even if no known field was present, so {} yields an instance with
            // debInfo and message unset.
            return builder.build();
        }

    }

}
