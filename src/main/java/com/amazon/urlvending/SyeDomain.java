package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Value type for one parsed domain entry. Every field is final and set once from a Builder, and
 * each one is absent when its key was missing or given as JSON null.
 */
public class SyeDomain {
    public final Optional<String> token;
    public final Optional<ImmutableList<SyeFrontendUrl>> frontendUrls;
    public final Optional<String> name;
    public final Optional<String> channelId;

    private SyeDomain(final Builder builder) {
        this.token = Optional.fromNullable(builder.token);
        this.frontendUrls = Optional.fromNullable(builder.frontendUrls);
        this.name = Optional.fromNullable(builder.name);
        this.channelId = Optional.fromNullable(builder.channelId);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SyeDomain)) {
            return false;
        }
        SyeDomain other = (com.amazon.urlvending.SyeDomain)obj;
        return Objects.equal(this.token, other.token)
            && Objects.equal(this.frontendUrls, other.frontendUrls)
            && Objects.equal(this.name, other.name)
            && Objects.equal(this.channelId, other.channelId);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes. Any
        // field added must go into both.
        return Arrays.hashCode(new Object[]{
            this.token,
            this.frontendUrls,
            this.name,
            this.channelId
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("token", token)
            .add("frontendUrls", frontendUrls)
            .add("name", name)
            .add("channelId", channelId)
            .toString();
    }

    /**
     * Parser implementation for {@link com.amazon.urlvending.SyeDomain}
     */
    public static class Parser extends JacksonJsonParserBase<SyeDomain> {
        /** Jackson parsers for child types */
        private final ListParser<SyeFrontendUrl> mSyeFrontendUrlListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mSyeFrontendUrlListParser = ListParser.newParser(new SyeFrontendUrl.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * @return A {@link com.amazon.urlvending.SyeDomain} object, populated with the information parsed from the provided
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
        private SyeDomain parseInternal(final JsonParser jsonParser)
                throws IOException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the stream on this object's START_OBJECT. That is checked
            // before any token is consumed, so a misplaced stream fails here rather than midway
            // through.
            JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
  
            while (true) {
                /* Advance to the next token */
                com.fasterxml.jackson.core.JsonToken currentToken = jsonParser.nextToken();

                /* Exit once we are no longer inside the current object */
                if (!JsonValidator.isInsideObject(currentToken)) {
                    // Once the token leaves the object (its END_OBJECT), the stream stays on that
                    // last token, as the NOTE above requires, and the object holds whatever fields
                    // parsed so far.
                    return new SyeDomain(builder);
                }
                // Only a field name starts work. Each sub-parse leaves the stream on its value's
                // last token, so the next token is normally another name or the end.
                if (currentToken != com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    continue;
                }
  
                /* Extract the field name, and prep for sub-parsing */
                final String currentName = jsonParser.getCurrentName();
                // Step from the field name onto its value, so the sub-parser starts on the value's
                // first token. The token is re-read here for the null checks below.
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();
  
                /* Parse the props of the object */
                    try {
                        switch(currentName) {
                    case "token":
                        // An explicit JSON null is caught before the string parser runs, so it
                        // leaves the field unset instead of failing. If a key repeats, the last
                        // value wins.
                        builder.token = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        continue;
                    case "frontendUrls":
                        ImmutableList<SyeFrontendUrl> frontendUrls;
                        // JSON null gives an absent frontendUrls, which stays distinct from
                        // whatever the list parser returns for an empty array.
                        if (currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
                            frontendUrls = null;
                        } else {
                            frontendUrls = mSyeFrontendUrlListParser.parse(jsonParser);
                        }
                        builder.frontendUrls = frontendUrls;
                        continue;
                    case "name":
                        builder.name = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        continue;
                    case "channelId":
                        builder.channelId = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(jsonParser);
                        continue;
                    default:
                        // unknown field: skip its value and any children
                        jsonParser.skipChildren();
                }
                    } catch (JsonContractException e) {
                        // A field that breaks its contract is reported and kept at its earlier
                        // value, and the loop carries on with the next token. An IOException is
                        // not caught here and ends the whole parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing SyeDomain so " +
                            "we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
            }
            }

        /**
         * @return A {@link com.amazon.urlvending.SyeDomain} object, populated with the information parsed from
         *         the provided {@link com.fasterxml.jackson.core.JsonParser}'s JSON stream.
         */
        @Override
        public SyeDomain parse(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally, so each beginTrace has its endTrace even when
            // parsing throws.
            final Object mainTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SyeDomain:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(mainTraceToken);
            }
        }

        /**
         * @return A {@link com.amazon.urlvending.SyeDomain} object, populated with the information parsed from
         *         the provided {@link com.fasterxml.jackson.databind.JsonNode} JSON tree.
         */
        @Override
        public SyeDomain parse(final JsonNode tree)
                throws IOException, JsonContractException {
            final Object mainTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SyeDomain:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(mainTraceToken);
            }
        }

        /**
         * @return A {@link com.amazon.urlvending.SyeDomain} object, populated with the information parsed from
         *         the provided {@link com.fasterxml.jackson.databind.JsonNode} JSON tree.
         */
        private SyeDomain parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {
            // The tree path rejects a non-object node up front, before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "SyeDomain");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentName = fieldNames.next();
                // The name comes from this node's own fieldNames, so a value node is there. A JSON
                // null shows up as a node whose isNull is true.
                final JsonNode currentNode = tree.get(currentName);
                    try {
                        // There is no default branch. Unknown keys are simply passed over, since
                        // the tree is already fully read and nothing needs skipping.
                        switch(currentName) {
                    case "token":
                        builder.token = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                        break;
                    case "frontendUrls":
                        final ImmutableList<SyeFrontendUrl> frontendUrls;
                        if (currentNode.isNull()) {
                            frontendUrls = null;
                        } else {
                            frontendUrls = mSyeFrontendUrlListParser.parse(currentNode);
                        }
                        builder.frontendUrls = frontendUrls;
                        break;
                    case "name":
                        builder.name = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                        break;
                    case "channelId":
                        builder.channelId = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                        break;
                }
                    } catch (JsonContractException e) {
                        // Same recovery as the stream path: report the failure and keep parsing
                        // the other fields.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing SyeDomain so " +
                            "we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
            }

            return new SyeDomain(builder);
        }
    }

    /**
     * Mutable holder the Parser fills field by field. Null means unset. The private constructor
     * lets only code in this class, the nested Parser included, turn it into an instance.
     */
    public static class Builder {
        public String token;

        public ImmutableList<SyeFrontendUrl> frontendUrls;

        public String name;

        public String channelId;
    }
}
