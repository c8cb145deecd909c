/*
 * Reads the JSON body of a request for schedules across several channels (station ids) in one
 * marketplace, optionally from a start time, into an immutable value object. Parser takes either a
 * streamed JsonParser or a JsonNode tree. Both paths fill a Builder, then check that
 * marketplaceId, channelIds and configurationToken are set before constructing; startingAt may be
 * missing. Per-field contract failures are logged through the ServiceTypesProxy singleton and
 * parsing continues, so a required field that failed shows up only at the checks after the loop.
 * The constructor repeats the required-field checks with Guava Preconditions for callers that fill
 * a Builder by hand.
 */
package com.amazon.atv.schedule;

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
import java.util.Date;
import java.util.Iterator;

/**
 * Wrapper for requests that wrap the request for the schedule. The wrapper holds the information
 * about the specific channelIds (Station Ids) that one wants to know the schedules for
 */
public class GetSchedulesWithEntryCountRequest {
    
    public static class Parser extends JacksonJsonParserBase<GetSchedulesWithEntryCountRequest>
    {
        /**
         * Reads channelIds as a list of strings, using the shared StringParser singleton for each
         * element.
         */
        private final ListParser<String> mStationListParser;
        /**
         * Maps the marketplaceId value onto the MarketPlaceID enum, whose class is passed to the
         * parser.
         */
        private final EnumParser<MarketPlaceID> mMarketplaceIDParser;
        private final SimpleParsers.DateParser mTimestampParser;
        /**
         * Same StringParser instance the station list uses; here it reads the single
         * configurationToken string.
         */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            mStationListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mMarketplaceIDParser = new EnumParser<MarketPlaceID>(MarketPlaceID.class);
            mTimestampParser = SimpleParsers.DateParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private GetSchedulesWithEntryCountRequest parseInternal(final JsonNode node)
        throws IOException, JsonContractException
        {
            // A non-object root is rejected before any builder field is touched.
            JsonParsingUtils.throwIfNotObject(node, "GetSchedulesWithEntryCountRequest");

            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                JsonNode property = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "startingAt": {
                            // startingAt is optional: a null value, an absent key or a failed
                            // parse all leave Optional.absent() in the built object.
                            builder.startingAt = property.isNull() ? null : mTimestampParser.parse(property);
                            break;
                        }
                        case "marketplaceId": {
                            builder.marketplaceId = property.isNull() ? null : mMarketplaceIDParser.parse(property);
                            break;
                        }
                        case "channelIds": {
                            builder.channelIds = property.isNull() ? null : mStationListParser.parse(property);
                            break;
                        }
                        case "configurationToken": {
                            builder.configurationToken = property.isNull() ? null : mStringParser.parse(property);
                            break;
                        }
                    }
                } catch (JsonContractException ex) {
                    // A failure here leaves the field null. For marketplaceId, channelIds or
                    // configurationToken, that null is then met by the checks after the loop
                    // rather than here.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, fieldName + " failed to parse when parsing GetSchedulesWithEntryCountRequest "
                                    + "so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                }
            }

            // Required fields are checked in this order once every key has been read, each check
            // naming the field and this parser. startingAt has no check because it is optional.
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.channelIds, this, "channelIds");
            JsonParsingUtils.checkNotNull(builder.configurationToken, this, "configurationToken");
            return new GetSchedulesWithEntryCountRequest(builder);
        }

        @Override
        public GetSchedulesWithEntryCountRequest parse(final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parsing or a required-field check throws.
            final Object traceObject = proxy.beginTrace("GetSchedulesWithEntryCountRequest:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        @Override
        public GetSchedulesWithEntryCountRequest parse(final JsonNode node)
        throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = proxy.beginTrace("GetSchedulesWithEntryCountRequest:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(traceObject);
            }
        }

        private GetSchedulesWithEntryCountRequest parseInternal(final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: the parser must already be on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Steps from the name to its value token, which the null test and the value
                // parsers read.
                parser.nextToken();
                final JsonToken nextToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "startingAt": {
                            // A JSON null for startingAt gives the same result as leaving the key
                            // out.
                            builder.startingAt = nextToken == JsonToken.VALUE_NULL ? null : mTimestampParser.parse(parser);
                            break;
                        }
                        case "marketplaceId": {
                            // The loop accepts an explicit null even for a required field; only
                            // the checks after it reject that null.
                            builder.marketplaceId = nextToken == JsonToken.VALUE_NULL ? null : mMarketplaceIDParser.parse(parser);
                            break;
                        }
                        case "channelIds": {
                            builder.channelIds = nextToken == JsonToken.VALUE_NULL ? null : mStationListParser.parse(parser);
                            break;
                        }
                        case "configurationToken": {
                            builder.configurationToken = nextToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        }
                        default: {
                            // Unknown keys are stepped over: skipChildren passes a whole nested
                            // object or array and leaves a scalar as is, keeping the loop aligned
                            // on field names.
                            parser.skipChildren();
                        }
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, fieldName + " failed to parse when parsing GetSchedulesWithEntryCountRequest "
                                    + "so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.channelIds, this, "channelIds");
            JsonParsingUtils.checkNotNull(builder.configurationToken, this, "configurationToken");
            return new GetSchedulesWithEntryCountRequest(builder);
        }
    }

    /**
     * Mutable, public staging area; any field may be null until the constructor checks it.
     */
    public static class Builder {
        public Date startingAt;

        public MarketPlaceID marketplaceId;

        public ImmutableList<String> channelIds;

        public String configurationToken;
    }

    /**
     * Absent when startingAt was missing, null or unparsable in the input.
     */
    public final Optional<Date> startingAt;

    public final MarketPlaceID marketplaceId;

    /**
     * The list from the builder is assigned directly, not copied; ImmutableList keeps it from
     * changing afterwards.
     */
    public final ImmutableList<String> channelIds;

    public final String configurationToken;

    public GetSchedulesWithEntryCountRequest(final Builder builder) {
        this.startingAt = Optional.fromNullable(builder.startingAt);

        // Preconditions.checkNotNull throws NullPointerException with the given message, so a
        // Builder missing any of the three required fields never yields an instance.
        this.marketplaceId = Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");

        this.channelIds = Preconditions.checkNotNull(builder.channelIds, "Unexpected null field: channelIds");

        this.configurationToken = Preconditions.checkNotNull(builder.configurationToken, "Unexpected null field: configurationToken");
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("startingAt", startingAt);
        helper.add("marketplaceId", marketplaceId);
        helper.add("channelIds", channelIds);
        helper.add("configurationToken", configurationToken);
        return helper.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetSchedulesWithEntryCountRequest)) {
            return false;
        }

        final GetSchedulesWithEntryCountRequest rhs = (GetSchedulesWithEntryCountRequest) obj;
        // Compares all four fields; startingAt is compared as an Optional, so two absent start
        // times are equal.
        return Objects.equal(this.startingAt, rhs.startingAt)
                && Objects.equal(this.marketplaceId, rhs.marketplaceId)
                && Objects.equal(this.channelIds, rhs.channelIds)
                && Objects.equal(this.configurationToken, rhs.configurationToken);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal requests hash alike.
        return Objects.hashCode(startingAt, marketplaceId, channelIds, configurationToken);
    }
}
