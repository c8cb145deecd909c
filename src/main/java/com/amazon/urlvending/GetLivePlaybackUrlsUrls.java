/*
 * Holds an immutable value with two optional parts, a manifest URL object and a tracking endpoint
 * string, and reads it from JSON either by streaming through a Jackson JsonParser or from an
 * already built JsonNode tree. Both public parse methods open a trace through the
 * ServiceTypesProxy singleton, delegate to a private parseInternal and close the trace in a
 * finally block. Each parseInternal fills a mutable Builder key by key, then the private
 * constructor wraps every Builder field with Optional.fromNullable, so a missing key or a JSON
 * null becomes Optional.absent(). equals, hashCode and toString all cover the same two fields.
 */
package com.amazon.urlvending;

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
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * POJO for GetLivePlaybackUrlsUrls Response.
 *
 */
public class GetLivePlaybackUrlsUrls {
    /**
     * Absent when the key was missing, was JSON null, or its nested parse failed before anything
     * was stored.
     */
    public final Optional<ManifestUrl> manifest;
    public final Optional<String> adsTrackingEndpoint;

    private GetLivePlaybackUrlsUrls(@Nonnull final Builder builder) {
        // fromNullable turns the Builder's null, which means never set, into Optional.absent(), so
        // callers never see a null field.
        this.manifest = Optional.fromNullable(builder.manifest);
        this.adsTrackingEndpoint = Optional.fromNullable(builder.adsTrackingEndpoint);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
           return true;
        }
        if (!(o instanceof GetLivePlaybackUrlsUrls)) {
            return false;
        }
        final GetLivePlaybackUrlsUrls getLivePlaybackUrlsUrls = (GetLivePlaybackUrlsUrls) o;

        // Optional instances compare by content, so two values parsed from the same JSON are equal
        // even though each was built separately.
        return Objects.equal(manifest, getLivePlaybackUrlsUrls.manifest)
                && Objects.equal(adsTrackingEndpoint, getLivePlaybackUrlsUrls.adsTrackingEndpoint);
    }

    @Override
    public int hashCode() {
        // Hashes the fields in a fixed order and stays consistent with equals, which compares the
        // same two fields.
        return Arrays.hashCode(new Object[] { manifest, adsTrackingEndpoint });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("manifest", manifest);
        toStringHelper.add("adsTrackingEndpoint", adsTrackingEndpoint);

        return toStringHelper.toString();
    }

    /**
     * A Parser implementation for GetLivePlaybackUrlsUrls.
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsUrls> {
        /**
         * Built from the same mapper as this parser so that nested manifest objects are parsed
         * with the same configuration.
         */
        public final ManifestUrl.Parser mManifestUrlParser;
        public final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            this.mManifestUrlParser = new ManifestUrl.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public GetLivePlaybackUrlsUrls parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The handle returned here must be handed back to endTrace; the finally block below
            // does this even when parsing throws.
            final Object traceHandle = proxy.beginTrace("GetLivePlaybackUrlsUrls:Parse");

            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        @Override
        public GetLivePlaybackUrlsUrls parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("GetLivePlaybackUrlsUrls:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        private GetLivePlaybackUrlsUrls parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must already have advanced the parser onto the opening
            // brace, otherwise checkEqual rejects the input before any field is read.
            JsonValidator.checkEqual(
                    JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Each call to nextToken moves forward; the loop ends once isInsideObject reports the
            // token that closes this object.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // We only care about object fields
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentName = jsonParser.getCurrentName();

                // Moves onto the value so that the sub-parser sees it as the current token;
                // nextToken is compared with VALUE_NULL before a parser is called.
                final JsonToken nextToken = jsonParser.nextToken();

                try {
                    switch (currentName) {
                    case "manifest":
                        builder.manifest = nextToken == JsonToken.VALUE_NULL
                                ? null : mManifestUrlParser.parse(jsonParser);
                        break;
                    case "adsTrackingEndpoint":
                        builder.adsTrackingEndpoint = nextToken == JsonToken.VALUE_NULL
                                ? null : mStringParser.parse(jsonParser);
                        break;
                    default:
                        // Consumes a nested object or array under an unknown key so the loop
                        // resumes at the next field of this object; for a scalar value it moves
                        // nothing.
                        jsonParser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught: the field keeps whatever the builder
                    // held before, it is reported, and the loop goes on, while other IOExceptions
                    // still propagate to the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, currentName
                            + " failed to parse when parsing GetLivePlaybackUrlsUrls"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            return new GetLivePlaybackUrlsUrls(builder);
        }

        private GetLivePlaybackUrlsUrls parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The tree path needs no token positioning, so its only precondition is that the node
            // is a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "GetLivePlaybackUrlsUrls");

            final Builder builder = new Builder();

            final Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                final String currentName = fields.next();
                final JsonNode value = node.get(currentName);

                try {
                    switch (currentName) {
                    case "manifest":
                        builder.manifest = value.isNull()
                                ? null : mManifestUrlParser.parse(value);
                        break;
                    case "adsTrackingEndpoint":
                        builder.adsTrackingEndpoint = value.isNull()
                                ? null : mStringParser.parse(value);
                        break;
                    default:
                        // Unknown keys need no skipping here because the whole tree has already
                        // been read.
                        break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, currentName
                            + " failed to parse when parsing GetLivePlaybackUrlsUrls"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            return new GetLivePlaybackUrlsUrls(builder);
        }
    }

    /**
     * A Builder for GetLivePlaybackUrlsUrls.
     */
    public static class Builder {
        /**
         * Public mutable fields, where null means unset; a later occurrence of the same key
         * overwrites an earlier one.
         */
        public ManifestUrl manifest;
        public String adsTrackingEndpoint;
    }
}
