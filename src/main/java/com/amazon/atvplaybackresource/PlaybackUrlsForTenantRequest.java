/*
 * Reads a JSON object into an immutable PlaybackUrlsForTenantRequest holding an optional user
 * agent and three required strings: PID, marketplaceId and deviceTypeId. Each Parser entry point
 * opens a trace, collects keys into a mutable Builder, closes the trace in finally, and runs
 * not-null checks on the three required Builder fields before it builds the object. The
 * constructor checks those three fields again with Preconditions, so a Builder filled by hand is
 * held to the same rule. A key whose value fails with JsonContractException is logged and skipped;
 * if that key is required, its field stays null and the checks after the loop then apply to it.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * The request parameters for fetching playback URLs for a tenant.
 */
@Immutable
public class PlaybackUrlsForTenantRequest
{
    /**
     * User agent of device.
     */
    @Nonnull
    public final Optional<String> userAgent;
    
    /**
     * The Device Identifier
     */
    @Nonnull
    public final String PID;
    
    /**
     * The Marketplace Identifier
     */
    @Nonnull
    public final String marketplaceId;
    
    /**
     * The Device Type Identifier
     */
    @Nonnull
    public final String deviceTypeId;
    
    /**
     * Only userAgent may be missing and becomes an absent Optional; PID, marketplaceId and
     * deviceTypeId must be non-null, or Preconditions.checkNotNull throws NullPointerException
     * naming the field.
     */
    public PlaybackUrlsForTenantRequest(@Nonnull final Builder builder)
    {
        userAgent = Optional.fromNullable(builder.userAgent);
        PID = Preconditions.checkNotNull(builder.PID, "Unexpected null field: PID");

        marketplaceId = Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");

        deviceTypeId = Preconditions.checkNotNull(builder.deviceTypeId, "Unexpected null field: deviceTypeId");

    }
    
    /**
     * Compares the optional user agent and the three required strings; since the required fields
     * are never null after construction, the checks here amount to plain string equality.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlaybackUrlsForTenantRequest)) {
            return false;
        }
        final PlaybackUrlsForTenantRequest other = (PlaybackUrlsForTenantRequest)obj;
        return Objects.equal(userAgent, other.userAgent)
                && Objects.equal(PID, other.PID)
                && Objects.equal(marketplaceId, other.marketplaceId)
                && Objects.equal(deviceTypeId, other.deviceTypeId);
    }
    
    
    
    /**
     * Hashes the same four fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] { userAgent, PID, marketplaceId, deviceTypeId });
    }
    
    /**
     * The user agent is printed as its Optional wrapper, so an absent one still appears by name
     * next to the three plain strings.
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("userAgent", userAgent);
        helper.add("PID", PID);
        helper.add("marketplaceId", marketplaceId);
        helper.add("deviceTypeId", deviceTypeId);
        return helper.toString();
    }
    
    /**
     * Builder for {@link PlaybackUrlsForTenantRequest}
     */
    public static class Builder
    {    
        /**
         * Public mutable fields left null by default; the three required ones must be set before
         * the PlaybackUrlsForTenantRequest constructor runs.
         */
        public String userAgent;
        
        public String PID;
        
        public String marketplaceId;
        
        public String deviceTypeId;
    
    }
    
    /**
    * Parser for {@link PlaybackUrlsForTenantRequest}
    */
    public static class Parser extends JacksonJsonParserBase<PlaybackUrlsForTenantRequest>
    {
        /**
         * One shared string parser decodes all four fields, since every field here is a string.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
        }
        
        /**
         * Streaming entry point; ending the trace in finally also covers the case where the
         * required-field checks reject the input.
         */
        @Override
        public PlaybackUrlsForTenantRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("PlaybackUrlsForTenantRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
        /**
         * The parser must sit on START_OBJECT; each pass of the loop reads one key and its value,
         * and the loop stops when the object ends.
         */
        private PlaybackUrlsForTenantRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // Stops at the first token that no longer belongs to this object, such as its
                // closing END_OBJECT.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps onto the value so next is its first token; a JSON null leaves the field
                // null without calling the string parser.
                parser.nextToken();
                final JsonToken next = parser.getCurrentToken();
                try {
	                        // A repeated key overwrites the earlier value, and a later JSON null
	                        // clears it, so e.g. "PID":"a" followed by "PID":null ends with a null
	                        // PID that the checks after the loop then act on.
	                        switch (fieldName) {
	                        
	                        case "userAgent": {
	                        
	                            final String tmp;
	                            if (next != JsonToken.VALUE_NULL) {
	                                tmp = mstringTargetParser.parse(parser);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.userAgent = tmp;
	                            break;
	                        }
	                        
	                        case "PID": {
	                        
	                            final String tmp;
	                            if (next != JsonToken.VALUE_NULL) {
	                                tmp = mstringTargetParser.parse(parser);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.PID = tmp;
	                            break;
	                        }
	                        
	                        case "marketplaceId": {
	                        
	                            final String tmp;
	                            if (next != JsonToken.VALUE_NULL) {
	                                tmp = mstringTargetParser.parse(parser);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.marketplaceId = tmp;
	                            break;
	                        }
	                        
	                        case "deviceTypeId": {
	                        
	                            final String tmp;
	                            if (next != JsonToken.VALUE_NULL) {
	                                tmp = mstringTargetParser.parse(parser);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.deviceTypeId = tmp;
	                            break;
	                        }
	                        // Unknown keys are skipped whole; skipChildren jumps over a nested
	                        // object or array and does nothing for a scalar value.
	                        default : parser.skipChildren();
	                }
                } catch (final JsonContractException jpe) {
                    // The failure is logged and parsing continues; the field keeps its previous
                    // value, so a first bad PID leaves PID null.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jpe, fieldName + " failed to parse when parsing PlaybackUrlsForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run only after every key has been read, since a required key may appear
            // anywhere in the object; they cover a missing key, an explicit null and a value that
            // failed to parse alike.
            JsonParsingUtils.checkNotNull(builder.PID, this, "PID");
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return new PlaybackUrlsForTenantRequest(builder);
        }    
        
        
        
        /**
         * Tree entry point for an already parsed JsonNode, traced separately from the streaming
         * one.
         */
        @Override
        public PlaybackUrlsForTenantRequest parse(final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("PlaybackUrlsForTenantRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
        /**
         * Iterates the object's field names in node order and applies the same key rules and
         * required-field checks as the streaming path.
         */
        private PlaybackUrlsForTenantRequest parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackUrlsForTenantRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // A JSON null arrives as a node with isNull true, which the cases below test,
                // rather than as Java null.
                final JsonNode fieldNode = node.get(fieldName);
                try {
	                        switch (fieldName) {
	                        
	                        case "userAgent": {
	                        
	                            final String tmp;
	                            if (!fieldNode.isNull()) {
	                                tmp = mstringTargetParser.parse(fieldNode);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.userAgent = tmp;
	                            break;
	                        }
	                        
	                        case "PID": {
	                        
	                            final String tmp;
	                            if (!fieldNode.isNull()) {
	                                tmp = mstringTargetParser.parse(fieldNode);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.PID = tmp;
	                            break;
	                        }
	                        
	                        case "marketplaceId": {
	                        
	                            final String tmp;
	                            if (!fieldNode.isNull()) {
	                                tmp = mstringTargetParser.parse(fieldNode);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.marketplaceId = tmp;
	                            break;
	                        }
	                        
	                        case "deviceTypeId": {
	                        
	                            final String tmp;
	                            if (!fieldNode.isNull()) {
	                                tmp = mstringTargetParser.parse(fieldNode);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.deviceTypeId = tmp;
	                            break;
	                        }
	                        // Unknown keys are ignored; a tree needs no token skipping.
	                        default : 
                    }
                } catch (final JsonContractException jpe) {
                    // Same recovery as the streaming path: log the failure and keep reading the
                    // remaining keys.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jpe, fieldName + " failed to parse when parsing PlaybackUrlsForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // As in the streaming path, the required fields are checked only after the loop, so
            // key order does not matter.
            JsonParsingUtils.checkNotNull(builder.PID, this, "PID");
            JsonParsingUtils.checkNotNull(builder.marketplaceId, this, "marketplaceId");
            JsonParsingUtils.checkNotNull(builder.deviceTypeId, this, "deviceTypeId");

            return new PlaybackUrlsForTenantRequest(builder);
        }
    }


}
