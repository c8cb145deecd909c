/*
 * Turns a JSON object into an immutable PlaybackSettings value with five optional fields:
 * callback, raw settings bytes, settings id, caching and format version. Each Parser entry point
 * opens a trace, fills a mutable Builder one recognised key at a time, closes the trace in a
 * finally block and then hands the Builder to the constructor, which wraps every null field as an
 * absent Optional. A key that fails with JsonContractException is logged and parsing goes on, so a
 * bad value leaves that field absent rather than failing the whole object. Unknown keys are
 * ignored by both the streaming and the tree path.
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

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * The server settings for this client.
 */
@Immutable
public class PlaybackSettings
{
    /**
     * The callback settings. Defines how a client can retrieve subsequent playback URLs.
     */
    @Nonnull
    public final Optional<Callback> callback;

    /**
     * Opaque settings bytes produced by the blob parser; absent when the key is missing, JSON
     * null, or fails to parse.
     */
    @Nonnull
    public final Optional<ByteBuffer> playbackSettings;

    @Nonnull
    public final Optional<String> settingsId;

    @Nonnull
    public final Optional<Caching> caching;

    @Nonnull
    public final Optional<String> formatVersion;
    
    /**
     * Copies each Builder field once, so later changes to the Builder do not reach this object;
     * none of the fields is required, and a Builder with nothing set gives five absent Optionals.
     */
    public PlaybackSettings(@Nonnull final Builder builder)
    {
        callback = Optional.fromNullable(builder.callback);
        playbackSettings = Optional.fromNullable(builder.playbackSettings);
        settingsId = Optional.fromNullable(builder.settingsId);
        caching = Optional.fromNullable(builder.caching);
        formatVersion = Optional.fromNullable(builder.formatVersion);
    }
    
    /**
     * Compares all five Optionals, so an absent field only equals another absent field; for
     * playbackSettings the ByteBuffer's own equals decides, which compares the remaining bytes
     * rather than identity.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PlaybackSettings)) {
            return false;
        }
        final PlaybackSettings other = (PlaybackSettings)obj;
        return Objects.equal(callback, other.callback)
                && Objects.equal(playbackSettings, other.playbackSettings)
                && Objects.equal(settingsId, other.settingsId)
                && Objects.equal(caching, other.caching)
                && Objects.equal(formatVersion, other.formatVersion);
    }
    
    
    
    /**
     * Hashes the same five fields that equals compares, so objects that are equal also hash
     * equally.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] { callback, playbackSettings, settingsId, caching, formatVersion });
    }
    
    @Override
    public String toString()
    {
        // add prints each Optional wrapper as it is, so absent fields still appear by name.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("callback", callback);
        helper.add("playbackSettings", playbackSettings);
        helper.add("settingsId", settingsId);
        helper.add("caching", caching);
        helper.add("formatVersion", formatVersion);
        return helper.toString();
    }
    
    /**
     * Builder for {@link PlaybackSettings}
     */
    public static class Builder
    {    
        /**
         * Public mutable fields left null by default; the parser assigns them as keys arrive and
         * the PlaybackSettings constructor reads them once.
         */
        public Callback callback;
        
        public ByteBuffer playbackSettings;
        
        public String settingsId;
        
        public Caching caching;
        
        public String formatVersion;
    
    }
    
    /**
    * Parser for {@link PlaybackSettings}
    */
    public static class Parser extends JacksonJsonParserBase<PlaybackSettings>
    {
        /**
         * Child parsers for the two nested object types are built from the same mapper in the
         * constructor, so one Parser instance can be reused across calls.
         */
        private final Caching.Parser mCachingParser;
        private final Callback.Parser mCallbackParser;
        /**
         * Shared singleton parsers for the blob and string fields; the string parser serves both
         * settingsId and formatVersion.
         */
        private final SimpleParsers.BlobParser mblobTargetParser = SimpleParsers.BlobParser.INSTANCE;
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            mCachingParser = new Caching.Parser(mapper);
            mCallbackParser = new Callback.Parser(mapper);

        }
        
        /**
         * Streaming entry point; the trace handle is closed in finally, so a trace opened here
         * also ends when parsing throws.
         */
        @Override
        public PlaybackSettings parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("PlaybackSettings:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
        /**
         * The parser must be positioned on the object's START_OBJECT token; the loop then reads
         * one key and its value per pass until the object ends.
         */
        private PlaybackSettings parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Rejects input whose current token is not the start of an object before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // Leaves the loop once the token no longer belongs to this object, e.g. its
                // closing END_OBJECT.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only a field name starts a value, so any other token at this level is passed
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the value so next holds its first token, which decides between a null
                // and a real value.
                parser.nextToken();
                final JsonToken next = parser.getCurrentToken();
                // Within the switch a repeated key overwrites the earlier value, and an explicit
                // JSON null sets the field back to null, i.e. absent.
                try {
	                        switch (fieldName) {
	                        
	                        case "callback": {
	                            final Callback tmp;
	                            if (next != JsonToken.VALUE_NULL) {
	                                tmp = mCallbackParser.parse(parser);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.callback = tmp;
	                            break;
	                        }
	                        
	                        case "playbackSettings": {
	                        
	                            final ByteBuffer tmp;
	                            if (next != JsonToken.VALUE_NULL) {
	                                tmp = mblobTargetParser.parse(parser);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.playbackSettings = tmp;
	                            break;
	                        }
	                        
	                        case "settingsId": {
	                        
	                            final String tmp;
	                            if (next != JsonToken.VALUE_NULL) {
	                                tmp = mstringTargetParser.parse(parser);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.settingsId = tmp;
	                            break;
	                        }
	                        
	                        case "caching": {
	                            final Caching tmp;
	                            if (next != JsonToken.VALUE_NULL) {
	                                tmp = mCachingParser.parse(parser);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.caching = tmp;
	                            break;
	                        }
	                        
	                        case "formatVersion": {
	                        
	                            final String tmp;
	                            if (next != JsonToken.VALUE_NULL) {
	                                tmp = mstringTargetParser.parse(parser);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.formatVersion = tmp;
	                            break;
	                        }
	                        // Unknown keys are skipped; skipChildren passes over a whole nested
	                        // object or array and does nothing for a scalar, so the next pass
	                        // starts at the following key.
	                        default : parser.skipChildren();
	                }
                } catch (final JsonContractException jpe) {
                    // A contract failure in one field is logged and the loop continues, leaving
                    // that Builder field as it was before this key, usually null.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jpe, fieldName + " failed to parse when parsing PlaybackSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No field is required here, so an empty object {} still yields a PlaybackSettings
            // with every field absent.
            return new PlaybackSettings(builder);
        }    
        
        
        
        /**
         * Tree entry point for an already parsed JsonNode, traced the same way as the streaming
         * entry point.
         */
        @Override
        public PlaybackSettings parse(final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("PlaybackSettings:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }
        /**
         * Walks the object's field names in the node's own order and applies the same key rules as
         * the streaming path.
         */
        private PlaybackSettings parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            // Fails up front if the node is not a JSON object, before a Builder is made.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackSettings");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // The value node for this key; a JSON null shows up as a node whose isNull is
                // true, not as Java null, which is why the cases test isNull.
                final JsonNode fieldNode = node.get(fieldName);
                try {
	                        switch (fieldName) {
	                        
	                        case "callback": {
	                            final Callback tmp;
	                            if (!fieldNode.isNull()) {
	                                tmp = mCallbackParser.parse(fieldNode);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.callback = tmp;
	                            break;
	                        }
	                        
	                        case "playbackSettings": {
	                        
	                            final ByteBuffer tmp;
	                            if (!fieldNode.isNull()) {
	                                tmp = mblobTargetParser.parse(fieldNode);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.playbackSettings = tmp;
	                            break;
	                        }
	                        
	                        case "settingsId": {
	                        
	                            final String tmp;
	                            if (!fieldNode.isNull()) {
	                                tmp = mstringTargetParser.parse(fieldNode);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.settingsId = tmp;
	                            break;
	                        }
	                        
	                        case "caching": {
	                            final Caching tmp;
	                            if (!fieldNode.isNull()) {
	                                tmp = mCachingParser.parse(fieldNode);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.caching = tmp;
	                            break;
	                        }
	                        
	                        case "formatVersion": {
	                        
	                            final String tmp;
	                            if (!fieldNode.isNull()) {
	                                tmp = mstringTargetParser.parse(fieldNode);
	                            }
	                            else {
	                                tmp = null;
	                            }
	                            builder.formatVersion = tmp;
	                            break;
	                        }
	                        // Unknown keys need no skipping in a tree, so they are simply ignored.
	                        default : 
                    }
                } catch (final JsonContractException jpe) {
                    // Logged and ignored in the same way as the streaming path, so both entry
                    // points return the same result for the same input.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jpe, fieldName + " failed to parse when parsing PlaybackSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new PlaybackSettings(builder);
        }
    }


}
