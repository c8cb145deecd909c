/*
 * Holds one TVOD acquisition offer (its offer type, offer metadata and rank) and reads it from
 * JSON through a streaming JsonParser or a JsonNode tree. Both paths fill a Builder and send each
 * recognised key to its own child parser: an EnumParser for the type, the TvodOfferMetadata parser
 * for the metadata and a shared integer parser for the rank. The constructor turns each value into
 * a Guava Optional, so missing, null and unparseable fields all end as absent. A field that breaks
 * its contract is reported and skipped while the remaining keys are still read.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avtitleactionaggregationservice.model.acquisitions.TvodOfferType;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class TvodAcquisition {


    /**
     * Each of these fields is absent unless its key was present with a non-null value that parsed
     * without a JsonContractException.
     */
    public final Optional<TvodOfferType> tvodOfferType;
    public final Optional<TvodOfferMetadata> tvodOfferMetadata;
    public final Optional<Integer> rank;

    // <editor-fold desc="Constructor & utility methods">
    private TvodAcquisition(Builder builder) {

        this.tvodOfferType = Optional.fromNullable(builder.tvodOfferType);

        this.tvodOfferMetadata = Optional.fromNullable(builder.tvodOfferMetadata);

        this.rank = Optional.fromNullable(builder.rank);

    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TvodAcquisition)) {
            return false;
        }

        TvodAcquisition that = (TvodAcquisition) o;

        // All three Optionals must match; an absent rank differs from any present rank, so ranking
        // data takes part in equality.
        return Objects.equal(this.tvodOfferType, that.tvodOfferType)
                && Objects.equal(this.tvodOfferMetadata, that.tvodOfferMetadata)
                && Objects.equal(this.rank, that.rank);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode combines the three in order as ((31 + h(type)) * 31 + h(metadata)) * 31
        // + h(rank), matching the fields compared in equals.
        return Arrays.hashCode(new Object[] { tvodOfferType, tvodOfferMetadata, rank });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("tvodOfferType", tvodOfferType);
        toStringHelper.add("tvodOfferMetadata", tvodOfferMetadata);
        toStringHelper.add("rank", rank);
        return toStringHelper.toString();

    }
    //</editor-fold>

    // <editor-fold desc="Json Builders">
    public static class Builder {

        public TvodOfferType tvodOfferType;
        public TvodOfferMetadata tvodOfferMetadata;
        public Integer rank;
    }

    public static class Parser extends JacksonJsonParserBase<TvodAcquisition> {

        /**
         * IntegerParser.INSTANCE is a shared instance, while the enum and metadata parsers are
         * created per Parser, and the metadata parser receives the same ObjectMapper.
         */
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final EnumParser<TvodOfferType> mTvodOfferTypeParser;
        private final TvodOfferMetadata.Parser mTvodOfferMetadataParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);

            mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            mTvodOfferTypeParser = new EnumParser<>(TvodOfferType.class);
            mTvodOfferMetadataParser = new TvodOfferMetadata.Parser(objectMapper);

        }

        private TvodAcquisition parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Must be entered on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                // Moves onto the value so the null check below can be made before a child parser
                // is chosen.
                parser.nextToken();
                JsonToken innerToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "tvodOfferType":
                            // Each case checks for JSON null first, so a key given as null leaves
                            // its field null, and therefore absent, without invoking the child
                            // parser.
                            builder.tvodOfferType = innerToken != JsonToken.VALUE_NULL ? mTvodOfferTypeParser.parse(parser) : null;
                            break;
                        case "tvodOfferMetadata":
                            builder.tvodOfferMetadata = innerToken != JsonToken.VALUE_NULL ? mTvodOfferMetadataParser.parse(parser) : null;
                            break;
                        case "rank":
                            builder.rank = innerToken != JsonToken.VALUE_NULL ? mIntegerParser.parse(parser) : null;
                            break;

                        default:
                            // Example: {"rank": 3, "extra": {"a": 1}} sets rank to 3, skips the
                            // nested extra object whole, and leaves type and metadata absent.
                            parser.skipChildren();
                            break;

                    }

                } catch (final JsonContractException jce) {
                    // The exception is reported under the field's name and the loop continues, so
                    // a bad tvodOfferType still lets rank and metadata be read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing TvodAcquisition" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TvodAcquisition(builder);

        }

        @Override
        public TvodAcquisition parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("TvodAcquisition:Parse");
            try {
                return parseInternal(parser);

            } finally {
                // Closing the trace in finally keeps every beginTrace paired with endTrace even
                // when parsing throws.
                proxy.endTrace(trace);

            }
        }

        private TvodAcquisition parseInternal(final JsonNode input)
                throws IOException, JsonContractException {
            // The tree path rejects a non-object node up front, before a Builder is made.
            JsonParsingUtils.throwIfNotObject(input, "TvodAcquisition");
            final Builder builder = new Builder();
            for (Iterator<String> fieldNames = input.fieldNames(); fieldNames.hasNext();) {
                String fieldName = fieldNames.next();
                JsonNode innerInput = input.get(fieldName);
                try {
                    switch (fieldName) {
                        case "tvodOfferType":
                            // JsonNode.isNull() is true only for an explicit JSON null; missing
                            // keys never reach this loop because only present field names are
                            // iterated.
                            builder.tvodOfferType = !innerInput.isNull() ? mTvodOfferTypeParser.parse(innerInput) : null;
                            break;
                        case "tvodOfferMetadata":
                            builder.tvodOfferMetadata = !innerInput.isNull() ? mTvodOfferMetadataParser.parse(innerInput) : null;
                            break;
                        case "rank":
                            builder.rank = !innerInput.isNull() ? mIntegerParser.parse(innerInput) : null;
                            break;

                        default:
                            // Unknown keys need no skipping here because the tree is already fully
                            // built.
                            break;

                    }

                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing TvodAcquisition" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TvodAcquisition(builder);

        }

        @Override
        public TvodAcquisition parse(final JsonNode input)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The "ParseTree" label separates tree parsing from streaming parsing in traces.
            final Object trace = proxy.beginTrace("TvodAcquisition:ParseTree");
            try {
                return parseInternal(input);

            } finally {
                proxy.endTrace(trace);

            }
        }

    }

    // </editor-fold>
}
