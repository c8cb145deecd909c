/*
 * Models the customer info of a live playback URL request as four optional strings, and parses it
 * from JSON. Parser fills a mutable Builder either by streaming tokens from a JsonParser or by
 * walking a JsonNode tree, and both paths then pass the Builder to the constructor, which wraps
 * each value in Optional. A field that is missing, JSON null or fails to parse ends up absent, and
 * unknown fields are ignored. Each public parse call is bracketed by a begin and end trace.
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
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Model object for the "CustomerInfo" fields of a live playback URLs request
 */
public class GetLivePlaybackUrlsCustomerInfo {
    /**
     * Never null: a builder value that was never set or is null becomes Optional.absent().
     */
    @Nonnull
    public final Optional<String> identityToken;
    @Nonnull
    public final Optional<String> geoToken;
    @Nonnull
    public final Optional<String> preferredLanguage;
    @Nonnull
    public final Optional<String> ip;

    /**
     * Reads the builder once, so changing the builder afterwards does not alter this object.
     */
    public GetLivePlaybackUrlsCustomerInfo(@Nonnull final Builder builder) {
        identityToken = Optional.fromNullable(builder.identityToken);
        geoToken = Optional.fromNullable(builder.geoToken);
        preferredLanguage = Optional.fromNullable(builder.preferredLanguage);
        ip = Optional.fromNullable(builder.ip);
    }

    /**
     * A plain mutable holder whose fields all start as null. Each parseInternal call creates a
     * fresh one and sets its fields one by one.
     */
    public static class Builder {
        @Nullable
        public String identityToken;
        @Nullable
        public String geoToken;
        public String preferredLanguage;
        public String ip;
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetLivePlaybackUrlsCustomerInfo)) {
            return false;
        }
        GetLivePlaybackUrlsCustomerInfo otherCustomerInfo = (GetLivePlaybackUrlsCustomerInfo)other;
        // Optional compares contents, so two instances built from equal strings are equal, and two
        // absent values match.
        return Objects.equal(identityToken, otherCustomerInfo.identityToken) &&
               Objects.equal(geoToken, otherCustomerInfo.geoToken) &&
               Objects.equal(preferredLanguage, otherCustomerInfo.preferredLanguage) &&
               Objects.equal(ip, otherCustomerInfo.ip);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(identityToken,
                geoToken,
                preferredLanguage,
                ip);
    }

    @Override
    public String toString() {
        // Each field prints as its Optional, for example ip=Optional.absent() when unset.
        return MoreObjects.toStringHelper(this)
                .add("identityToken", identityToken)
                .add("geoToken", geoToken)
                .add("preferredLanguage", preferredLanguage)
                .add("ip", ip)
                .toString();
    }

    /**
     * Helper to parse and build a {@link GetLivePlaybackUrlsCustomerInfo} object from Json
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsCustomerInfo> {
        /**
         * A single shared string parser, reused for all four fields.
         */
        public final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private GetLivePlaybackUrlsCustomerInfo parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must already sit on the object's opening brace; otherwise
            // JsonValidator.checkEqual rejects it before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                // Any token at this level that is not a field name is stepped over.
                if (token != JsonToken.FIELD_NAME) {
                    token = jp.nextToken();
                    continue;
                }

                // Get each field (a FIELD_NAME, and the associated value(s))
                final String name = jp.getCurrentName();
                // Advances from the field name onto its value, so fieldValueType below is the type
                // of that value.
                token = jp.nextToken();
                JsonToken fieldValueType = jp.getCurrentToken();

                try {
                    switch(name) {
                        case "identityToken":
                            // A JSON null is stored as null without calling the string parser, so
                            // it ends up absent. The other three fields follow the same pattern.
                            builder.identityToken =
                                    fieldValueType == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "geoToken":
                            builder.geoToken =
                                    fieldValueType == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "preferredLanguage":
                            builder.preferredLanguage =
                                    fieldValueType == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "ip":
                            builder.ip =
                                    fieldValueType == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        // skipChildren jumps to the matching end of an object or array value and
                        // does nothing for a scalar. As a result, the nextToken at the end of the
                        // loop lands after the whole unknown value.
                        default:
                            // If we find a field we don't recognize, skip it
                            jp.skipChildren();
                    }
                }
                catch (final JsonContractException jse) {
                    // A bad field is reported and left as it was, usually null, and the loop goes
                    // on. IOException and JsonParseException are not caught here and end the whole
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jse, name + " failed to parse when parsing GetLivePlaybackUrlsCustomerInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

                // Moves past the value just handled, onto the next field name or onto the token
                // that ends the object.
                token = jp.nextToken();
            }

            return new GetLivePlaybackUrlsCustomerInfo(builder);
        }

        @Override
        public GetLivePlaybackUrlsCustomerInfo parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace whether parsing returns or throws.
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetLivePlaybackUrlsCustomerInfo:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        @Override
        public GetLivePlaybackUrlsCustomerInfo parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetLivePlaybackUrlsCustomerInfo:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        private GetLivePlaybackUrlsCustomerInfo parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // Checks first that the node is a JSON object, before any builder is made.
            JsonParsingUtils.throwIfNotObject(jn, "GetLivePlaybackUrlsCustomerInfo");
            final Builder builder = new Builder();

            Iterator<String> fieldNameIterator = jn.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String name = fieldNameIterator.next();
                // The name comes from the node's own iterator, so get returns a node here. A JSON
                // null arrives as a null node and is caught by isNull.
                final JsonNode fieldValue = jn.get(name);

                try {
                    switch(name) {
                        case "identityToken":
                            builder.identityToken = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "geoToken":
                            builder.geoToken = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "preferredLanguage":
                            builder.preferredLanguage = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "ip":
                            builder.ip = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        // Nothing needs skipping here: the tree already holds the whole value, so
                        // unknown names are simply ignored.
                        default:
                            // If we find a field we don't recognize, skip it
                    }
                }
                catch (final JsonContractException jse) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jse, name + " failed to parse when parsing GetLivePlaybackUrlsCustomerInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }

            // Fields never seen stay null in the builder and become absent.
            return new GetLivePlaybackUrlsCustomerInfo(builder);
        }
    }

}
