/*
 * Holds one provenance record read from JSON: an optional type, an optional subscription name and
 * a required list of video qualities. The nested Parser reads either a streaming JsonParser or a
 * JsonNode tree and fills a mutable Builder field by field. It then hands the Builder to the
 * private constructor, which wraps the optional values in Optional and rejects a null video
 * quality list. Both parse paths run inside a trace begun and ended through ServiceTypesProxy, and
 * both report a field that fails its contract and keep going rather than aborting.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.atv.title.v1.VideoQuality;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Provenance {

    /**
     * provenance type
     */
    public final Optional<ProvenanceType> type;
    /**
     * subscription name
     */
    public final Optional<String> subscriptionName;
    /**
     * provenance video quality
     */
    public final ImmutableList<VideoQuality> videoQuality;

    /**
     * Being private, this is reachable only from code inside this class, such as the Parser. A
     * null type or subscription name becomes Optional.absent(), while a null videoQuality makes
     * Guava's checkNotNull throw NullPointerException with the given message.
     */
    private Provenance(Builder builder) {
        this.type = Optional.fromNullable(builder.type);
        this.subscriptionName = Optional.fromNullable(builder.subscriptionName);
        this.videoQuality = Preconditions.checkNotNull(builder.videoQuality, "Unexpected null field: videoQuality");
    }

    @Override
    public boolean equals(Object o) {
        if(o == this){
            return true;
        }
        if(!(o instanceof Provenance)) {
            return false;
        }

        Provenance lhs = this;
        Provenance rhs = (Provenance) o;

        // Guava Optional values are equal when both are absent or both hold equal values, so two
        // records with absent types still compare equal on that field.
        return Objects.equal(lhs.type, rhs.type) &&
            Objects.equal(lhs.subscriptionName, rhs.subscriptionName) &&
            Objects.equal(lhs.videoQuality, rhs.videoQuality);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, so equal records always get equal
        // hash codes.
        return Arrays.hashCode(new Object[] {
                type,
                subscriptionName,
                videoQuality,
         });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("subscriptionName", subscriptionName)
            .add("videoQuality", videoQuality)
            .toString();
    }

    /**
     * Plain mutable holder with no checks of its own; parseInternal writes into it and the
     * constructor reads it once.
     */
    public static class Builder {
        public ProvenanceType type;
        public String subscriptionName;
        public ImmutableList<VideoQuality> videoQuality;
    }

    public static class Parser extends JacksonJsonParserBase<Provenance> {
        private final EnumParser<ProvenanceType> mProvenanceTypeParser = new EnumParser<>(ProvenanceType.class);
        private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Each videoQuality element goes through the enum parser wrapped by this ListParser; the
         * same instances serve both parseInternal overloads.
         */
        private final ListParser<VideoQuality> mVideoQualityListParser = ListParser.newParser( new EnumParser<>(VideoQuality.class));

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public Provenance parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The object returned here is passed to endTrace in the finally block, so the trace is
            // closed whether parsing returns or throws.
            final Object response = serviceTypesProxy.beginTrace("Provenance:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(response);
            }
        }

        @Override
        public Provenance parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object response = serviceTypesProxy.beginTrace("Provenance:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(response);
            }
        }

        private Provenance parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must leave jp on the object's START_OBJECT token; the loop then reads
            // tokens until isInsideObject reports false for the next one.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                // Only FIELD_NAME tokens start work; the tokens of each value are consumed by that
                // field's parser or by skipChildren.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so the value parsers and skipChildren
                // start at the value token.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "type":
                        // An explicit JSON null leaves the field null, which the constructor turns
                        // into absent; a repeated key overwrites the earlier value.
                        builder.type = fieldToken == JsonToken.VALUE_NULL ? null : mProvenanceTypeParser.parse(jp);
                        break;

                    case "subscriptionName":
                        builder.subscriptionName = fieldToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(jp);
                        break;

                    case "videoQuality":
                        builder.videoQuality = fieldToken == JsonToken.VALUE_NULL ? null : mVideoQualityListParser.parse(jp);
                        break;

                    default:
                        // For an unknown object or array value skipChildren moves to its closing
                        // token; for a scalar it leaves the parser in place, and the next
                        // nextToken moves on.
                        jp.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Provenance so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // If videoQuality was missing, explicit null or failed to parse, it is still null
            // here, and this check runs before the constructor's own null check.
            JsonParsingUtils.checkNotNull(builder.videoQuality, this, "videoQuality");
            return new Provenance(builder);
        }

        private Provenance parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read, naming Provenance
            // as the expected type.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Provenance");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Each field value is its own node here, so unknown fields need no skipping and
                // the default case does nothing.
                final JsonNode node = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case "type":
                        builder.type = node.isNull() ? null : mProvenanceTypeParser.parse(node);
                        break;

                    case "subscriptionName":
                        builder.subscriptionName = node.isNull() ? null : mbasicStringParser.parse(node);
                        break;

                    case "videoQuality":
                        builder.videoQuality = node.isNull() ? null : mVideoQualityListParser.parse(node);
                        break;

                    default:
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Provenance so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.videoQuality, this, "videoQuality");
            return new Provenance(builder);
        }
    }
}
