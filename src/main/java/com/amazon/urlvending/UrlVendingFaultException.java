/*
 * Defines a fault exception whose state lives entirely in UrlVendingBaseException, plus a
 * Jackson-based Parser that builds one from JSON. Both Parser entry points take either a JsonNode
 * tree or a streaming JsonParser. Each wraps a private parseInternal in a trace section, fills a
 * Builder from the "debInfo" and "message" fields, and hands the Builder to the constructor. A
 * field that breaks its contract is reported through ServiceTypesProxy and left unset while
 * parsing goes on, so a partly valid payload still yields an exception.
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

public class UrlVendingFaultException extends UrlVendingBaseException {

    /**
     * Adds no members; the parsers set debInfo and message on it as fields inherited from the base
     * builder, and the public constructor below accepts any subclass of it.
     */
    public static class Builder extends UrlVendingBaseException.Builder  {
    }

    public UrlVendingFaultException(final UrlVendingFaultException.Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof UrlVendingFaultException)) {
            return false;
        }

        UrlVendingFaultException that = (UrlVendingFaultException) other;
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over one element gives 31 + that element's hash, so a base hash of 7
        // becomes 38; int arithmetic wraps on overflow.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // The helper is given no fields, so the result is only the simple class name with empty
        // braces, "UrlVendingFaultException{}", without the message.
        return MoreObjects.toStringHelper(this).toString();
    }

    public static class Parser extends JacksonJsonParserBase<UrlVendingFaultException> {
        /**
         * Built once per Parser and reused by every parse: it reads a JSON object keyed by strings
         * whose values are arrays of DebStep, each element read by a DebStep.Parser sharing this
         * mapper.
         */
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mDebInfoMapParser = MapParser.newParser(mStringParser, ListParser.newParser(new DebStep.Parser(mapper)));
        }

        @Override
        public UrlVendingFaultException parse(final JsonNode tree) throws IOException, JsonContractException {
            // The trace section is closed in finally, so it ends even when parsing throws
            // IOException or JsonContractException.
            Object traceSection =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UrlVendingFaultException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceSection);
            }
        }

        private UrlVendingFaultException parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "UrlVendingFaultException");
            UrlVendingFaultException.Builder builder = new UrlVendingFaultException.Builder();
            final Iterator<String> iterator = tree.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldTree = tree.get(fieldName);
                try {
                    // Names other than "debInfo" and "message" have no case and are ignored; an
                    // explicit JSON null sets the field to null instead of calling the value
                    // parser.
                    switch (fieldName) {
                        case "debInfo":
                            builder.debInfo = fieldTree.isNull() ? null : mDebInfoMapParser.parse(fieldTree);
                            break;
                        case "message":
                            builder.message = fieldTree.isNull() ? null : mStringParser.parse(fieldTree);
                            break;
                    }
                } catch (final JsonContractException parseException) {
                    // Only JsonContractException is caught per field, so one bad field is logged
                    // and keeps whatever value the builder held while the loop moves on; an
                    // IOException still ends the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, fieldName + " failed to parse" +
                            " when parsing UrlVendingFaultException so we may drop this from the response (if field" +
                            " was required). Will try to continue parsing.");
                }
            }

            return new UrlVendingFaultException(builder);
        }

        @Override
        public UrlVendingFaultException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Object traceSection =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UrlVendingFaultException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceSection);
            }
        }

        private UrlVendingFaultException parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            UrlVendingFaultException.Builder builder = new UrlVendingFaultException.Builder();
            JsonToken currentToken;
            String currentName;
            // Precondition: the caller must leave the parser on the object's START_OBJECT token;
            // reading starts from the token after it.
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
                            // If "debInfo" or "message" appears twice in the stream, each
                            // occurrence is assigned, so the last one parsed wins.
                            builder.debInfo = jsonToken == JsonToken.VALUE_NULL ? null : mDebInfoMapParser.parse(parser);
                            break;
                        case "message":
                            builder.message = jsonToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Skips the whole nested object or array of an unknown field; without
                            // it, inner tokens would be read as fields of this object, so
                            // {"x":{"message":"a"}} would set message to "a". A scalar value is
                            // left in place and passed over by the next nextToken.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException parseException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, currentName + " failed to parse" +
                            " when parsing UrlVendingFaultException so we may drop this from the response (if field" +
                            " was required). Will try to continue parsing.");
                }
            }
            return new UrlVendingFaultException(builder);
        }

    }

}
