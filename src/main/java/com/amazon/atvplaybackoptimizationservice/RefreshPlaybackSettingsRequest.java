/*
 * Holds one required refresh token and builds it from JSON through a nested Parser that takes
 * either a Jackson tree or a streaming parser. Each public parse call brackets the matching
 * parseInternal between beginTrace and an endTrace in finally, so the trace is closed whether
 * parsing returns or throws. Each parseInternal fills a mutable Builder field by field, passes a
 * field's contract failure to the proxy's exception method and moves on, then null-checks
 * refreshToken before the private constructor checks it once more and builds the immutable result.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class RefreshPlaybackSettingsRequest {
    public final String refreshToken;
    /**
     * Preconditions.checkNotNull throws NullPointerException with this message when the builder's
     * token is null, so no instance exists without a token; the constructor is private, so
     * instances are built only from inside this class, here by the Parser.
     */
    private RefreshPlaybackSettingsRequest(@Nonnull final Builder b) {
        refreshToken = Preconditions.checkNotNull(b.refreshToken, "Unexpected null field: refreshToken");
    }
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof RefreshPlaybackSettingsRequest)) {
            return false;
        }
        RefreshPlaybackSettingsRequest o = (RefreshPlaybackSettingsRequest) other;
        return Objects.equal(refreshToken, o.refreshToken);
    }
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            refreshToken
        });
    }
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper s = MoreObjects.toStringHelper(this);
        s.add("refreshToken", refreshToken);
        return s.toString();
    }
    /**
     * Mutable holder the parsers fill one key at a time; refreshToken stays null until a
     * "refreshToken" key with a non-null value is read.
     */
    public static class Builder {
        public String refreshToken;
        public Builder() {
        }
    }
    public static class Parser extends JacksonJsonParserBase<RefreshPlaybackSettingsRequest> {
        private final SimpleParsers.StringParser mstringTargetParser;
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }
        @Override
        public RefreshPlaybackSettingsRequest parse(@Nonnull final JsonParser json)
            throws IOException, JsonParseException, JsonContractException {
                // endTrace sits in finally so the trace opened here is closed even when
                // parseInternal throws.
                ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
                Object strace = st.beginTrace("RefreshPlaybackSettingsRequest:Parse");
                try {
                return parseInternal(json);
            } finally {
                st.endTrace(strace);
            }
        }
        @Override
        public RefreshPlaybackSettingsRequest parse(@Nonnull final JsonNode json)
            throws IOException, JsonContractException {
                ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
                // Same tracing as the streaming entry point, under its own label so tree and
                // stream parses are told apart.
                Object strace = st.beginTrace("RefreshPlaybackSettingsRequest:ParseTree");
                try {
                return parseInternal(json);
            } finally {
                st.endTrace(strace);
            }
        }
        private RefreshPlaybackSettingsRequest parseInternal(@Nonnull final JsonNode json)
            throws IOException, JsonContractException {
                JsonParsingUtils.throwIfNotObject(json, "RefreshPlaybackSettingsRequest");
                final RefreshPlaybackSettingsRequest.Builder builder =
                    new RefreshPlaybackSettingsRequest.Builder();
                for (final Iterator<String> it = json.fieldNames(); it.hasNext();) {
                    final String blockName = it.next();
                    final JsonNode fieldNode = json.get(blockName);
                    try {
                        // No default branch: a tree already holds every value, so an unknown key
                        // needs no skipping and is ignored.
                        switch(blockName) {
                            case "refreshToken":
                                // An explicit JSON null stores null here, which the checks after
                                // the loop then treat like a missing key.
                                builder.refreshToken = fieldNode.isNull()
                                        ? null
                                        : mstringTargetParser.parse(fieldNode);
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Only JsonContractException is caught; the loop goes on to the next key,
                        // while an IOException still ends the parse. A refreshToken that fails
                        // here leaves the builder field null, so the input is still rejected after
                        // the loop.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, blockName + " failed to parse when parsing RefreshPlaybackSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Runs once every key is seen, so the key's position in the object does not
                // matter; the constructor's Preconditions check backs it up.
                JsonParsingUtils.checkNotNull(builder.refreshToken, this, "refreshToken");
                return new RefreshPlaybackSettingsRequest(builder);
            }
            private RefreshPlaybackSettingsRequest parseInternal(@Nonnull final JsonParser json)
            throws IOException, JsonParseException, JsonContractException {
                final RefreshPlaybackSettingsRequest.Builder builder =
                    new RefreshPlaybackSettingsRequest.Builder();
                // The caller must already have moved the stream onto the object's START_OBJECT
                // token, since this checks the current token instead of reading a new one.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, json.getCurrentToken(), json);
                while (JsonValidator.isInsideObject(json.nextToken())) {
                    final JsonToken token = json.getCurrentToken();
                    // Tokens other than FIELD_NAME are passed over; after a field name, nextToken
                    // moves onto its value so the switch and the null test see the value token.
                    if (token == JsonToken.FIELD_NAME) {
                        final String blockName = json.getCurrentName();
                        json.nextToken();
                        final JsonToken valueToken = json.getCurrentToken();
                        try {
                            switch(blockName) {
                                case "refreshToken":
                                    builder.refreshToken = valueToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mstringTargetParser.parse(json);
                                    break;
                                default:
                                    // skipChildren consumes a nested object or array through its
                                    // closing token and leaves a scalar in place, so the next
                                    // nextToken lands on the following field or the object's end.
                                    json.skipChildren();
                            }
                        } catch (JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, blockName + " failed to parse when parsing RefreshPlaybackSettingsRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }
                JsonParsingUtils.checkNotNull(builder.refreshToken, this, "refreshToken");
                return new RefreshPlaybackSettingsRequest(builder);
            }
        }
    }
