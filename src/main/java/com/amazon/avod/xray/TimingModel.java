/*
 * Reads one JSON object into an immutable timing description made of a required TimeType and an
 * optional reference Date. The nested Parser reads it either from a Jackson tree node or from a
 * streaming JsonParser. Both paths fill a fresh Builder, report and skip fields that fail, and
 * ignore unknown keys. They check only type as required before the private constructor builds the
 * result. Each public parse call is bracketed by a begin/end trace pair through ServiceTypesProxy.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

/**
 * The timing description of the data.
 */
public class TimingModel {
    /**
     * Absent when referenceTime was missing, explicitly null or failed to parse; otherwise it
     * holds the Date the parser returned.
     */
    public final Optional<Date> referenceTime;
    public final TimeType type;

    /**
     * type must be non-null or Guava's checkNotNull throws NullPointerException; a null
     * referenceTime becomes an absent Optional instead.
     */
    private TimingModel(Builder builder) {
        referenceTime = Optional.fromNullable(builder.referenceTime);
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof TimingModel)) {
            return false;
        }

        final TimingModel that = (TimingModel) other;

        // Two models with absent reference times compare equal when their types match.
        return Objects.equal(referenceTime, that.referenceTime) &&
               Objects.equal(type, that.type);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {referenceTime, type});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("referenceTime", referenceTime);
        stringHelper.add("type", type);
        return stringHelper.toString();
    }

    public static class Builder {
        public Date referenceTime;
        public TimeType type;
    }

    public static class Parser extends JacksonJsonParserBase<TimingModel> {
        /**
         * Dates are read by the shared DateParser instance, and type names by an EnumParser over
         * TimeType.
         */
        private final SimpleParsers.DateParser mTimestampParser = SimpleParsers.DateParser.INSTANCE;
        private final EnumParser<TimeType> mTimeTypeParser = new EnumParser<>(TimeType.class);

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        private TimingModel parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "TimingModel");

            final Builder builder = new Builder();

            for (final Iterator<String> iter = node.fieldNames(); iter.hasNext();) {
                final String field = iter.next();
                final JsonNode childNode = node.get(field);
                try {
                    switch(field) {
                    case "referenceTime":
                        // A referenceTime that fails to parse is logged by the catch below and
                        // left null, so it ends up absent rather than failing the object.
                        builder.referenceTime = childNode.isNull() ? null : mTimestampParser.parse(childNode);
                        break;
                    case "type":
                        builder.type = childNode.isNull() ? null : mTimeTypeParser.parse(childNode);
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing TimingModel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Only type is required; referenceTime is never checked.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return new TimingModel(builder);
        }

        @Override
        public TimingModel parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace runs in the finally block, so the trace is closed whether parseInternal
            // returns or throws.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TimingModel:Parse");

            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Override
        public TimingModel parse(final JsonNode node) throws IOException, JsonContractException {
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TimingModel:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        private TimingModel parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must already have moved the parser onto the object's START_OBJECT token,
            // which checkEqual below tests.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken currentToken = parser.getCurrentToken();
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    parser.nextToken();
                    // Taken after stepping onto the value, so a JSON null is recognised before any
                    // value parser runs.
                    final JsonToken innerToken = parser.getCurrentToken();

                    try {
                        switch (currentName) {
                        case "referenceTime":
                            // If a key repeats in the stream, a later successful value overwrites
                            // the earlier one.
                            builder.referenceTime = innerToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(parser);
                            break;
                        case "type":
                            builder.type = innerToken == JsonToken.VALUE_NULL ? null : mTimeTypeParser.parse(parser);
                            break;
                        default:
                            // skipChildren passes over an unknown nested object or array and does
                            // nothing for a scalar, so the next token is a field name or the
                            // object's end.
                            parser.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing TimingModel so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Same single required check as the tree path.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return new TimingModel(builder);
        }
    }
}
