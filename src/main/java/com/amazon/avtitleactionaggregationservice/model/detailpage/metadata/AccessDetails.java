/*
 * Holds one source's access details and builds them from JSON: a source id and name, an action
 * type, a rank and a list of AccessMetadata. Parser reads either a streaming JsonParser or a
 * JsonNode tree. Each path fills a mutable Builder field by field and then hands it to the private
 * constructor, which wraps every value in an Optional. As a result, a missing field, a JSON null
 * and a field that failed to parse all end up as Optional.absent(). Entries of accessMetadataList
 * are handed to AccessMetadata.Parser through a ListParser, so the same lenient rules apply one
 * level down.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.metadata;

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

/**
 * Aggregates access metadata per source
 */
public class AccessDetails {

    /**
     * A field is absent when the JSON omitted it, gave null or failed to parse it, and the built
     * object cannot tell these cases apart.
     */
    public final Optional<String> sourceId;
    public final Optional<AccessActionType> accessActionType;
    public final Optional<String> sourceName;
    public final Optional<Integer> rank;
    public final Optional<ImmutableList<AccessMetadata>> accessMetadataList;

    /**
     * Only the nested Parser calls this; each null builder field becomes Optional.absent().
     */
    private AccessDetails(final Builder builder) {
        this.sourceId = Optional.fromNullable(builder.sourceId);
        this.accessActionType = Optional.fromNullable(builder.accessActionType);
        this.sourceName = Optional.fromNullable(builder.sourceName);
        this.rank = Optional.fromNullable(builder.rank);
        this.accessMetadataList = Optional.fromNullable(builder.accessMetadataList);
    }

    /**
     * Builder class to create {@link AccessDetails}
     */
    public static class Builder {

        /**
         * Plain mutable fields with no checks; any left null become absent in the built
         * AccessDetails.
         */
        public String sourceId;
        public AccessActionType accessActionType;
        public String sourceName;
        public Integer rank;
        public ImmutableList<AccessMetadata> accessMetadataList;

    }

    @Override
    public boolean equals(final Object o) {
        // Compares all five Optional fields; two objects that both lack a field match on it,
        // because absent Optionals are equal to each other.
        if (o==this) {
            return true;
        }
        if (!(o instanceof AccessDetails)) {
            return false;
        }
        AccessDetails other = (AccessDetails)o;
        // The trailing true only closes the chain of && terms and does not change the result.
        return
            Objects.equal(sourceId, other.sourceId) &&
            Objects.equal(accessActionType, other.accessActionType) &&
            Objects.equal(sourceName, other.sourceName) &&
            Objects.equal(rank, other.rank) &&
            Objects.equal(accessMetadataList, other.accessMetadataList) &&
        true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects get equal hash codes.
        return Arrays.hashCode(new Object[] {
            sourceId,
            accessActionType,
            sourceName,
            rank,
            accessMetadataList,
        });
    }

    @Override
    public String toString() {
        // Prints each field as its Optional, so a missing value shows as Optional.absent() rather
        // than null.
        return MoreObjects
            .toStringHelper(this)
            .add("sourceId", sourceId)
            .add("accessActionType", accessActionType)
            .add("sourceName", sourceName)
            .add("rank", rank)
            .add("accessMetadataList", accessMetadataList)
            .toString();
    }

    /**
     * Parser for {@link AccessDetails}
     */
    public static class Parser extends JacksonJsonParserBase<AccessDetails> {

        /**
         * Built inline, unlike the other parsers, because it needs only the enum class and not the
         * ObjectMapper.
         */
        private final EnumParser<AccessActionType> mAccessActionTypeParser =
            new EnumParser<AccessActionType>(AccessActionType.class);
        private final ListParser<AccessMetadata> mAccessMetadataListParser;
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final SimpleParsers.StringParser mStringParser;


        /**
         * The nested list parser gets the same ObjectMapper, so each accessMetadataList entry is
         * parsed by AccessMetadata.Parser; the integer and string parsers are shared singletons.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mAccessMetadataListParser =
                ListParser.newParser(new AccessMetadata.Parser(objectMapper));
            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public AccessDetails parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {

            // Wraps the streaming parse in a trace labelled AccessDetails:Parse; the finally block
            // ends the trace even when parsing throws.
            final ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = st.beginTrace("AccessDetails:Parse");
            try {
                return parseInternal(parser);
            } finally {
                st.endTrace(trace);
            }
        }

        private AccessDetails parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // Precondition: the caller must already have advanced the parser onto the object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                // Each pass reads one token, and the loop ends at the first token that
                // JsonValidator.isInsideObject rejects.
                final JsonToken curToken = parser.nextToken();
                if (!JsonValidator.isInsideObject(curToken)) {
                    break;
                }
                // Only FIELD_NAME tokens are handled, because each field parser below consumes its
                // own value token.
                if (curToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the field's value, so that the null check and the field parser
                    // see the value token and not the name.
                    parser.nextToken();
                    final JsonToken tok = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "sourceId" :
                                // A JSON null sets the field to null without calling the parser.
                                // Every known field follows this pattern, so if a key appears
                                // twice, the later value overwrites the earlier one.
                                builder.sourceId = tok != JsonToken.VALUE_NULL ?
                                    mStringParser.parse(parser) :
                                    null;
                                break;
                            case "accessActionType" :
                                builder.accessActionType = tok != JsonToken.VALUE_NULL ?
                                    mAccessActionTypeParser.parse(parser) :
                                    null;
                                break;
                            case "sourceName" :
                                builder.sourceName = tok != JsonToken.VALUE_NULL ?
                                    mStringParser.parse(parser) :
                                    null;
                                break;
                            case "rank" :
                                builder.rank = tok != JsonToken.VALUE_NULL ?
                                    mIntegerParser.parse(parser) :
                                    null;
                                break;
                            case "accessMetadataList" :
                                builder.accessMetadataList = tok != JsonToken.VALUE_NULL ?
                                    mAccessMetadataListParser.parse(parser) :
                                    null;
                                break;
                            // For an unknown key, skipChildren passes over a whole nested object
                            // or array; for a scalar it does nothing, and the next nextToken moves
                            // past it.
                            default :
                                // Don't throw exceptions on an unknown field, just skip it
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Only JsonContractException is caught, so one bad field is recorded and
                        // the loop goes on, leaving that field at its earlier value or null.
                        // IOException and JsonParseException still propagate to the caller.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,  fieldName + " failed to parse when parsing " +
                            "AccessDetails so we may drop this from the response (if field was " +
                            "required). Will try to continue parsing.");
                    }
                }
            }
            // Runs even when no known field was read; for example, input {} gives an AccessDetails
            // whose five fields are all absent.
            return new AccessDetails(builder);
        }

        @Override
        public AccessDetails parse(final JsonNode parentNode)
            throws IOException, JsonContractException {

            final ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree path uses its own trace label, AccessDetails:ParseTree, which keeps it
            // apart from the streaming path.
            Object trace = st.beginTrace("AccessDetails:ParseTree");
            try {
                return parseInternal(parentNode);
            } finally {
                st.endTrace(trace);
            }
        }

        private AccessDetails parseInternal(final JsonNode parentNode)
            throws IOException, JsonContractException {

            // The node is checked to be an object before any field is read.
            JsonParsingUtils.throwIfNotObject(parentNode, "AccessDetails");
            final Builder builder = new Builder();
            // Walks the node's own field names and looks each one up, so fieldNode is never a Java
            // null here.
            final Iterator<String> fieldNameIt = parentNode.fieldNames();
            while (fieldNameIt.hasNext()) {
                final String fieldName = fieldNameIt.next();
                final JsonNode fieldNode = parentNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "sourceId" :
                            // isNull() is true only for an explicit JSON null, and such a field is
                            // stored as null without calling the field parser.
                            builder.sourceId = !fieldNode.isNull() ?
                                mStringParser.parse(fieldNode) :
                                null;
                            break;
                        case "accessActionType" :
                            builder.accessActionType = !fieldNode.isNull() ?
                                mAccessActionTypeParser.parse(fieldNode) :
                                null;
                            break;
                        case "sourceName" :
                            builder.sourceName = !fieldNode.isNull() ?
                                mStringParser.parse(fieldNode) :
                                null;
                            break;
                        case "rank" :
                            builder.rank = !fieldNode.isNull() ?
                                mIntegerParser.parse(fieldNode) :
                                null;
                            break;
                        case "accessMetadataList" :
                            builder.accessMetadataList = !fieldNode.isNull() ?
                                mAccessMetadataListParser.parse(fieldNode) :
                                null;
                            break;
                        // Unlike the streaming path, nothing needs skipping, because the tree is
                        // already fully read.
                        default :
                            // Don't throw exceptions on an unknown field, just skip it
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Same lenient handling as the streaming path: the failure is recorded and the
                    // loop moves on to the next name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,  fieldName + " " +
                        "failed to parse when parsing AccessDetails so we may drop this from " +
                        "the response (if field was required). Will try to continue parsing.");
                }
            }
            // As in the streaming path, an object with no known fields yields an instance with
            // every field absent.
            return new AccessDetails(builder);
        }
    }
}
