/*
 * Holds one access-metadata record (an optional change date, a list of other sources, a list of
 * sequence numbers and a message identifier) and builds it from JSON. The nested Parser reads
 * either a Jackson tree or a streaming parser. It fills a mutable Builder field by field, then
 * hands the Builder to the private constructor, which wraps each value in a Guava Optional. The
 * two list parsers are built once per Parser and reused on every call; each element of the
 * other-source list goes to OtherSource.Parser. A field that breaks its contract is reported and
 * left absent while the rest of the object is still read.
 */
package com.amazon.avtitleactionaggregationservice.model.metadata;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

/** AccessMetadata for a source. */
public class AccessMetadata {

    /** The date of the access change. */
    public final Optional<Date> accessChangeDate;
    /** The other sources. */
    public final Optional<ImmutableList<OtherSource>> otherSources;
    /** The list of sequence numbers. */
    public final Optional<ImmutableList<Integer>> sequenceNumbers;
    /** The message identifier. */
    public final Optional<String> messageId;

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        // Compares all four Optional fields; two records that both lack a field match on it,
        // because absent Optionals are equal to each other.
        if (other == this) {
            return true;
        }
        if (!(other instanceof AccessMetadata)) {
            return false;
        }

        AccessMetadata that = (AccessMetadata)other;
        return Objects.equal(this.accessChangeDate, that.accessChangeDate) &&
               Objects.equal(this.otherSources, that.otherSources) &&
               Objects.equal(this.sequenceNumbers, that.sequenceNumbers) &&
               Objects.equal(this.messageId, that.messageId);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal records always produce equal
        // hashes.
        return Arrays.hashCode(new Object[] {
                accessChangeDate,
                otherSources,
                sequenceNumbers,
                messageId,
        });
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Each field is printed as its Optional, so a missing value shows as Optional.absent()
        // instead of being left out.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("accessChangeDate", accessChangeDate);
        helper.add("otherSources", otherSources);
        helper.add("sequenceNumbers", sequenceNumbers);
        helper.add("messageId", messageId);
        return helper.toString();
    }

    /**
     * Only code inside this class can reach this private constructor, and in this class only the
     * Parser calls it; a Builder field left null becomes Optional.absent(), so none of the public
     * fields is ever null.
     */
    private AccessMetadata(final Builder builder) {
        this.accessChangeDate = Optional.fromNullable(builder.accessChangeDate);
        this.otherSources = Optional.fromNullable(builder.otherSources);
        this.sequenceNumbers = Optional.fromNullable(builder.sequenceNumbers);
        this.messageId = Optional.fromNullable(builder.messageId);
    }

    /** A Builder used to construct {@link com.amazon.avtitleactionaggregationservice.model.metadata.AccessMetadata}. */
    public static class Builder {
        /** The date of the access change. */
        public Date accessChangeDate;
        /** The other sources. */
        public ImmutableList<OtherSource> otherSources;
        /** The list of sequence numbers. */
        public ImmutableList<Integer> sequenceNumbers;
        /** The message identifier. */
        public String messageId;
    }

    /** Json parser for {@link com.amazon.avtitleactionaggregationservice.model.metadata.AccessMetadata}. */
    public static class Parser extends JacksonJsonParserBase<AccessMetadata> {

        /**
         * Built once with an OtherSource.Parser on the same mapper and reused for every list this
         * Parser reads.
         */
        private final ListParser<OtherSource> mOtherSourcesParser;
        private final ListParser<Integer> mSequenceNumbersParser;
        private final SimpleParsers.DateParser mDateTimeParser;
        private final SimpleParsers.StringParser mmessageIdParser;

        /** Construct a AccessMetadata parser with {@code mapper}. */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mOtherSourcesParser = ListParser.newParser(new OtherSource.Parser(mapper));
            mSequenceNumbersParser = ListParser.newParser(com.amazon.avod.util.json.SimpleParsers.IntegerParser.INSTANCE);
            mDateTimeParser = com.amazon.avod.util.json.SimpleParsers.DateParser.INSTANCE;
            mmessageIdParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public AccessMetadata parse(JsonNode root) throws IOException, JsonContractException {
            // The handle from beginTrace must be passed back to endTrace; the finally block closes
            // the trace even when parsing throws.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object methodTrace = proxy.beginTrace("AccessMetadata:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(methodTrace);
            }
        }

        private AccessMetadata parseInternal(JsonNode root) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "AccessMetadata");
            final Builder builder = new Builder();

            // Unknown names fall to the default branch and are ignored. A JSON null stores null,
            // which the constructor turns into absent; for example, {"messageId": null,
            // "sequenceNumbers": [3, 5]} gives an absent messageId and sequenceNumbers holding 3
            // and 5.
            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = root.get(fieldName);
                // A JsonContractException is caught per field, so one bad value leaves only that
                // Builder field unset and the loop moves on to the next name; an IOException is
                // not caught and ends the whole parse.
                try {
                    switch (fieldName) {
                        case "accessChangeDate":
                            {builder.accessChangeDate = node.isNull() ? null : mDateTimeParser.parse(node);
                            break;}
                        case "otherSources":
                            {builder.otherSources = node.isNull() ? null : mOtherSourcesParser.parse(node);
                            break;}
                        case "sequenceNumbers":
                            {builder.sequenceNumbers = node.isNull() ? null : mSequenceNumbersParser.parse(node);
                            break;}
                        case "messageId":
                            {builder.messageId = node.isNull() ? null : mmessageIdParser.parse(node);
                            break;}
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // Exception caught so we can try to parse as much of the response as possible.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AccessMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Fields the input never named stay null in the Builder and come out as absent.
            return new AccessMetadata(builder);
        }

        @Override
        public AccessMetadata parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object methodTrace = proxy.beginTrace("AccessMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(methodTrace);
            }
        }

        private AccessMetadata parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The stream must already be positioned on the object's opening token; the caller
            // advances it there before calling.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass reads the next token at this level; the loop stops on the first token
            // isInsideObject rejects and leaves the parser there.
            for(JsonToken token = parser.nextToken(); isInsideObject(token); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the field name to its value, so the value parser starts on the
                    // value's first token and currToken shows whether the value is a JSON null.
                    parser.nextToken();
                    final JsonToken currToken = parser.getCurrentToken();
                    try {
                        // If a name repeats in the stream, every occurrence is parsed in turn and
                        // the later assignment overwrites the earlier one.
                        switch (fieldName) {
                            case "accessChangeDate":
                                {builder.accessChangeDate = currToken == VALUE_NULL ? null : mDateTimeParser.parse(parser);
                                break;}
                            case "otherSources":
                                {builder.otherSources = currToken == VALUE_NULL ? null : mOtherSourcesParser.parse(parser);
                                break;}
                            case "sequenceNumbers":
                                {builder.sequenceNumbers = currToken == VALUE_NULL ? null : mSequenceNumbersParser.parse(parser);
                                break;}
                            case "messageId":
                                {builder.messageId = currToken == VALUE_NULL ? null : mmessageIdParser.parse(parser);
                                break;}
                            default:
                                // For an unknown name, skipChildren jumps over a whole nested
                                // object or array; on a scalar it does nothing, and the next loop
                                // step moves past it.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // Exception caught so we can try to parse as much of the response as possible.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing AccessMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    } 
                }
            }

            return new AccessMetadata(builder);
        }
    }
}
