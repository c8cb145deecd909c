/*
 * Turns a JSON object describing a successful purchase into an immutable PurchaseSuccess with four
 * optional fields. Parser has two entry points, one over an already built JsonNode tree and one
 * over a streaming JsonParser. Both wrap the work in a trace, fill a Builder field by field and
 * pass it to the private constructor, which wraps each value in a Guava Optional. A field that
 * fails its own contract check is reported through ServiceTypesProxy and left unset instead of
 * aborting the object, so a partial response still yields a result. Unknown keys are ignored.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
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

import javax.annotation.Nonnull;

/**
 * PurchaseSuccess contains successful response detail
 */
public class PurchaseSuccess {
    /**
     * Each field is absent rather than null when the JSON omitted it, sent null, or its sub-parser
     * threw JsonContractException, so callers must test isPresent before get.
     */
    public final Optional<CdpPurchaseStreamingURLInfoSet> streamingURLInfoSet;
    public final Optional<String> orderID;
    public final Optional<Metadata> metadata;
    public final Optional<String> amountCharged;

    /**
     * Private, so in this class instances come only from Parser; fromNullable turns each null
     * builder field into Optional.absent().
     */
    private PurchaseSuccess(@Nonnull final PurchaseSuccess.Builder builder) {
        streamingURLInfoSet = Optional.fromNullable(builder.streamingURLInfoSet);
        orderID = Optional.fromNullable(builder.orderID);
        metadata = Optional.fromNullable(builder.metadata);
        amountCharged = Optional.fromNullable(builder.amountCharged);
    }


    /**
     * Compares all four Optionals by value, so two absent fields are equal and a present field
     * never equals an absent one.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PurchaseSuccess)) {
            return false;
        }
        final PurchaseSuccess other = (PurchaseSuccess)o;
        return Objects.equal(streamingURLInfoSet, other.streamingURLInfoSet) &&
               Objects.equal(orderID, other.orderID) &&
               Objects.equal(metadata, other.metadata) &&
               Objects.equal(amountCharged, other.amountCharged);
    }

    /**
     * Hashes the same four fields that equals compares, which keeps the two consistent; an absent
     * field hashes the same whatever made it absent.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
                streamingURLInfoSet,
                orderID,
                metadata,
                amountCharged
        });
    }

    /**
     * Optionals are printed as they are, so absent fields appear as Optional.absent() instead of
     * being left out.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("streamingURLInfoSet", streamingURLInfoSet);
        result.add("orderID", orderID);
        result.add("metadata", metadata);
        result.add("amountCharged", amountCharged);
        return result.toString();
    }

    /**
     * The sub-parsers are built once here from the same ObjectMapper and reused on every call;
     * both string fields share StringParser.INSTANCE.
     */
    public static class Parser extends JacksonJsonParserBase< PurchaseSuccess > {
        private final CdpPurchaseStreamingURLInfoSet.Parser mCdpPurchaseStreamingURLInfoSetParser;
        private final Metadata.Parser mMetadataParser;
        private final StringParser morderIDParser;
        private final StringParser mamountChargedParser;

        public Parser(@Nonnull final  ObjectMapper mapper) {
            super(mapper);
            this.mCdpPurchaseStreamingURLInfoSetParser = new CdpPurchaseStreamingURLInfoSet.Parser(mapper);
            this.mMetadataParser = new Metadata.Parser(mapper);
            this.morderIDParser = StringParser.INSTANCE;
            this.mamountChargedParser = StringParser.INSTANCE;

        }

        /**
         * Runs the tree-based parse between beginTrace and endTrace; the finally block closes the
         * trace even when parsing throws IOException or JsonContractException.
         */
        @Override
        public PurchaseSuccess parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy context = ServiceTypesProxy.SingletonHolder.INSTANCE;

            final Object traceHandle = context.beginTrace("PurchaseSuccess:ParseTree");

            try {
                return parseInternal(tree) ;
            } finally {
                context.endTrace(traceHandle);
            }
        }

        /**
         * Streaming counterpart of the tree parse, with its own trace label; the JsonParser must
         * already sit on the object's START_OBJECT token.
         */
        @Override
        public PurchaseSuccess parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy context = ServiceTypesProxy.SingletonHolder.INSTANCE;

            final Object traceHandle = context.beginTrace("PurchaseSuccess:Parse");

            try {
                return parseInternal(jp);
            } finally {
                context.endTrace(traceHandle);
            }
        }



        /**
         * Rejects non-object input up front, then visits each key once; a JSON null child stores
         * null, which the constructor turns into absent. Unknown keys fall through the empty
         * default because walking a tree leaves nothing to skip.
         */
        private PurchaseSuccess parseInternal(@Nonnull final JsonNode tree) throws IOException,
                JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "PurchaseSuccess");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode child = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "streamingURLInfoSet":
                            builder.streamingURLInfoSet(child.isNull() ? null : mCdpPurchaseStreamingURLInfoSetParser.parse(child));
                            break;
                        case "orderID":
                            builder.orderID(child.isNull() ? null : morderIDParser.parse(child));
                            break;
                        case "metadata":
                            builder.metadata(child.isNull() ? null : mMetadataParser.parse(child));
                            break;
                        case "amountCharged":
                            builder.amountCharged(child.isNull() ? null : mamountChargedParser.parse(child));
                            break;
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught, and per field: if metadata fails,
                    // orderID and the rest are still parsed and metadata stays absent. An
                    // IOException still ends the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PurchaseSuccess so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PurchaseSuccess(builder);
        }

        /**
         * Requires START_OBJECT as the current token. Each loop step advances one token; on a
         * FIELD_NAME it moves onto the value and hands the parser to the matching sub-parser,
         * which consumes that value. For a repeated key the later value overwrites the earlier one
         * in the builder.
         */
        private PurchaseSuccess parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();

                    jp.nextToken();
                    final JsonToken token = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "streamingURLInfoSet":
                                builder.streamingURLInfoSet(token == JsonToken.VALUE_NULL ? null : mCdpPurchaseStreamingURLInfoSetParser.parse(jp));
                                break;
                            case "orderID":
                                builder.orderID(token == JsonToken.VALUE_NULL ? null : morderIDParser.parse(jp));
                                break;
                            case "metadata":
                                builder.metadata(token == JsonToken.VALUE_NULL ? null : mMetadataParser.parse(jp));
                                break;
                            case "amountCharged":
                                builder.amountCharged(token == JsonToken.VALUE_NULL ? null : mamountChargedParser.parse(jp));
                                break;
                            default:
                                // Skips the whole nested object or array under an unknown key, so
                                // the next nextToken lands on the following field name instead of
                                // inside that value; for a scalar value it does nothing.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PurchaseSuccess so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new PurchaseSuccess(builder);
        }
    }

    /**
     * Mutable holder that checks nothing; the setters return this for chaining and accept null,
     * which the constructor reads as absent.
     */
    public static class Builder {
        public CdpPurchaseStreamingURLInfoSet streamingURLInfoSet;

        public Builder streamingURLInfoSet(final CdpPurchaseStreamingURLInfoSet streamingURLInfoSet) {
            this.streamingURLInfoSet = streamingURLInfoSet;
            return this;
        }
        public String orderID;

        public Builder orderID(final String orderID) {
            this.orderID = orderID;
            return this;
        }
        public Metadata metadata;

        public Builder metadata(final Metadata metadata) {
            this.metadata = metadata;
            return this;
        }
        public String amountCharged;

        public Builder amountCharged(final String amountCharged) {
            this.amountCharged = amountCharged;
            return this;
        }

    }
}
