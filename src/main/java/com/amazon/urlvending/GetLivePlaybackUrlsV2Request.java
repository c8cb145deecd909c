/*
 * Holds an immutable request for live playback URLs and reads it from JSON, either from a
 * streaming JsonParser or from an already parsed JsonNode tree. The Parser fills a mutable Builder
 * one field at a time, and the private constructor then wraps each reference field in an Optional.
 * Both parse entry points run the matching parseInternal inside a begin/end trace on the
 * ServiceTypesProxy singleton. A field that breaks its JSON contract is reported through that
 * singleton and skipped, so parsing goes on with whatever the builder already held for it.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.VideoQuality;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

public class GetLivePlaybackUrlsV2Request
{
    /**
     * Each Optional field is absent when its key was missing or its JSON value was null, and both
     * cases end up looking the same here.
     */
    public final Optional<String> playbackSessionTicket;
    public final Optional<GetLivePlaybackUrlsV2DeviceInfo> device;
    public final Optional<GetLivePlaybackUrlsV2AdsInfo> ads;
    public final Optional<VideoQuality> capVideoDefinition;
    public final Optional<String> requestTag;
    /**
     * False when the key is missing. It also stays false when the key held null, because that case
     * throws before anything is assigned.
     */
    public final boolean withDebugInfo;
    public final Optional<GetLivePlaybackUrlsV2CustomerInfo> customer;
    public final Optional<String> fulfillmentId;
    public final boolean returnProcessingMetadata;

    /**
     * Copies each builder value once, so later changes to the builder do not reach this object;
     * fromNullable turns every null reference into Optional.absent().
     */
    private GetLivePlaybackUrlsV2Request(final Builder builder)
    {
        playbackSessionTicket = Optional.fromNullable(builder.playbackSessionTicket);
        device = Optional.fromNullable(builder.device);
        ads = Optional.fromNullable(builder.ads);
        capVideoDefinition = Optional.fromNullable(builder.capVideoDefinition);
        requestTag = Optional.fromNullable(builder.requestTag);
        withDebugInfo = builder.withDebugInfo;
        customer = Optional.fromNullable(builder.customer);
        fulfillmentId = Optional.fromNullable(builder.fulfillmentId);
        returnProcessingMetadata = builder.returnProcessingMetadata;
    }

    /**
     * Compares all nine fields. Optional equality compares the wrapped values, and Objects.equal
     * autoboxes the two booleans.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        // An instanceof check, not a class check, so an instance of a subclass can compare equal.
        if(!(obj instanceof GetLivePlaybackUrlsV2Request))
        {
            return false;
        }

        final GetLivePlaybackUrlsV2Request rhs = (GetLivePlaybackUrlsV2Request) obj;
        return  Objects.equal(this.playbackSessionTicket, rhs.playbackSessionTicket) &&
                Objects.equal(this.device, rhs.device) &&
                Objects.equal(this.ads, rhs.ads) &&
                Objects.equal(this.capVideoDefinition, rhs.capVideoDefinition) &&
                Objects.equal(this.requestTag, rhs.requestTag) &&
                Objects.equal(this.withDebugInfo, rhs.withDebugInfo) &&
                Objects.equal(this.customer, rhs.customer) &&
                Objects.equal(this.fulfillmentId, rhs.fulfillmentId) &&
                Objects.equal(this.returnProcessingMetadata, rhs.returnProcessingMetadata);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same nine fields that equals compares, so objects that are equal get the same
        // hash.
        return Objects.hashCode(this.playbackSessionTicket, this.device, this.ads, this.capVideoDefinition, this.requestTag, this.withDebugInfo, this.customer, this.fulfillmentId, this.returnProcessingMetadata);
    }

    @Override
    public String toString()
    {
        // Values print as their Optional wrappers, for example Optional.absent() for an unset
        // ticket.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("playbackSessionTicket", this.playbackSessionTicket);
        helper.add("device", this.device);
        helper.add("ads", this.ads);
        helper.add("capVideoDefinition", this.capVideoDefinition);
        helper.add("requestTag", this.requestTag);
        helper.add("withDebugInfo", this.withDebugInfo);
        helper.add("customer", this.customer);
        helper.add("fulfillmentId", this.fulfillmentId);
        helper.add("returnProcessingMetadata", this.returnProcessingMetadata);
        return helper.toString();
    }

    /**
     * Mutable staging area with public fields. A null reference field means unset, and the
     * booleans default to false; no field is checked for validity here.
     */
    public static class Builder
    {
        public String playbackSessionTicket;
        public GetLivePlaybackUrlsV2DeviceInfo device;
        public GetLivePlaybackUrlsV2AdsInfo ads;
        public com.amazon.urlvending.types.VideoQuality capVideoDefinition;
        public String requestTag;
        public boolean withDebugInfo;
        public GetLivePlaybackUrlsV2CustomerInfo customer;
        public String fulfillmentId;
        public boolean returnProcessingMetadata;
        public Builder()
        {
        }
    }

    /**
     * Builds one sub-parser per nested type, all on the same ObjectMapper, and reuses them for
     * every request it parses.
     */
    public static class Parser
        extends JacksonJsonParserBase<GetLivePlaybackUrlsV2Request>
    {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final GetLivePlaybackUrlsV2DeviceInfo.Parser mGetLivePlaybackUrlsV2DeviceInfoParser;
        private final GetLivePlaybackUrlsV2AdsInfo.Parser mGetLivePlaybackUrlsV2AdsInfoParser;
        private final EnumParser<VideoQuality> mVideoQualitySupportedParser;
        /**
         * Points to the same StringParser instance as mStringParser; only the name differs.
         */
        private final SimpleParsers.StringParser mRequestTagParser = mStringParser;
        private final GetLivePlaybackUrlsV2CustomerInfo.Parser mGetLivePlaybackUrlsV2CustomerInfoParser;

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mGetLivePlaybackUrlsV2DeviceInfoParser = new GetLivePlaybackUrlsV2DeviceInfo.Parser(objectMapper);
            mGetLivePlaybackUrlsV2AdsInfoParser = new GetLivePlaybackUrlsV2AdsInfo.Parser(objectMapper);
            mVideoQualitySupportedParser = new EnumParser<>(VideoQuality.class);
            mGetLivePlaybackUrlsV2CustomerInfoParser = new GetLivePlaybackUrlsV2CustomerInfo.Parser(objectMapper);
        }

        /**
         * Precondition: the parser must be on START_OBJECT, or checkEqual rejects the input. Every
         * value branch must consume exactly its own value, so that the next nextToken lands on the
         * following field name or on the end of the object.
         */
        private GetLivePlaybackUrlsV2Request parseInternal(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new GetLivePlaybackUrlsV2Request.Builder();
            
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            com.fasterxml.jackson.core.JsonToken token;
            for (token = jp.nextToken(); 
                 com.amazon.avod.util.json.JsonValidator.isInsideObject(token); token = jp.nextToken())
            {
                // Tokens that are not field names are passed over, so only key tokens start a
                // branch.
                if (token != com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves onto the value, so both the null check and the sub-parsers see the value
                // token rather than the key.
                jp.nextToken();
                final com.fasterxml.jackson.core.JsonToken valueToken = jp.getCurrentToken();
                try
                {
                    switch (fieldName)
                    {
                    case "playbackSessionTicket":
                        // A JSON null is stored as null without calling the sub-parser. For
                        // example, {"playbackSessionTicket": null} gives Optional.absent(). If a
                        // key appears twice, the later value wins.
                        builder.playbackSessionTicket = (valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                        break;
                    
                    case "device":
                        builder.device = (valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? null : mGetLivePlaybackUrlsV2DeviceInfoParser.parse(jp);
                        break;
                    
                    case "ads":
                        builder.ads = (valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? null : mGetLivePlaybackUrlsV2AdsInfoParser.parse(jp);
                        break;
                    
                    case "capVideoDefinition":
                        builder.capVideoDefinition = (valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? null : mVideoQualitySupportedParser.parse(jp);
                        break;
                    
                    case "requestTag":
                        builder.requestTag = (valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? null : mRequestTagParser.parse(jp);
                        break;
                    
                    case "withDebugInfo":
                        // A primitive boolean cannot hold null, so this throws instead. The catch
                        // below logs the error, and withDebugInfo keeps its earlier value, false
                        // by default.
                        if (valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL)
                        {
                            throw new com.amazon.avod.util.json.JsonContractException("primitive field withDebugInfo can't be null");
                        }
                        builder.withDebugInfo = SimpleParsers.parsePrimitiveBoolean(jp);
                        break;
                    
                    case "customer":
                        builder.customer = (valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? null : mGetLivePlaybackUrlsV2CustomerInfoParser.parse(jp);
                        break;
                    
                    case "fulfillmentId":
                        builder.fulfillmentId = (valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                        break;
                    
                    case "returnProcessingMetadata":
                        // Same rule as withDebugInfo: a null returnProcessingMetadata is reported,
                        // and the field stays as it was.
                        if (valueToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL)
                        {
                            throw new com.amazon.avod.util.json.JsonContractException("primitive field returnProcessingMetadata can't be null");
                        }
                        builder.returnProcessingMetadata = SimpleParsers.parsePrimitiveBoolean(jp);
                        break;
                    
                    default:
                        // Unknown keys are ignored. skipChildren steps over a nested object or
                        // array so its inner field names are not read as this request's fields;
                        // for a scalar it does nothing, and the next nextToken moves past it.
                        jp.skipChildren();
                        break;
                    }
                }
                catch (final com.amazon.avod.util.json.JsonContractException jsonContractException)
                {
                    // Only JsonContractException is caught, so the loop goes on with the next
                    // field. IOException and JsonParseException still end the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, fieldName + " failed to parse when parsing GetLivePlaybackUrlsV2Request so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new GetLivePlaybackUrlsV2Request(builder);
        }

        /**
         * Tree version of the same field mapping. The input must be an object node, or
         * throwIfNotObject throws before the builder is created.
         */
        private GetLivePlaybackUrlsV2Request parseInternal(final JsonNode oc)
            throws IOException, JsonContractException
        {
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(oc, "GetLivePlaybackUrlsV2Request");
            final Builder builder = new GetLivePlaybackUrlsV2Request.Builder();
            final Iterator<String> itr = oc.fieldNames();
            while (itr.hasNext())
            {
                final String fieldName = itr.next();
                // Never null here, because the name came from this node's own fieldNames.
                final JsonNode valueNode = oc.get(fieldName);
                try
                {
                    switch (fieldName)
                    {
                    case "playbackSessionTicket":
                        // A JSON null node maps to null, and therefore to Optional.absent(),
                        // without calling the sub-parser.
                        builder.playbackSessionTicket = (valueNode.isNull()) ? null : mStringParser.parse(valueNode);
                        break;
                    
                    case "device":
                        builder.device = (valueNode.isNull()) ? null : mGetLivePlaybackUrlsV2DeviceInfoParser.parse(valueNode);
                        break;
                    
                    case "ads":
                        builder.ads = (valueNode.isNull()) ? null : mGetLivePlaybackUrlsV2AdsInfoParser.parse(valueNode);
                        break;
                    
                    case "capVideoDefinition":
                        builder.capVideoDefinition = (valueNode.isNull()) ? null : mVideoQualitySupportedParser.parse(valueNode);
                        break;
                    
                    case "requestTag":
                        builder.requestTag = (valueNode.isNull()) ? null : mRequestTagParser.parse(valueNode);
                        break;
                    
                    case "withDebugInfo":
                        // A null primitive throws, and the catch below logs it, leaving
                        // withDebugInfo false.
                        if (valueNode.isNull())
                        {
                            throw new com.amazon.avod.util.json.JsonContractException("primitive field withDebugInfo can't be null");
                        }
                        builder.withDebugInfo = SimpleParsers.parsePrimitiveBoolean(valueNode);
                        break;
                    
                    case "customer":
                        builder.customer = (valueNode.isNull()) ? null : mGetLivePlaybackUrlsV2CustomerInfoParser.parse(valueNode);
                        break;
                    
                    case "fulfillmentId":
                        builder.fulfillmentId = (valueNode.isNull()) ? null : mStringParser.parse(valueNode);
                        break;
                    
                    case "returnProcessingMetadata":
                        // A null returnProcessingMetadata is reported in the same way and stays
                        // false.
                        if (valueNode.isNull())
                        {
                            throw new com.amazon.avod.util.json.JsonContractException("primitive field returnProcessingMetadata can't be null");
                        }
                        builder.returnProcessingMetadata = SimpleParsers.parsePrimitiveBoolean(valueNode);
                        break;
                    
                    default:
                        // Unknown keys need no skipping in a tree, because each value is a
                        // separate node.
                        break;
                    }
                }
                catch (final com.amazon.avod.util.json.JsonContractException jsonContractException)
                {
                    // Logs the failing field name and goes on with the next key; the result is
                    // still built from the fields that parsed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, fieldName + " failed to parse when parsing GetLivePlaybackUrlsV2Request so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new GetLivePlaybackUrlsV2Request(builder);
        }

        @Override
        public GetLivePlaybackUrlsV2Request parse(final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            // The ":Parse" label tells streaming parses apart from tree parses in traces. The
            // finally block ends the trace even when parsing throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetLivePlaybackUrlsV2Request" + ":Parse");
            try
            {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public GetLivePlaybackUrlsV2Request parse(final JsonNode oc)
            throws IOException, JsonContractException
        {
            // Traced under ":ParseTree". As with the streaming entry point, endTrace runs on both
            // success and failure.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetLivePlaybackUrlsV2Request" + ":ParseTree");
            try
            {
                return parseInternal(oc);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
    }
}
