/*
 * Describes how time values are interpreted: a required TimeType and an optional reference Date.
 * The Parser reads it from either a Jackson tree node or a streaming parser using a shared date
 * parser and an enum parser for the type. Both routes log and skip any field that breaks the
 * contract, then check that type was found before building. A referenceTime that is missing, null
 * or unparseable ends up as Optional.absent. Public parse calls are wrapped in begin and end
 * traces on ServiceTypesProxy, with the end in a finally.
 */
package com.amazon.atv.xrayv2;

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

public class TimingModel {
    /**
     * The reference time for time stamps, if present.
     */
    public final Optional<Date> referenceTime;
    /**
     * The kind of time values used.
     */
    public final TimeType type;

    private TimingModel(Builder builder) {
        // A null Date becomes Optional.absent; a null type throws NullPointerException naming the
        // field.
        referenceTime = Optional.fromNullable(builder.referenceTime);
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: %s", "type");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TimingModel)) {
            return false;
        }
        final TimingModel other = (TimingModel) obj;
        // Optional compares its contained Date, and Date compares by instant, so two models with
        // the same reference instant and type are equal.
        if (Objects.equal(referenceTime, other.referenceTime) && Objects.equal(type, other.type)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { referenceTime, type });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("referenceTime", referenceTime);
        helper.add("type", type);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<TimingModel> {
        /**
         * Uses the shared DateParser instance; which date texts are accepted is decided inside
         * that parser.
         */
        private final SimpleParsers.DateParser mTimestampParser;
        private final EnumParser<TimeType> mTimeTypeParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mTimestampParser = SimpleParsers.DateParser.INSTANCE;
            mTimeTypeParser = new EnumParser<>(TimeType.class);
        }

        @Override
        public TimingModel parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token must be handed back to endTrace, which the finally does even when parsing
            // throws.
            final Object token = proxy.beginTrace("TimingModel:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(token);
            }
        }

        private TimingModel parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Anything but a JSON object is rejected before a Builder is created.
            JsonParsingUtils.throwIfNotObject(node, "TimingModel");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "referenceTime":
                            // A null referenceTime, or one that fails with a
                            // JsonContractException, leaves the builder field null, which yields
                            // an absent reference time rather than a failed model.
                            builder.referenceTime = fieldValue.isNull() ? null : mTimestampParser.parse(fieldValue);
                            break;
                        case "type":
                            builder.type = fieldValue.isNull() ? null : mTimeTypeParser.parse(fieldValue);
                            break;
                        default:
                            // Unknown field names are ignored in the tree route.
                            break;
                    }
                } catch (JsonContractException e) {
                    // The failing field is logged and parsing continues with the next one; the
                    // type check after the loop decides whether the model can still be built.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing TimingModel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // type is the only required field; if it was missing, null or unparseable it is still
            // null here.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new TimingModel(builder);
        }

        @Override
        public TimingModel parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("TimingModel:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        private TimingModel parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must leave the parser on this object's START_OBJECT token; the loop walks
            // tokens while JsonValidator reports it is still inside the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final JsonToken firstFieldToken = parser.nextToken();

            for (JsonToken token = firstFieldToken; JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (JsonToken.FIELD_NAME != token) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Advances from the field name to its value, which both the null test and the
                // sub-parsers read.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();

                try {
                    switch(fieldName) {
                        case "referenceTime":
                            builder.referenceTime = (JsonToken.VALUE_NULL == fieldToken) ? null : mTimestampParser.parse(parser);
                            break;
                        case "type":
                            builder.type = (JsonToken.VALUE_NULL == fieldToken) ? null : mTimeTypeParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown value, including any nested object or array, so the
                            // stream stays aligned on the next field.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing TimingModel so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required check as the tree route, applied after all fields of the stream have
            // been read.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return new TimingModel(builder);
        }
    }

    public static class Builder {
        public Date referenceTime;
        public TimeType type;
    }
}
