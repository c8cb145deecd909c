/*
 * Models access metadata for one entity from one source and parses it from JSON: a change date,
 * entity and change types, a string sequence, and two forms of other-source list. The Parser
 * follows the same scheme as AccessDetails.Parser. A streaming path and a tree path each fill a
 * Builder, JSON nulls and fields that fail to parse stay null, and the private constructor turns
 * every field into an Optional. The deprecated otherSources string list and the otherSourcesV2
 * list of OtherSource values are read independently, so input may carry either one, both or
 * neither.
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
import java.util.Date;
import java.util.Iterator;

/**
 * Access metadata belong to a specific source for an Entity
 */
public class AccessMetadata {

    /**
     * Each of the six fields is absent when its key was missing, null or failed to parse.
     */
    public final Optional<Date> accessChangeDate;
    public final Optional<EntityType> entityType;
    /**
     * Still parsed from the otherSources key; no code here derives it from otherSourcesV2 or the
     * other way round.
     */
    @Deprecated
    public final Optional<ImmutableList<String>> otherSources;
    public final Optional<ImmutableList<String>> sequence;
    public final Optional<ChangeType> changeType;
    /**
     * Each element is parsed by OtherSource.Parser, unlike the plain string list above.
     */
    public final Optional<ImmutableList<OtherSource>> otherSourcesV2;

    /**
     * Each nullable builder field becomes an Optional, and null gives Optional.absent().
     */
    private AccessMetadata(final Builder builder) {
        this.accessChangeDate = Optional.fromNullable(builder.accessChangeDate);
        this.entityType = Optional.fromNullable(builder.entityType);
        this.otherSources = Optional.fromNullable(builder.otherSources);
        this.sequence = Optional.fromNullable(builder.sequence);
        this.changeType = Optional.fromNullable(builder.changeType);
        this.otherSourcesV2 = Optional.fromNullable(builder.otherSourcesV2);
    }

    /**
     * Builder class to create {@link AccessMetadata}.
     */
    public static class Builder {

        /**
         * Public mutable fields with no checks; the parser assigns them directly and the
         * constructor reads each one once.
         */
        public Date accessChangeDate;
        public EntityType entityType;
        @Deprecated
        public ImmutableList<String> otherSources;
        public ImmutableList<String> sequence;
        public ChangeType changeType;
        public ImmutableList<OtherSource> otherSourcesV2;

    }

    @Override
    public boolean equals(final Object o) {
        // Compares all six fields, the deprecated one included, so two objects that differ only in
        // otherSources are not equal.
        if (o==this) {
            return true;
        }
        if (!(o instanceof AccessMetadata)) {
            return false;
        }
        AccessMetadata other = (AccessMetadata)o;
        return
            Objects.equal(accessChangeDate, other.accessChangeDate) &&
            Objects.equal(entityType, other.entityType) &&
            Objects.equal(otherSources, other.otherSources) &&
            Objects.equal(sequence, other.sequence) &&
            Objects.equal(changeType, other.changeType) &&
            Objects.equal(otherSourcesV2, other.otherSourcesV2) &&
        true;
    }

    @Override
    public int hashCode() {
        // Covers the same six fields as equals, which keeps hashCode consistent with it.
        return Arrays.hashCode(new Object[] {
            accessChangeDate,
            entityType,
            otherSources,
            sequence,
            changeType,
            otherSourcesV2,
        });
    }

    @Override
    public String toString() {
        // Prints every field, the deprecated list included, each shown as its Optional.
        return MoreObjects
            .toStringHelper(this)
            .add("accessChangeDate", accessChangeDate)
            .add("entityType", entityType)
            .add("otherSources", otherSources)
            .add("sequence", sequence)
            .add("changeType", changeType)
            .add("otherSourcesV2", otherSourcesV2)
            .toString();
    }

    /**
     * Parser for {@link AccessMetadata}.
     */
    public static class Parser extends JacksonJsonParserBase<AccessMetadata> {

        /**
         * Holds the shared DateParser singleton, which turns the accessChangeDate value into a
         * java.util.Date.
         */
        private final SimpleParsers.DateParser mDateTimeParser;
        /**
         * This and the next list parser are built the same way; one serves otherSources and the
         * other serves sequence.
         */
        private final ListParser<String> mOtherSourceIdListParser;
        private final ListParser<String> mSequenceListParser;
        private final ListParser<OtherSource> mOtherSourceIdListV2Parser;
        /**
         * The enum parsers need only their enum classes, so they are built inline rather than in
         * the constructor.
         */
        private final EnumParser<EntityType> mEntityTypeParser =
            new EnumParser<>(EntityType.class);
        private final EnumParser<ChangeType> mChangeTypeParser =
            new EnumParser<>(ChangeType.class);


        /**
         * The ObjectMapper is passed on to OtherSource.Parser, so nested otherSourcesV2 elements
         * are parsed with the same mapper.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mOtherSourceIdListParser =
                ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mSequenceListParser =
                ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mOtherSourceIdListV2Parser =
                ListParser.newParser(new OtherSource.Parser(objectMapper));
            mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
        }

        @Override
        public AccessMetadata parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {

            // Wraps the streaming parse in a trace labelled AccessMetadata:Parse, which the
            // finally block closes even on an exception.
            final ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = st.beginTrace("AccessMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                st.endTrace(trace);
            }
        }

        private AccessMetadata parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();
            // Precondition: the parser must already sit on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                // Reads one token per pass and stops at the first token that
                // JsonValidator.isInsideObject rejects.
                final JsonToken curToken = parser.nextToken();
                if (!JsonValidator.isInsideObject(curToken)) {
                    break;
                }
                if (curToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name onto its value, so the null check below inspects
                    // the value token.
                    parser.nextToken();
                    final JsonToken tok = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "accessChangeDate" :
                                // A JSON null leaves the date null without calling the date
                                // parser; a repeated key overwrites the earlier value.
                                builder.accessChangeDate = tok != JsonToken.VALUE_NULL ?
                                    mDateTimeParser.parse(parser) :
                                    null;
                                break;
                            case "entityType" :
                                builder.entityType = tok != JsonToken.VALUE_NULL ?
                                    mEntityTypeParser.parse(parser) :
                                    null;
                                break;
                            case "otherSources" :
                                // The deprecated key is read and filled in like any other field.
                                builder.otherSources = tok != JsonToken.VALUE_NULL ?
                                    mOtherSourceIdListParser.parse(parser) :
                                    null;
                                break;
                            case "sequence" :
                                builder.sequence = tok != JsonToken.VALUE_NULL ?
                                    mSequenceListParser.parse(parser) :
                                    null;
                                break;
                            case "changeType" :
                                builder.changeType = tok != JsonToken.VALUE_NULL ?
                                    mChangeTypeParser.parse(parser) :
                                    null;
                                break;
                            case "otherSourcesV2" :
                                // Parsed separately from otherSources, so both lists can be
                                // present on one object.
                                builder.otherSourcesV2 = tok != JsonToken.VALUE_NULL ?
                                    mOtherSourceIdListV2Parser.parse(parser) :
                                    null;
                                break;
                            // For an unknown key, skipChildren passes over a nested object or
                            // array; for a scalar it does nothing, and the next nextToken moves
                            // past it.
                            default :
                                // Don't throw exceptions on an unknown field, just skip it
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // A JsonContractException in one field is recorded and parsing continues
                        // with the next token, while other exceptions propagate.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,  fieldName + " failed to parse when parsing " +
                            "AccessMetadata so we may drop this from the response (if field was " +
                            "required). Will try to continue parsing.");
                    }
                }
            }
            // Built even when no key matched, in which case every field is absent.
            return new AccessMetadata(builder);
        }

        @Override
        public AccessMetadata parse(final JsonNode parentNode)
            throws IOException, JsonContractException {

            final ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree path has its own trace label, AccessMetadata:ParseTree.
            Object trace = st.beginTrace("AccessMetadata:ParseTree");
            try {
                return parseInternal(parentNode);
            } finally {
                st.endTrace(trace);
            }
        }

        private AccessMetadata parseInternal(final JsonNode parentNode)
            throws IOException, JsonContractException {

            // Confirms the node is an object before any field is read.
            JsonParsingUtils.throwIfNotObject(parentNode, "AccessMetadata");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIt = parentNode.fieldNames();
            while (fieldNameIt.hasNext()) {
                final String fieldName = fieldNameIt.next();
                // The name comes from the node's own iterator, so the lookup always finds a node.
                final JsonNode fieldNode = parentNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "accessChangeDate" :
                            // Only an explicit JSON null skips the date parser and stores null.
                            builder.accessChangeDate = !fieldNode.isNull() ?
                                mDateTimeParser.parse(fieldNode) :
                                null;
                            break;
                        case "entityType" :
                            builder.entityType = !fieldNode.isNull() ?
                                mEntityTypeParser.parse(fieldNode) :
                                null;
                            break;
                        case "otherSources" :
                            builder.otherSources = !fieldNode.isNull() ?
                                mOtherSourceIdListParser.parse(fieldNode) :
                                null;
                            break;
                        case "sequence" :
                            builder.sequence = !fieldNode.isNull() ?
                                mSequenceListParser.parse(fieldNode) :
                                null;
                            break;
                        case "changeType" :
                            builder.changeType = !fieldNode.isNull() ?
                                mChangeTypeParser.parse(fieldNode) :
                                null;
                            break;
                        case "otherSourcesV2" :
                            builder.otherSourcesV2 = !fieldNode.isNull() ?
                                mOtherSourceIdListV2Parser.parse(fieldNode) :
                                null;
                            break;
                        default :
                            // Don't throw exceptions on an unknown field, just skip it
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Records the failing field and moves on, just as the streaming path does.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,  fieldName + " " +
                        "failed to parse when parsing AccessMetadata so we may drop this from " +
                        "the response (if field was required). Will try to continue parsing.");
                }
            }
            // Any key that was never set, null or failed stays absent in the result.
            return new AccessMetadata(builder);
        }
    }
}
