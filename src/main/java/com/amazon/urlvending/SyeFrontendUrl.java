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
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Value type pairing a url set id with a frontend URL. Both fields are final and absent when their
 * keys were missing or null.
 */
public class SyeFrontendUrl {
    public final Optional<String> urlSetId;
    public final Optional<String> frontendUrl;

    private SyeFrontendUrl(final Builder builder) {
        this.urlSetId = Optional.fromNullable(builder.urlSetId);
        this.frontendUrl = Optional.fromNullable(builder.frontendUrl);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SyeFrontendUrl)) {
            return false;
        }
        SyeFrontendUrl other = (com.amazon.urlvending.SyeFrontendUrl)obj;
        return Objects.equal(this.urlSetId, other.urlSetId)
            && Objects.equal(this.frontendUrl, other.frontendUrl);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{
            this.urlSetId,
            this.frontendUrl
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("urlSetId", urlSetId)
            .add("frontendUrl", frontendUrl)
            .toString();
    }

    /**
     * Parser implementation for {@link com.amazon.urlvending.SyeFrontendUrl}
     */
    public static class Parser extends JacksonJsonParserBase<SyeFrontendUrl> {
        /** Jackson parsers for child types */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * @return A {@link com.amazon.urlvending.SyeFrontendUrl} object, populated with the information parsed from the provided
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
        private SyeFrontendUrl parseInternal(final JsonParser jsonParser)
                throws IOException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the stream on this object's START_OBJECT. The check runs
            // before any token is consumed.
            JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
  
            while (true) {
                /* Advance to the next token */
                com.fasterxml.jackson.core.JsonToken currentToken = jsonParser.nextToken();

                /* Exit once we are no longer inside the current object */
                if (!JsonValidator.isInsideObject(currentToken)) {
                    // The stream stays on the object's closing token, as the NOTE above requires.
                    // Fields never seen stay absent.
                    return new SyeFrontendUrl(builder);
                }
                // After a value is parsed, the stream sits on its last token. Only a following
                // FIELD_NAME starts new work.
                if (currentToken != com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    continue;
                }
  
                /* Extract the field name, and prep for sub-parsing */
                final String currentName = jsonParser.getCurrentName();
                // Step from the name onto its value, then re-read the token so the null checks see
                // the value's token.
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();
  
                /* Parse the props of the object */
                    try {
                        switch(currentName) {
                    case "urlSetId":
                        // A JSON null is checked before calling the string parser, so it leaves
                        // the field unset instead of raising a contract error. If a key repeats,
                        // the last value wins.
                        builder.urlSetId = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        continue;
                    case "frontendUrl":
                        builder.frontendUrl = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        continue;
                    default:
                        // unknown field: skip its value and any children
                        jsonParser.skipChildren();
                }
                    } catch (JsonContractException e) {
                        // A failed field is reported and left as before. The loop goes on, so one
                        // bad value does not lose the other field. An IOException still ends the
                        // parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing SyeFrontendUrl so " +
                            "we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
            }
            }

        /**
         * @return A {@link com.amazon.urlvending.SyeFrontendUrl} object, populated with the information parsed from
         *         the provided {@link com.fasterxml.jackson.core.JsonParser}'s JSON stream.
         */
        @Override
        public SyeFrontendUrl parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // endTrace sits in finally so the trace closes even when parsing throws.
            final Object mainTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SyeFrontendUrl:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(mainTraceToken);
            }
        }

        /**
         * @return A {@link com.amazon.urlvending.SyeFrontendUrl} object, populated with the information parsed from
         *         the provided {@link com.fasterxml.jackson.databind.JsonNode} JSON tree.
         */
        @Override
        public SyeFrontendUrl parse(final JsonNode tree)
                throws IOException, JsonContractException {
            final Object mainTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SyeFrontendUrl:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(mainTraceToken);
            }
        }

        /**
         * @return A {@link com.amazon.urlvending.SyeFrontendUrl} object, populated with the information parsed from
         *         the provided {@link com.fasterxml.jackson.databind.JsonNode} JSON tree.
         */
        private SyeFrontendUrl parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {
            // A non-object tree is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "SyeFrontendUrl");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentName = fieldNames.next();
                final JsonNode currentNode = tree.get(currentName);
                    try {
                        // There is no default branch. Unknown keys are ignored, as the tree needs
                        // no skipping.
                        switch(currentName) {
                    case "urlSetId":
                        builder.urlSetId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                        break;
                    case "frontendUrl":
                        builder.frontendUrl = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                        break;
                }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing SyeFrontendUrl so " +
                            "we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
            }

            return new SyeFrontendUrl(builder);
        }
    }

    /**
     * Mutable holder where null means unset. Only the nested Parser can pass it to the private
     * constructor.
     */
    public static class Builder {
        public String urlSetId;

        public String frontendUrl;
    }
}
