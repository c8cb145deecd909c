/*
 * Models one message context: a primitive integer rank plus an optional source id, source name,
 * action and list of AccessMetadata entries. Its Parser reads either a Jackson token stream or a
 * JsonNode tree into a mutable Builder. It hands the list to AccessMetadata.Parser and the action
 * to an EnumParser over Action, and the private constructor then wraps every non-primitive field
 * in an Optional. Field-level contract failures are logged through ServiceTypesProxy and parsing
 * continues, so the result can be partial. A rank that is missing or null falls back to the
 * builder default of 0.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.metadata;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;
import static com.google.common.base.Optional.fromNullable;

public class MessageContext {

    /**
     * As a primitive, rank has no absent state: a document without a usable rank yields 0, which
     * cannot be told apart from an explicit 0.
     */
    public final int rank;
    public final Optional<String> sourceId;
    public final Optional<ImmutableList<AccessMetadata>> accessMetadataList;
    public final Optional<Action> action;
    public final Optional<String> sourceName;

    /**
     * Copies rank as is and turns each null builder reference into Optional.absent().
     */
    private MessageContext(final Builder builder) {
        rank = builder.rank;
        sourceId = fromNullable(builder.sourceId);
        accessMetadataList = fromNullable(builder.accessMetadataList);
        action = fromNullable(builder.action);
        sourceName = fromNullable(builder.sourceName);
    }

    @Override
    public boolean equals(final Object obj) {
        if(obj == this) {
            return true;
        }

        if(obj instanceof MessageContext) {
            final MessageContext other = (MessageContext) obj;
            // Objects.equal autoboxes the two ranks and compares the boxed Integers by value, so
            // this matches an int == check.
            return
                    Objects.equal(rank, other.rank) &&
                    Objects.equal(sourceId, other.sourceId) &&
                    Objects.equal(accessMetadataList, other.accessMetadataList) &&
                    Objects.equal(action, other.action) &&
                    Objects.equal(sourceName, other.sourceName);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Boxes rank into the array and hashes the same five fields that equals compares.
        return Arrays.hashCode(new Object[] {
            rank,
            sourceId,
            accessMetadataList,
            action,
            sourceName
        });
    }

    @Override
    public String toString() {
        final ToStringHelper toString = MoreObjects.toStringHelper(this);
        toString.add("rank", rank);
        toString.add("sourceId", sourceId);
        toString.add("accessMetadataList", accessMetadataList);
        toString.add("action", action);
        toString.add("sourceName", sourceName);
        return toString.toString();
    }

    /**
     * Builds its sub-parsers once per Parser instance; the nested AccessMetadata.Parser shares
     * this ObjectMapper, and one StringParser serves both sourceId and sourceName.
     */
    public static class Parser extends JacksonJsonParserBase<MessageContext> {

        private final ListParser<AccessMetadata> mAccessMetadataListParser;
        private final StringParser mStringParser;
        private final EnumParser<Action> mActionParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mAccessMetadataListParser = ListParser.newParser((new AccessMetadata.Parser(objectMapper)));
            mStringParser = StringParser.INSTANCE;
            mActionParser = new EnumParser<>(Action.class);
        }

        @SuppressWarnings("JavaLangClash")
        @Nonnull
        @Override
        public MessageContext parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The stream path and the tree path use different trace labels, so traces show which
            // one ran; finally closes the scope even on failure.
            final Object scope = proxy.beginTrace("MessageContext:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(scope);
            }
        }

        @SuppressWarnings("JavaLangClash")
        @Nonnull
        @Override
        public MessageContext parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object scope = proxy.beginTrace("MessageContext:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(scope);
            }
        }

        @Nonnull
        private MessageContext parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Fails fast on a non-object root; keys other than the five below fall through the
            // switch and are ignored.
            JsonParsingUtils.throwIfNotObject(root, "MessageContext");
            final Builder builder = new Builder();
            Iterator<String> fields = root.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode node = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "rank":
                            // A null rank throws inside the try, so the catch below logs it like
                            // any other bad field and rank keeps its builder default. Example:
                            // {"rank": null, "sourceId": "s1"} gives rank 0 and sourceId
                            // Optional.of("s1").
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field rank can't be null");
                            } else {
                                builder.rank = SimpleParsers.parsePrimitiveInt(node);
                            }
                            break;
                        case "sourceId":
                            builder.sourceId = (node.isNull()) ?
                                    null : mStringParser.parse(node);
                            break;
                        case "accessMetadataList":
                            // Each list element goes through AccessMetadata.Parser, which applies
                            // its own field-by-field error handling to that entry.
                            builder.accessMetadataList = (node.isNull()) ?
                                    null : mAccessMetadataListParser.parse(node);
                            break;
                        case "action":
                            // A JSON null leaves action absent instead of passing null to the
                            // EnumParser.
                            builder.action = (node.isNull()) ?
                                    null : mActionParser.parse(node);
                            break;
                        case "sourceName":
                            builder.sourceName = (node.isNull()) ?
                                    null : mStringParser.parse(node);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only contract errors are absorbed; IOException still escapes to the caller
                    // after the trace scope closes.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing MessageContext so we " +
                            "may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new MessageContext(builder);
        }

        @Nonnull
        private MessageContext parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already be on this object's START_OBJECT token when
            // parse is called.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);

            // Advances one token per pass until the object closes, and skips any token that is not
            // a key, so the switch only ever sees field names.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (!(FIELD_NAME == parser.getCurrentToken())) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();

                // Steps from the key onto its value, so currentToken is the first token of that
                // value.
                parser.nextToken();

                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "rank":
                            // Applies the same null check as the tree path, but on the value
                            // token; the throw is caught below, so rank stays 0 unless an earlier
                            // duplicate key already set it.
                            if (currentToken == VALUE_NULL) {
                                throw new JsonContractException("primitive field rank can't be null");
                            } else {
                                builder.rank = SimpleParsers.parsePrimitiveInt(parser);
                            }
                            break;
                        case "sourceId":
                            builder.sourceId = (currentToken == VALUE_NULL) ?
                                    null : mStringParser.parse(parser);
                            break;
                        case "accessMetadataList":
                            builder.accessMetadataList = (currentToken == VALUE_NULL) ?
                                    null : mAccessMetadataListParser.parse(parser);
                            break;
                        case "action":
                            builder.action = (currentToken == VALUE_NULL) ?
                                    null : mActionParser.parse(parser);
                            break;
                        case "sourceName":
                            builder.sourceName = (currentToken == VALUE_NULL) ?
                                    null : mStringParser.parse(parser);
                            break;
                        default:
                            // Unknown keys are skipped whole: skipChildren moves past a nested
                            // object or array, so the loop resumes at the next key; for a scalar
                            // it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing MessageContext so we " +
                            "may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Example: {"rank": 3, "action": null, "other": {"x": 1}} gives rank 3, action absent,
            // "other" skipped, and sourceId, sourceName and accessMetadataList absent.
            return new MessageContext(builder);
        }
    }

    /**
     * Mutable scratch state; each parseInternal call creates a fresh one, and any reference field
     * still null at the end becomes absent.
     */
    public static class Builder {
        /**
         * Starts at 0, which is the rank a MessageContext gets when no non-null rank is read.
         */
        public int rank;
        public String sourceId;
        public ImmutableList<AccessMetadata> accessMetadataList;
        public Action action;
        public String sourceName;
    }
}
