/*
 * Models a settings reply in which every field may be absent and builds it from JSON through a
 * nested Parser that accepts a Jackson tree or a streaming parser. Both entry points wrap the
 * matching parseInternal between beginTrace and an endTrace in finally. Each parseInternal sets
 * Builder fields from known keys, handing objects to Callback.Parser and Caching.Parser, strings
 * to a shared StringParser and the playbackSettings value to a BlobParser, and passes a field's
 * contract failure to the proxy's exception method before going on. No presence check runs, so an
 * empty object yields a response with every field absent.
 */
package com.amazon.atvplaybackoptimizationservice;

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

/**
 * This class represents the SettingsResponse data model object.
 */
public class SettingsResponse {
    /**
     * Callback status of the request.
     */
    public final Optional<Callback> callback;
    /**
     * Id of the particular settings object.
     */
    public final Optional<String> settingsId;
    /**
     * Like the other fields, absent when the key was missing, explicitly null, or failed to parse.
     */
    public final Optional<String> formatVersion;
    /**
     * Contains caching information related to the Settings Response.
     */
    public final Optional<Caching> caching;
    /**
     * Contains the playback settings.
     */
    public final Optional<ByteBuffer> playbackSettings;
    /**
     * Optional.fromNullable turns each null builder field into Optional.absent(), so a missing
     * key, an explicit JSON null and a field dropped after a contract failure all end up the same;
     * no field is required.
     */
    private SettingsResponse(@Nonnull final Builder b) {
        callback = Optional.fromNullable(b.callback);
        settingsId = Optional.fromNullable(b.settingsId);
        formatVersion = Optional.fromNullable(b.formatVersion);
        caching = Optional.fromNullable(b.caching);
        playbackSettings = Optional.fromNullable(b.playbackSettings);
    }
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SettingsResponse)) {
            return false;
        }
        SettingsResponse o = (SettingsResponse) other;
        // Optional equality delegates to the wrapped values; for playbackSettings,
        // ByteBuffer.equals compares only the bytes between position and limit, so reading the
        // buffer with relative gets changes the outcome.
        final boolean isEqual =
                Objects.equal(callback, o.callback) &&
                Objects.equal(settingsId, o.settingsId) &&
                Objects.equal(formatVersion, o.formatVersion) &&
                Objects.equal(caching, o.caching) &&
                Objects.equal(playbackSettings, o.playbackSettings);
        return isEqual;
    }
    @Override
    public int hashCode() {
        // Hashes the five Optional wrappers in the order equals compares them; the ByteBuffer hash
        // also depends on its remaining bytes, so it shifts if the buffer's position moves.
        return Arrays.hashCode(new Object[] {
                callback,
                settingsId,
                formatVersion,
                caching,
                playbackSettings
            });
    }
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper s = MoreObjects.toStringHelper(this);
        s.add("callback", callback);
        s.add("settingsId", settingsId);
        s.add("formatVersion", formatVersion);
        s.add("caching", caching);
        s.add("playbackSettings", playbackSettings);
        return s.toString();
    }
    /**
     * Mutable holder filled by the parsers; any field left null becomes an absent Optional in the
     * constructor.
     */
    public static class Builder {
        public Callback callback;
        public String settingsId;
        public String formatVersion;
        public Caching caching;
        public ByteBuffer playbackSettings;
        public Builder() {
        }
    }
    public static class Parser extends JacksonJsonParserBase<SettingsResponse> {
        /**
         * The nested parsers are created once per Parser with the same ObjectMapper and reused on
         * every call; the string and blob parsers are shared singletons.
         */
        private final Callback.Parser mCallbackParser;
        private final SimpleParsers.BlobParser mblobTargetParser;
        private final Caching.Parser mCachingParser;
        private final SimpleParsers.StringParser mstringTargetParser;
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mCallbackParser = new Callback.Parser(mapper);
            mblobTargetParser = SimpleParsers.BlobParser.INSTANCE;
            mCachingParser = new Caching.Parser(mapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }
        @Override
        public SettingsResponse parse(@Nonnull final JsonParser json) throws IOException, JsonParseException,
            JsonContractException {
                ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
                Object strace = st.beginTrace("SettingsResponse:Parse");
                try {
                return parseInternal(json);
            } finally {
                st.endTrace(strace);
            }
        }
        @Override
        public SettingsResponse parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
                ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
                // Tree entry point, traced under its own label so tree and streaming parses can be
                // told apart.
                Object strace = st.beginTrace("SettingsResponse:ParseTree");
                try {
                return parseInternal(json);
            } finally {
                st.endTrace(strace);
            }
        }
        private SettingsResponse parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "SettingsResponse");
            final SettingsResponse.Builder builder = new SettingsResponse.Builder();
            for (final Iterator<String> it = json.fieldNames(); it.hasNext();) {
                final String blockName = it.next();
                final JsonNode fieldNode = json.get(blockName);
                try {
                    // Unknown keys match no case and are ignored; the tree already holds their
                    // values, so nothing needs skipping.
                    switch(blockName) {
                        case "callback":
                            builder.callback = fieldNode.isNull() ? null : mCallbackParser.parse(fieldNode);
                            break;
                        case "settingsId":
                            builder.settingsId = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        case "formatVersion":
                            builder.formatVersion = fieldNode.isNull() ? null : mstringTargetParser.parse(fieldNode);
                            break;
                        case "caching":
                            builder.caching = fieldNode.isNull() ? null : mCachingParser.parse(fieldNode);
                            break;
                        case "playbackSettings":
                            builder.playbackSettings =
                                fieldNode.isNull() ? null : mblobTargetParser.parse(fieldNode);
                            break;
                    }
                } catch (JsonContractException e) {
                    // A contract failure in one field leaves that builder field as it was,
                    // normally null, so only that field comes out absent while the rest of the
                    // object still parses; IOException is not caught.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, blockName + " failed to parse when parsing SettingsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No required-field check: the builder goes straight to the constructor.
            return new SettingsResponse(builder);
        }
        private SettingsResponse parseInternal(@Nonnull final JsonParser json)
            throws IOException, JsonParseException, JsonContractException {
                final SettingsResponse.Builder builder = new SettingsResponse.Builder();
                // The stream must already sit on the object's START_OBJECT token when this is
                // called; the loop then reads tokens until JsonValidator reports that the object
                // has ended.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, json.getCurrentToken(), json);
                while (JsonValidator.isInsideObject(json.nextToken())) {
                    final JsonToken token = json.getCurrentToken();
                    if (token == JsonToken.FIELD_NAME) {
                        final String blockName = json.getCurrentName();
                        // Moves from the field name onto its value, so each sub-parser and the
                        // VALUE_NULL test see the value's first token.
                        json.nextToken();
                        final JsonToken valueToken = json.getCurrentToken();
                        try {
                            // A repeated key overwrites the earlier value, so the last occurrence
                            // of each field is the one kept.
                            switch(blockName) {
                                case "callback":
                                    // The loop relies on each sub-parser leaving the stream on the
                                    // last token of the value it read, so the next nextToken
                                    // reaches the following field name or the object's end.
                                    builder.callback = valueToken == JsonToken.VALUE_NULL ? null : mCallbackParser.parse(json);
                                    break;
                                case "settingsId":
                                    builder.settingsId = valueToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(json);
                                    break;
                                case "formatVersion":
                                    builder.formatVersion = valueToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(json);
                                    break;
                                case "caching":
                                    builder.caching = valueToken == JsonToken.VALUE_NULL ? null : mCachingParser.parse(json);
                                    break;
                                case "playbackSettings":
                                    builder.playbackSettings =
                                        valueToken == JsonToken.VALUE_NULL ? null : mblobTargetParser.parse(json);
                                    break;
                                default:
                                    // For unknown keys, skipChildren consumes a nested object or
                                    // array through its closing token and leaves a scalar in
                                    // place, keeping the loop aligned on field names.
                                    json.skipChildren();
                            }
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, blockName + " failed to parse when parsing SettingsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }
                return new SettingsResponse(builder);
            }
        }
    }
