/*
 * Models the invalid-request error as an exception carrying only the base class's debInfo and
 * message, and parses it from JSON through a nested Parser. The Parser offers tree and streaming
 * entry points. Each opens a trace section and delegates to a private parseInternal that copies
 * "debInfo" (string-keyed lists of DebStep) and "message" into a Builder. It then closes the trace
 * in finally. Because the constructor is private, instances are created from inside this class,
 * which here means the Parser.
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

public class UrlVendingInvalidRequestException extends UrlVendingBaseException {

    /**
     * Empty subclass of the base builder; it gives the private constructor a type of its own while
     * debInfo and message stay inherited fields.
     */
    public static class Builder extends UrlVendingBaseException.Builder {
    }

    private UrlVendingInvalidRequestException(final UrlVendingInvalidRequestException.Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        // Rejects null and every other type, including the fault exceptions, before comparing
        // base-class state.
        if (!(other instanceof UrlVendingInvalidRequestException)) {
            return false;
        }

        UrlVendingInvalidRequestException that = (UrlVendingInvalidRequestException) other;
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Wraps the base hash in a one-element array: Arrays.hashCode yields 31 * 1 + h, so a base
        // hash of 100 gives 131.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // No values are added to the helper, so this prints "UrlVendingInvalidRequestException{}"
        // and leaves out message and debInfo.
        return MoreObjects.toStringHelper(this).toString();
    }

    public static class Parser extends JacksonJsonParserBase<UrlVendingInvalidRequestException> {
        /**
         * Reads debInfo as a map from strings to ImmutableList of DebStep; created in the
         * constructor and shared by both parse paths.
         */
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mDebInfoMapParser = MapParser.newParser(mStringParser, ListParser.newParser(new DebStep.Parser(mapper)));
        }

        @Override
        public UrlVendingInvalidRequestException parse(final JsonNode tree) throws IOException, JsonContractException {
            Object traceSection =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UrlVendingInvalidRequestException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceSection);
            }
        }

        private UrlVendingInvalidRequestException parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "UrlVendingInvalidRequestException");
            UrlVendingInvalidRequestException.Builder builder = new UrlVendingInvalidRequestException.Builder();
            final Iterator<String> iterator = tree.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldTree = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "debInfo":
                            // A JSON null clears the field without calling the map parser; an
                            // unknown field name matches no case and is dropped silently.
                            builder.debInfo = fieldTree.isNull() ? null : mDebInfoMapParser.parse(fieldTree);
                            break;
                        case "message":
                            builder.message = fieldTree.isNull() ? null : mStringParser.parse(fieldTree);
                            break;
                    }
                } catch (final JsonContractException parseException) {
                    // Logging the contract failure and continuing means the result may lack this
                    // field; the later fields are still read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, fieldName + " failed to parse" +
                            " when parsing UrlVendingInvalidRequestException so we may drop this from the response (if field" +
                            " was required). Will try to continue parsing.");
                }
            }

            // The result is returned even when every field failed or was absent, leaving debInfo
            // and message unset.
            return new UrlVendingInvalidRequestException(builder);
        }

        @Override
        public UrlVendingInvalidRequestException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Object traceSection =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UrlVendingInvalidRequestException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceSection);
            }
        }

        private UrlVendingInvalidRequestException parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            UrlVendingInvalidRequestException.Builder builder = new UrlVendingInvalidRequestException.Builder();
            JsonToken currentToken;
            String currentName;
            // The streaming path expects the parser already on START_OBJECT, unlike the tree path,
            // which receives the whole object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(currentToken = parser.nextToken())) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                currentName = parser.getCurrentName();
                // Advances from the FIELD_NAME to its value; jsonToken then holds that value
                // token, such as VALUE_NULL for "message": null.
                parser.nextToken();
                final JsonToken jsonToken = parser.getCurrentToken();
                try {
                    switch (currentName) {
                        case "debInfo":
                            builder.debInfo = jsonToken == JsonToken.VALUE_NULL ? null : mDebInfoMapParser.parse(parser);
                            break;
                        case "message":
                            builder.message = jsonToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Unknown field: skipChildren jumps over a nested object or array in
                            // one step, keeping the loop at this object's depth; for a scalar it
                            // does nothing and the loop's nextToken moves past it.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException parseException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, currentName + " failed to parse" +
                            " when parsing UrlVendingInvalidRequestException so we may drop this from the response (if field" +
                            " was required). Will try to continue parsing.");
                }
            }
            return new UrlVendingInvalidRequestException(builder);
        }

    }

}
