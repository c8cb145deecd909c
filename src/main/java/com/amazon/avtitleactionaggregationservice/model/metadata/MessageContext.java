/*
 * Holds one message context (source name and id, an integer rank, an optional Action and a list of
 * AccessMetadata records) and builds it from JSON. Parsing runs top-down: this Parser hands each
 * access-metadata element to AccessMetadata.Parser, which in turn hands each other source to
 * OtherSource.Parser, and all of them share one ObjectMapper. Values collect in a mutable Builder,
 * and the private constructor wraps the reference fields in Optionals. Rank is a primitive, so it
 * has no absent state; a missing or rejected rank reads as zero unless an earlier occurrence set
 * it.
 */
package com.amazon.avtitleactionaggregationservice.model.metadata;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

/** MessageContext for the message's context. */
public class MessageContext {

    /** The name of the source. */
    public final Optional<String> sourceName;
    /** The rank of the source. */
    public final int rank;
    /** The action. */
    public final Optional<Action> action;
    /** The list of access metadata. */
    public final Optional<ImmutableList<AccessMetadata>> accessMetadataList;
    /** The source ID. */
    public final Optional<String> sourceId;

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        // Compares all five fields; Objects.equal boxes both ranks and matches them when the two
        // ints are equal.
        if (other == this) {
            return true;
        }
        if (!(other instanceof MessageContext)) {
            return false;
        }

        MessageContext that = (MessageContext)other;
        return Objects.equal(this.sourceName, that.sourceName) &&
               Objects.equal(this.rank, that.rank) &&
               Objects.equal(this.action, that.action) &&
               Objects.equal(this.accessMetadataList, that.accessMetadataList) &&
               Objects.equal(this.sourceId, that.sourceId);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the same five fields that equals uses, so equal contexts get equal hashes.
        return Arrays.hashCode(new Object[] {
                sourceName,
                rank,
                action,
                accessMetadataList,
                sourceId,
        });
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sourceName", sourceName);
        helper.add("rank", rank);
        helper.add("action", action);
        helper.add("accessMetadataList", accessMetadataList);
        helper.add("sourceId", sourceId);
        return helper.toString();
    }

    /**
     * Reference fields that stayed null become Optional.absent(); rank is copied as is, so its
     * Builder default of 0 remains when the input never set it.
     */
    private MessageContext(final Builder builder) {
        this.sourceName = Optional.fromNullable(builder.sourceName);
        this.rank = builder.rank;
        this.action = Optional.fromNullable(builder.action);
        this.accessMetadataList = Optional.fromNullable(builder.accessMetadataList);
        this.sourceId = Optional.fromNullable(builder.sourceId);
    }

    /** A Builder used to construct {@link com.amazon.avtitleactionaggregationservice.model.metadata.MessageContext}. */
    public static class Builder {
        /** The name of the source. */
        public String sourceName;
        /** The rank of the source. */
        public int rank;
        /** The action. */
        public Action action;
        /** The list of access metadata. */
        public ImmutableList<AccessMetadata> accessMetadataList;
        /** The source ID. */
        public String sourceId;
    }

    /** Json parser for {@link com.amazon.avtitleactionaggregationservice.model.metadata.MessageContext}. */
    public static class Parser extends JacksonJsonParserBase<MessageContext> {

        /**
         * Built once around a single AccessMetadata.Parser on the same mapper; that parser handles
         * every element of every list read here.
         */
        private final ListParser<AccessMetadata> mAccessMetadataListParser;
        private final EnumParser<Action> mActionParser;
        private final SimpleParsers.StringParser mStringParser;

        /** Construct a MessageContext parser with {@code mapper}. */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mAccessMetadataListParser = ListParser.newParser(new AccessMetadata.Parser(mapper));
            mActionParser = new com.amazon.avod.util.json.EnumParser<>(com.amazon.avtitleactionaggregationservice.model.metadata.Action.class);
            mStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public MessageContext parse(JsonNode root) throws IOException, JsonContractException {
            // The trace handle goes back to endTrace in the finally block, so the trace is closed
            // on both success and exception.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object methodTrace = proxy.beginTrace("MessageContext:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(methodTrace);
            }
        }

        private MessageContext parseInternal(JsonNode root) throws IOException, JsonContractException {
            // A root that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "MessageContext");
            final Builder builder = new Builder();

            // Unknown names are ignored, and nulls in reference fields leave them absent.
            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = root.get(fieldName);
                // Each field has its own catch, so a bad value costs only that field and the rest
                // of the object is still read.
                try {
                    switch (fieldName) {
                        case "sourceName":
                            {builder.sourceName = node.isNull() ? null : mStringParser.parse(node);
                            break;}
                        case "rank":
                            {if (node.isNull()) {
                                throw new JsonContractException("primitive field rank can't be null");
                            }
                            // If parsePrimitiveInt throws a JsonContractException, the same
                            // per-field catch handles it and rank keeps its earlier value.
                            builder.rank = SimpleParsers.parsePrimitiveInt(node);
                            break;}
                        case "action":
                            {builder.action = node.isNull() ? null : mActionParser.parse(node);
                            break;}
                        case "accessMetadataList":
                            {builder.accessMetadataList = node.isNull() ? null : mAccessMetadataListParser.parse(node);
                            break;}
                        case "sourceId":
                            {builder.sourceId = node.isNull() ? null : mStringParser.parse(node);
                            break;}
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // Exception caught so we can try to parse as much of the response as possible.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing MessageContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Any field not seen in the input stays at its Builder default: null for references,
            // which becomes absent, and 0 for rank.
            return new MessageContext(builder);
        }

        @Override
        public MessageContext parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The streaming path uses its own trace label, so tree and stream parses can be told
            // apart.
            final Object methodTrace = proxy.beginTrace("MessageContext:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(methodTrace);
            }
        }

        private MessageContext parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must leave the stream on the object's opening token before calling.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);

            // Reads tokens at this level until isInsideObject rejects one; the parser is left on
            // that token.
            for(JsonToken token = parser.nextToken(); isInsideObject(token); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the name to its value so that currToken and the value parser both
                    // see the value's first token.
                    parser.nextToken();
                    final JsonToken currToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "sourceName":
                                {builder.sourceName = currToken == VALUE_NULL ? null : mStringParser.parse(parser);
                                break;}
                            case "rank":
                                {if (currToken == VALUE_NULL) {
                                    throw new JsonContractException("primitive field rank can't be null");
                                }
                                // If rank appears twice, the later valid value overwrites the
                                // earlier one.
                                builder.rank = SimpleParsers.parsePrimitiveInt(parser);
                                break;}
                            case "action":
                                {builder.action = currToken == VALUE_NULL ? null : mActionParser.parse(parser);
                                break;}
                            case "accessMetadataList":
                                {builder.accessMetadataList = currToken == VALUE_NULL ? null : mAccessMetadataListParser.parse(parser);
                                break;}
                            case "sourceId":
                                {builder.sourceId = currToken == VALUE_NULL ? null : mStringParser.parse(parser);
                                break;}
                            default:
                                // skipChildren passes over a nested object or array under an
                                // unknown name; a scalar needs no skipping, because the loop's
                                // next nextToken moves past it.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // Exception caught so we can try to parse as much of the response as possible.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing MessageContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                        // After a failed field, if the cursor still sits on the value's opening
                        // brace or bracket, this skips the whole value so its inner names are not
                        // read as fields of this context; on any other token it does nothing.
                        parser.skipChildren();
                    } 
                }
            }

            // Values read before and after a failed field are kept; only the failed field keeps
            // its default.
            return new MessageContext(builder);
        }
    }
}
