/*
 * Holds a request for ratings of linear airings and reads it from JSON. A caller fills the mutable
 * Builder, and the constructor copies it into final fields. It rejects a null airingIds or
 * videoTerritory and wraps regulatoryTerritory in an Optional. Parser has two routes to the same
 * Builder: a streaming route over a JsonParser and a tree route over a JsonNode. Each route is
 * timed by a trace on the ServiceTypesProxy singleton. Both routes log a field that breaks its
 * contract and keep going, then check the two required fields before building.
 */
package com.amazon.atv.schedule.distribution;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;

public class GetRatingsForLinearAiringsRequest {
    /**
     * Mutable staging area that the parsers fill one field at a time; null means the key was not
     * seen or was sent as JSON null. The constructor copies its references into final fields, so
     * changing the builder afterwards does not change the built request.
     */
    public static class Builder
    {
        public ImmutableList<java.lang.String> airingIds;
        public java.lang.String videoTerritory;
        public java.lang.String regulatoryTerritory;

    }

    public final ImmutableList<java.lang.String> airingIds;
    public final java.lang.String videoTerritory;
    /**
     * Absent whenever the builder held null, whether the key was missing or was sent as JSON null.
     */
    public final Optional<java.lang.String> regulatoryTerritory;

    /**
     * Preconditions throws NullPointerException naming the field if either required field is null;
     * regulatoryTerritory is the only field allowed to be null here.
     */
    public GetRatingsForLinearAiringsRequest(final Builder builder)
    {
        this.airingIds = Preconditions.checkNotNull(builder.airingIds, "Unexpected null field: airingIds");
        this.videoTerritory = Preconditions.checkNotNull(builder.videoTerritory, "Unexpected null field: videoTerritory");
        this.regulatoryTerritory = Optional.fromNullable(builder.regulatoryTerritory);
    }

    @Override
    public boolean equals(final java.lang.Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof GetRatingsForLinearAiringsRequest)) {
            return false;
        }

        final GetRatingsForLinearAiringsRequest other = (GetRatingsForLinearAiringsRequest)obj;
        // Equal only when all three fields match by Objects.equal; regulatoryTerritory compares
        // Optionals, so two absent values count as equal.
        return !(!Objects.equal(airingIds, other.airingIds) ||
                 !Objects.equal(videoTerritory, other.videoTerritory) ||
                 !Objects.equal(regulatoryTerritory, other.regulatoryTerritory));
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, in the same order, so equal requests
        // share a hash code.
        return Arrays.hashCode(new java.lang.Object[]{airingIds, videoTerritory, regulatoryTerritory});
    }

    @Override
    public java.lang.String toString()
    {
        return MoreObjects.toStringHelper(this).add("airingIds", airingIds).add("videoTerritory", videoTerritory).add("regulatoryTerritory", regulatoryTerritory).toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetRatingsForLinearAiringsRequest>
    {
        /**
         * Built once per Parser and reused on every call; it turns a JSON array into an
         * ImmutableList of strings.
         */
        private final ListParser<java.lang.String> mAiringIdListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        /**
         * One string parser serves both territory fields.
         */
        private final SimpleParsers.StringParser mTerritoryParser = SimpleParsers.StringParser.INSTANCE;
        public Parser(final ObjectMapper aObjectMapper)
        {
            super(aObjectMapper);
        }
        private GetRatingsForLinearAiringsRequest parseInternal(final JsonNode contents) throws IOException, JsonContractException
        {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(contents, "GetRatingsForLinearAiringsRequest");
            final GetRatingsForLinearAiringsRequest.Builder builder = new GetRatingsForLinearAiringsRequest.Builder();
            // Names other than the three known ones match no case and are ignored, since this
            // switch has no default.
            for (final java.lang.String name : (Iterable<java.lang.String>)contents::fieldNames)
            {
                final JsonNode child = contents.get(name);
                try
                {
                    switch (name)
                    {
                        case "airingIds":
                        {
                            // JSON null stores null, so a null airingIds later fails the required
                            // check just as a missing key does.
                            builder.airingIds = child.isNull() ? null : mAiringIdListParser.parse(child);
                            break;
                        }
                        case "videoTerritory":
                        {
                            builder.videoTerritory = child.isNull() ? null : mTerritoryParser.parse(child);
                            break;
                        }
                        case "regulatoryTerritory":
                        {
                            // Null leaves the field absent in the built request; for example
                            // {"regulatoryTerritory": null} gives Optional.absent().
                            builder.regulatoryTerritory = child.isNull() ? null : mTerritoryParser.parse(child);
                            break;
                        }
                    }
                }
                catch (JsonContractException aException)
                {
                    // A contract failure in one field is reported, and the loop moves on to the
                    // next name. The builder keeps whatever that field held before, which is null
                    // if nothing was set.
                    final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    lProxy.exception(aException, name + " failed to parse when parsing GetRatingsForLinearAiringsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // The required fields are checked only after every name has been read, so their order
            // in the JSON does not matter.
            JsonParsingUtils.checkNotNull(builder.airingIds, this, "airingIds");
            JsonParsingUtils.checkNotNull(builder.videoTerritory, this, "videoTerritory");
            return new GetRatingsForLinearAiringsRequest(builder);
        }

        @Override
        public GetRatingsForLinearAiringsRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            // Streaming entry point; endTrace sits in finally, so the trace closes even when
            // parsing throws.
            final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object lTrace = lProxy.beginTrace("GetRatingsForLinearAiringsRequest:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally 
            { 
                lProxy.endTrace(lTrace);
            }
        }

        private GetRatingsForLinearAiringsRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final GetRatingsForLinearAiringsRequest.Builder builder = new GetRatingsForLinearAiringsRequest.Builder();
            // The parser must already be on the object's START_OBJECT token; tokens are then
            // consumed until that object ends.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass advances one token, and isInsideObject decides when the enclosing object
            // has finished.
            while (JsonValidator.isInsideObject(parser.nextToken()))
            {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME)
                {
                    final java.lang.String name = parser.getCurrentName();
                    // Moves from the field name onto its value, so the value parsers start on the
                    // value token.
                    parser.nextToken();
                    JsonToken token = parser.getCurrentToken();
                    try
                    {
                        switch (name)
                        {
                            case "airingIds":
                            {
                                builder.airingIds = (token == JsonToken.VALUE_NULL ? null : mAiringIdListParser.parse(parser));
                                break;
                            }
                            case "videoTerritory":
                            {
                                // A repeated key overwrites the earlier value: two videoTerritory
                                // keys "US" then "GB" leave "GB". If the second one fails its
                                // contract, "US" stays.
                                builder.videoTerritory = (token == JsonToken.VALUE_NULL ? null : mTerritoryParser.parse(parser));
                                break;
                            }
                            case "regulatoryTerritory":
                            {
                                builder.regulatoryTerritory = (token == JsonToken.VALUE_NULL ? null : mTerritoryParser.parse(parser));
                                break;
                            }
                            default:
                            {
                                // Skips the whole value of an unknown key, including any nested
                                // array or object, so the next nextToken lands on the following
                                // field name. For a scalar value, skipChildren moves nothing.
                                parser.skipChildren();
                                break;
                            }
                        }
                    }
                    catch (JsonContractException aException)
                    {
                        final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        lProxy.exception(aException, name + " failed to parse when parsing GetRatingsForLinearAiringsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.airingIds, this, "airingIds");
            JsonParsingUtils.checkNotNull(builder.videoTerritory, this, "videoTerritory");
            return new GetRatingsForLinearAiringsRequest(builder);
        }

        @Override
        public GetRatingsForLinearAiringsRequest parse(final JsonNode contents) throws IOException, JsonContractException
        {
            final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate trace name tells tree parses apart from streaming ones.
            final Object lTrace = lProxy.beginTrace("GetRatingsForLinearAiringsRequest:ParseTree");
            try
            {
                return parseInternal(contents);
            }
            finally 
            { 
                lProxy.endTrace(lTrace);
            }
        }
    }
}
