/*
 * Holds one set of access details (sequence numbers, other sources, a change date and a message
 * id) as an immutable value in which every field is optional. The nested Parser reads it either
 * from a Jackson token stream or from an already-built JsonNode tree. Both paths fill a mutable
 * Builder field by field, and the private constructor then wraps each builder value with
 * Optional.fromNullable, so a missing or JSON-null field becomes absent. A field that fails its
 * contract is reported through ServiceTypesProxy and keeps whatever the builder already held,
 * instead of failing the whole object.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.metadata;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers.DateParser;
import com.amazon.avod.util.json.SimpleParsers.IntegerParser;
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
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nonnull;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;
import static com.google.common.base.Optional.fromNullable;

public class AccessMetadata {

    /**
     * Each Optional is absent when its key was missing, was JSON null, or failed to parse without
     * having been set earlier.
     */
    public final Optional<ImmutableList<Integer>> sequenceNumbers;
    public final Optional<ImmutableList<OtherSource>> otherSources;
    public final Optional<Date> accessChangeDate;
    public final Optional<String> messageId;

    /**
     * Only Parser creates instances; null builder fields become Optional.absent() here, so readers
     * of this object never see a null field.
     */
    private AccessMetadata(final Builder builder) {
        sequenceNumbers = fromNullable(builder.sequenceNumbers);
        otherSources = fromNullable(builder.otherSources);
        accessChangeDate = fromNullable(builder.accessChangeDate);
        messageId = fromNullable(builder.messageId);
    }

    @Override
    public boolean equals(final Object obj) {
        if(obj == this) {
            return true;
        }

        // Compares by value across all four Optionals, so two separately parsed copies of the same
        // JSON are equal.
        if(obj instanceof AccessMetadata) {
            final AccessMetadata other = (AccessMetadata) obj;
            return
                    Objects.equal(sequenceNumbers, other.sequenceNumbers) &&
                    Objects.equal(otherSources, other.otherSources) &&
                    Objects.equal(accessChangeDate, other.accessChangeDate) &&
                    Objects.equal(messageId, other.messageId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects always produce equal
        // hashes.
        return Arrays.hashCode(new Object[] {
            sequenceNumbers,
            otherSources,
            accessChangeDate,
            messageId
        });
    }

    @Override
    public String toString() {
        final ToStringHelper toString = MoreObjects.toStringHelper(this);
        toString.add("sequenceNumbers", sequenceNumbers);
        toString.add("otherSources", otherSources);
        toString.add("accessChangeDate", accessChangeDate);
        toString.add("messageId", messageId);
        return toString.toString();
    }

    /**
     * Builds its sub-parsers once, in the constructor, and reuses them on every parse call; the
     * OtherSource list parser is built with the same ObjectMapper passed in here.
     */
    public static class Parser extends JacksonJsonParserBase<AccessMetadata> {

        private final ListParser<Integer> mSequenceNumbersParser = ListParser.newParser(IntegerParser.INSTANCE);
        private final ListParser<OtherSource> mOtherSourcesParser;
        private final DateParser mDateTimeParser;
        private final StringParser mmessageIdParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mOtherSourcesParser = ListParser.newParser((new OtherSource.Parser(objectMapper)));
            mDateTimeParser = DateParser.INSTANCE;
            mmessageIdParser = StringParser.INSTANCE;
        }

        @SuppressWarnings("JavaLangClash")
        @Nonnull
        @Override
        public AccessMetadata parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace scope is closed in finally, so it ends even when parsing throws.
            final Object scope = proxy.beginTrace("AccessMetadata:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(scope);
            }
        }

        @SuppressWarnings("JavaLangClash")
        @Nonnull
        @Override
        public AccessMetadata parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object scope = proxy.beginTrace("AccessMetadata:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(scope);
            }
        }

        @Nonnull
        private AccessMetadata parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Rejects a non-object root before reading any field; this tree path has no default
            // branch below, so unknown keys are simply ignored.
            JsonParsingUtils.throwIfNotObject(root, "AccessMetadata");
            final Builder builder = new Builder();
            Iterator<String> fields = root.fieldNames();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                JsonNode node = root.get(fieldName);
                // The try wraps a single field, so one bad value is logged and the loop moves on
                // to the next key.
                try {
                    switch (fieldName) {
                        case "sequenceNumbers":
                            // A JSON null sets the builder field to null, which the constructor
                            // turns into absent; the sub-parser is only called for non-null nodes.
                            builder.sequenceNumbers = (node.isNull()) ?
                                    null : mSequenceNumbersParser.parse(node);
                            break;
                        case "otherSources":
                            builder.otherSources = (node.isNull()) ?
                                    null : mOtherSourcesParser.parse(node);
                            break;
                        case "accessChangeDate":
                            builder.accessChangeDate = (node.isNull()) ?
                                    null : mDateTimeParser.parse(node);
                            break;
                        case "messageId":
                            builder.messageId = (node.isNull()) ?
                                    null : mmessageIdParser.parse(node);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is absorbed here; IOException still propagates to
                    // the caller after the trace scope closes.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AccessMetadata so we " +
                            "may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AccessMetadata(builder);
        }

        @Nonnull
        private AccessMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must already have advanced the parser onto this object's
            // START_OBJECT token.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass steps one token, and the loop stops once isInsideObject reports the end of
            // the object; tokens other than FIELD_NAME are skipped, so the switch always runs with
            // a key in hand.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (!(FIELD_NAME == parser.getCurrentToken())) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();

                // Moves from the key onto its value, so currentToken is the value's first token,
                // for example VALUE_NULL for "messageId": null.
                parser.nextToken();

                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "sequenceNumbers":
                            // If a key repeats in the stream, the later occurrence overwrites the
                            // earlier value in the builder.
                            builder.sequenceNumbers = (currentToken == VALUE_NULL) ?
                                    null : mSequenceNumbersParser.parse(parser);
                            break;
                        case "otherSources":
                            builder.otherSources = (currentToken == VALUE_NULL) ?
                                    null : mOtherSourcesParser.parse(parser);
                            break;
                        case "accessChangeDate":
                            builder.accessChangeDate = (currentToken == VALUE_NULL) ?
                                    null : mDateTimeParser.parse(parser);
                            break;
                        case "messageId":
                            builder.messageId = (currentToken == VALUE_NULL) ?
                                    null : mmessageIdParser.parse(parser);
                            break;
                        default:
                            // Unknown keys must be passed over whole: skipChildren jumps past a
                            // nested object or array, so the next nextToken lands on the following
                            // key rather than inside the unknown value; for a scalar it does
                            // nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AccessMetadata so we " +
                            "may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Example: {"messageId": "m1", "extra": [1, 2]} gives messageId Optional.of("m1"),
            // skips "extra", and leaves the other three fields absent.
            return new AccessMetadata(builder);
        }
    }

    /**
     * Mutable scratch state; each parseInternal call creates a new one, and any field still null
     * when it finishes becomes absent in the built AccessMetadata.
     */
    public static class Builder {
        public ImmutableList<Integer> sequenceNumbers;
        public ImmutableList<OtherSource> otherSources;
        public Date accessChangeDate;
        public String messageId;
    }
}
