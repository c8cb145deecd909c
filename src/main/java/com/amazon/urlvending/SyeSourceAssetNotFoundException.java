package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Parsed error body. Its base class is not a Throwable, so instances are values and are not
 * thrown.
 */
public class SyeSourceAssetNotFoundException extends SyeException {

    private SyeSourceAssetNotFoundException(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Narrows to this exact family before the base comparison on message. From this side, a
        // sibling error type with the same message is therefore not equal.
        if (!(obj instanceof SyeSourceAssetNotFoundException)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // The base hash is wrapped in a one-element array. Equal objects share a message and so
        // still hash alike.
        return Arrays.hashCode(new Object[]{
            super.hashCode()
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .toString();
    }

    /**
     * Parser implementation for {@link com.amazon.urlvending.SyeSourceAssetNotFoundException}
     */
    public static class Parser extends JacksonJsonParserBase<SyeSourceAssetNotFoundException> {
        /** Jackson parsers for child types */
        private final SimpleParsers.StringParser mSyeErrorMessageParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mSyeErrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * @return A {@link com.amazon.urlvending.SyeSourceAssetNotFoundException} object, populated with the information parsed from the provided
         *         {@link com.fasterxml.jackson.core.JsonParser}'s JSON stream.
         *
         * NOTE: This follows a Jackson JSON Streaming API paradigm, and the token taken in / returned will be the final
         *       token for whatever section was processed. In plain English: At the start, the input token should
         *       correspond to the beginning of the desired JSON to process within the stream. At the end, the input
         *       token will correspond to the final token that composes the JSON section processed, and the stream will
         *       be pointing at the next token in line.
         * Example:
         *   Input stream: [ { "data": 1 }, { "data": 2 } ]
         *
         *   BEFORE
         *   stream.nextToken() -> START_OBJECT
         *        ^
         *   AFTER
         *   stream.nextToken() -> END_OBJECT
         *                            ^
         *   stream.nextToken() -> START_OBJECT
         */
        private SyeSourceAssetNotFoundException parseInternal(final JsonParser jsonParser)
                throws IOException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the stream on START_OBJECT. This is checked before any token
            // is consumed.
            JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
  
            while (true) {
                /* Advance to the next token */
                com.fasterxml.jackson.core.JsonToken currentToken = jsonParser.nextToken();

                /* Exit once we are no longer inside the current object */
                if (!JsonValidator.isInsideObject(currentToken)) {
                    // The stream stays on the closing token. A missing or null message leaves the
                    // message field absent.
                    return new SyeSourceAssetNotFoundException(builder);
                }
                if (currentToken != com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    continue;
                }
  
                /* Extract the field name, and prep for sub-parsing */
                final String currentName = jsonParser.getCurrentName();
                // Step onto the value and re-read its token for the null check.
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();
  
                /* Parse the props of the object */
                    try {
                        switch(currentName) {
                    case "message":
                        // An explicit JSON null skips the string parser, so it does not count as a
                        // contract failure. A repeated key keeps the last value.
                        builder.message = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mSyeErrorMessageParser.parse(jsonParser);
                        continue;
                    default:
                        // unknown field: skip its value and any children
                        jsonParser.skipChildren();
                }
                    } catch (JsonContractException e) {
                        // A bad message is reported and left unset. Parsing continues to the
                        // object's end rather than failing the enclosing response.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing SyeSourceAssetNotFoundException so " +
                            "we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
            }
            }

        /**
         * @return A {@link com.amazon.urlvending.SyeSourceAssetNotFoundException} object, populated with the information parsed from
         *         the provided {@link com.fasterxml.jackson.core.JsonParser}'s JSON stream.
         */
        @Override
        public SyeSourceAssetNotFoundException parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace ends in finally whether or not parsing throws.
            final Object mainTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SyeSourceAssetNotFoundException:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(mainTraceToken);
            }
        }

        /**
         * @return A {@link com.amazon.urlvending.SyeSourceAssetNotFoundException} object, populated with the information parsed from
         *         the provided {@link com.fasterxml.jackson.databind.JsonNode} JSON tree.
         */
        @Override
        public SyeSourceAssetNotFoundException parse(final JsonNode tree)
                throws IOException, JsonContractException {
            final Object mainTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SyeSourceAssetNotFoundException:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(mainTraceToken);
            }
        }

        /**
         * @return A {@link com.amazon.urlvending.SyeSourceAssetNotFoundException} object, populated with the information parsed from
         *         the provided {@link com.fasterxml.jackson.databind.JsonNode} JSON tree.
         */
        private SyeSourceAssetNotFoundException parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {
            // A non-object tree is rejected before fields are read.
            JsonParsingUtils.throwIfNotObject(tree, "SyeSourceAssetNotFoundException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentName = fieldNames.next();
                final JsonNode currentNode = tree.get(currentName);
                    try {
                        // Only message is recognised. Other keys in the tree are ignored.
                        switch(currentName) {
                    case "message":
                        builder.message = currentNode.isNull() ? null : mSyeErrorMessageParser.parse(currentNode);
                        break;
                }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing SyeSourceAssetNotFoundException so " +
                            "we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
            }

            return new SyeSourceAssetNotFoundException(builder);
        }
    }

    /**
     * Adds no fields. It exists because the base Builder is abstract and the parser needs a
     * concrete one to fill.
     */
    public static class Builder extends SyeException.Builder {
    }
}
