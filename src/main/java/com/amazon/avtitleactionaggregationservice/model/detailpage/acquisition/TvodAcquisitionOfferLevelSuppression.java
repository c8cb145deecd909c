/*
 * Holds one optional suppression reason for a single TVOD offer and reads it from JSON. The nested
 * Parser accepts either a streaming JsonParser or a JsonNode tree. Each public parse method wraps
 * the matching parseInternal in a trace span. Both internal methods fill a mutable Builder field
 * by field, and the private constructor then turns each builder value into an Optional. A field
 * that is missing, JSON null or fails to parse is left unset and the failure is reported instead
 * of thrown, so one bad value does not abort the whole object.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.acquisition;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

/**
 * This represents a type of suppression that can exist on a per offer level.
 */
public class TvodAcquisitionOfferLevelSuppression {
    /** The reason for the suppression. */
    public final Optional<TvodAcquisitionOfferLevelSuppressionReason> reason;

    /** Private constructor; use Builder to create an instance. */
    private TvodAcquisitionOfferLevelSuppression(final Builder builder) {
        // fromNullable maps a null builder value to absent, so the field itself is never null;
        // callers cannot tell a missing reason from an explicit JSON null.
        this.reason = Optional.fromNullable(builder.reason);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TvodAcquisitionOfferLevelSuppression)) {
            return false;
        }

        final TvodAcquisitionOfferLevelSuppression rhs =
                (TvodAcquisitionOfferLevelSuppression)other;

        // Guava Optional compares the contained values, so two instances with absent reasons are
        // equal, as are two holding the same enum constant.
        return (Objects.equal(reason, rhs.reason));
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal instances get equal hash
        // codes.
        return Arrays.hashCode(new Object[] {reason});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("reason", reason);
        return toStringHelper.toString();
    }

    /**
     * Builder type for {@link TvodAcquisitionOfferLevelSuppression}.
     */
    public static class Builder {
        /**
         * Public and mutable so the parser can assign it directly; a null left here becomes absent
         * once the object is built.
         */
        public TvodAcquisitionOfferLevelSuppressionReason reason;
    }

    /** Parser for {@link TvodAcquisitionOfferLevelSuppression}. */
    public static class Parser extends JacksonJsonParserBase<TvodAcquisitionOfferLevelSuppression> {
        /**
         * Built once per Parser and reused for every object that parser reads.
         */
        private final EnumParser<TvodAcquisitionOfferLevelSuppressionReason> mTvodAcquisitionOfferLevelSuppressionReasonParser =
            new EnumParser<>(TvodAcquisitionOfferLevelSuppressionReason.class);

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Stream entry point; the finally block ends the trace span even when parsing throws, so
         * every begun span is ended.
         */
        @Override
        public TvodAcquisitionOfferLevelSuppression parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

            final Object _traceHandle = serviceTypesProxy.beginTrace("TvodAcquisitionOfferLevelSuppression:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(_traceHandle);
            }
        }

        /**
         * Tree entry point, traced under its own name, separate from the stream path.
         */
        @Override
        public TvodAcquisitionOfferLevelSuppression parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;

            final Object _traceHandle = serviceTypesProxy.beginTrace("TvodAcquisitionOfferLevelSuppression:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(_traceHandle);
            }
        }

        /**
         * Parse a TvodAcquisitionOfferLevelSuppression object using a tree-based parser.
         */
        private TvodAcquisitionOfferLevelSuppression parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects any node that is not a JSON object before a single field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TvodAcquisitionOfferLevelSuppression");
            final Builder builder = new Builder();
            // Names not matched by the switch are ignored, and nothing needs skipping because each
            // value is already its own node; {"reason":null,"extra":[1,2]} leaves reason null and
            // drops extra.
            for (final Iterator<String> fieldNameIter = jsonNode.fieldNames(); fieldNameIter.hasNext(); ) {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "reason":
                            builder.reason = fieldNode.isNull() ? null : mTvodAcquisitionOfferLevelSuppressionReasonParser.parse(fieldNode);
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // A JsonContractException from one field is reported and swallowed, leaving
                    // that field unset; an IOException still propagates to the caller.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(ex, fieldName + " failed to parse when parsing TvodAcquisitionOfferLevelSuppression so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new TvodAcquisitionOfferLevelSuppression(builder);
        }

        /**
         * Parse a TvodAcquisitionOfferLevelSuppression object using a stream-based parser.
         */
        private TvodAcquisitionOfferLevelSuppression parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already sit on START_OBJECT, so callers advance onto the object
            // before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Walks tokens until JsonValidator reports that the object has closed; any token that
            // is not a field name is stepped over.
            Inside:
            for (JsonToken current = jp.nextToken(); JsonValidator.isInsideObject(current); current = jp.nextToken()) {
                if (current != JsonToken.FIELD_NAME) {
                    continue Inside;
                }
                final String fieldName = jp.getCurrentName();
                // Moves from the name onto its value, so the value parser and skipChildren both
                // start on the value's first token.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "reason":
                            // A JSON null is detected on the token itself, so the enum parser is
                            // called only for a real value.
                            builder.reason = fieldToken == JsonToken.VALUE_NULL ? null : mTvodAcquisitionOfferLevelSuppressionReasonParser.parse(jp);
                            break;
                        default:
                            // Skips an unknown field whole: for an object or array skipChildren
                            // jumps to its closing token, so in {"x":{"a":1}} the nested "a" is
                            // never read as a field of this object; for a scalar it does nothing.
                            jp.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(ex, fieldName + " failed to parse when parsing TvodAcquisitionOfferLevelSuppression so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // If "reason" appears twice, the last value that parsed without error wins, because
            // each successful parse overwrites the builder field.
            return new TvodAcquisitionOfferLevelSuppression(builder);
        }
    }
}
