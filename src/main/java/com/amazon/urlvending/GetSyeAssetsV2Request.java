/*
 * Models a request carrying eight optional strings and one optional Boolean, and reads it from
 * JSON either by streaming through a Jackson JsonParser or from a JsonNode tree. Each public parse
 * method wraps a private parseInternal in a trace begun and ended on the ServiceTypesProxy
 * singleton, with the end call in finally. Both parseInternal variants copy recognised keys into a
 * mutable Builder and then call the private constructor, which wraps each field in
 * Optional.fromNullable. For example, {"deviceId":"d1","optOutAdTracking":null} yields deviceId
 * present as "d1" and every other field absent, including optOutAdTracking. equals, hashCode and
 * toString all cover all nine fields.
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
 * POJO for GetSyeAssetsV2Request Request.
 *
 */
public class GetSyeAssetsV2Request {
    public final Optional<String> deviceCapabilityInfo;
    public final Optional<String> deviceTypeId;
    public final Optional<String> playbackSessionTicket;
    public final Optional<String> identityContext;
    public final Optional<String> geoToken;
    public final Optional<String> advertisingId;
    /**
     * Boxed Boolean inside Optional, so there are three states: absent, true or false; a JSON
     * false is kept as a present false and is not treated as missing.
     */
    public final Optional<Boolean> optOutAdTracking;
    public final Optional<String> userAgent;
    public final Optional<String> deviceId;

    /**
     * Only the Parser creates instances, through this private constructor, so every instance comes
     * from a fully populated Builder.
     */
    private GetSyeAssetsV2Request(@Nonnull final Builder builder) {
        this.deviceCapabilityInfo = Optional.fromNullable(builder.deviceCapabilityInfo);
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        this.playbackSessionTicket = Optional.fromNullable(builder.playbackSessionTicket);
        this.identityContext = Optional.fromNullable(builder.identityContext);
        this.geoToken = Optional.fromNullable(builder.geoToken);
        this.advertisingId = Optional.fromNullable(builder.advertisingId);
        // A Builder value of null, whether never set or set from JSON null, becomes
        // Optional.absent() here.
        this.optOutAdTracking = Optional.fromNullable(builder.optOutAdTracking);
        this.userAgent = Optional.fromNullable(builder.userAgent);
        this.deviceId = Optional.fromNullable(builder.deviceId);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
           return true;
        }
        if (!(o instanceof GetSyeAssetsV2Request)) {
            return false;
        }
        final GetSyeAssetsV2Request getSyeAssetsV2Request = (GetSyeAssetsV2Request) o;

        // Short-circuits at the first field that differs; Optional compares wrapped values, so
        // absent equals only absent and "a" equals any other Optional holding "a".
        return Objects.equal(deviceCapabilityInfo, getSyeAssetsV2Request.deviceCapabilityInfo)
                && Objects.equal(deviceTypeId, getSyeAssetsV2Request.deviceTypeId)
                && Objects.equal(playbackSessionTicket, getSyeAssetsV2Request.playbackSessionTicket)
                && Objects.equal(identityContext, getSyeAssetsV2Request.identityContext)
                && Objects.equal(geoToken, getSyeAssetsV2Request.geoToken)
                && Objects.equal(advertisingId, getSyeAssetsV2Request.advertisingId)
                && Objects.equal(optOutAdTracking, getSyeAssetsV2Request.optOutAdTracking)
                && Objects.equal(userAgent, getSyeAssetsV2Request.userAgent)
                && Objects.equal(deviceId, getSyeAssetsV2Request.deviceId);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode combines the nine Optionals in this fixed order; it agrees with equals
        // because both use the same fields.
        return Arrays.hashCode(new Object[] { deviceCapabilityInfo, deviceTypeId, playbackSessionTicket, identityContext, geoToken, advertisingId, optOutAdTracking, userAgent, deviceId });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("deviceCapabilityInfo", deviceCapabilityInfo);
        toStringHelper.add("deviceTypeId", deviceTypeId);
        toStringHelper.add("playbackSessionTicket", playbackSessionTicket);
        toStringHelper.add("identityContext", identityContext);
        toStringHelper.add("geoToken", geoToken);
        toStringHelper.add("advertisingId", advertisingId);
        toStringHelper.add("optOutAdTracking", optOutAdTracking);
        toStringHelper.add("userAgent", userAgent);
        toStringHelper.add("deviceId", deviceId);

        return toStringHelper.toString();
    }

    /**
     * A Parser implementation for GetSyeAssetsV2Request.
     */
    public static class Parser extends JacksonJsonParserBase<GetSyeAssetsV2Request> {
        /**
         * Both are shared singleton instances, so a Parser holds no per-call state beyond what
         * parseInternal keeps locally in its Builder.
         */
        public final SimpleParsers.BooleanParser mBooleanParser;
        public final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            this.mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public GetSyeAssetsV2Request parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Trace label for the streaming path, distinct from the ParseTree label below, so the
            // two entry points can be told apart in traces.
            final Object traceHandle = proxy.beginTrace("GetSyeAssetsV2Request:Parse");

            try {
                return parseInternal(jsonParser);
            } finally {
                // Runs on success and on any exception, so each beginTrace is matched by an
                // endTrace.
                proxy.endTrace(traceHandle);
            }
        }

        @Override
        public GetSyeAssetsV2Request parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = proxy.beginTrace("GetSyeAssetsV2Request:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        private GetSyeAssetsV2Request parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must position the parser on START_OBJECT before calling parse; this
            // method does not advance to it itself.
            JsonValidator.checkEqual(
                    JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            // Walks tokens until isInsideObject reports the end of this object; for
            // {"geoToken":"g"} the sequence is FIELD_NAME geoToken, VALUE_STRING, then END_OBJECT,
            // which stops the loop.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // We only care about object fields
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentName = jsonParser.getCurrentName();

                // Advancing here makes the value the current token, which the chosen sub-parser
                // reads; nextToken is kept to detect VALUE_NULL without another call.
                final JsonToken nextToken = jsonParser.nextToken();

                try {
                    switch (currentName) {
                    case "deviceCapabilityInfo":
                        // A JSON null is stored as null rather than passed to the string parser,
                        // so the resulting field is absent.
                        builder.deviceCapabilityInfo = nextToken == JsonToken.VALUE_NULL
                                ? null : mStringParser.parse(jsonParser);
                        break;
                    case "deviceTypeId":
                        builder.deviceTypeId = nextToken == JsonToken.VALUE_NULL
                                ? null : mStringParser.parse(jsonParser);
                        break;
                    case "playbackSessionTicket":
                        builder.playbackSessionTicket = nextToken == JsonToken.VALUE_NULL
                                ? null : mStringParser.parse(jsonParser);
                        break;
                    case "identityContext":
                        builder.identityContext = nextToken == JsonToken.VALUE_NULL
                                ? null : mStringParser.parse(jsonParser);
                        break;
                    case "geoToken":
                        builder.geoToken = nextToken == JsonToken.VALUE_NULL
                                ? null : mStringParser.parse(jsonParser);
                        break;
                    case "advertisingId":
                        builder.advertisingId = nextToken == JsonToken.VALUE_NULL
                                ? null : mStringParser.parse(jsonParser);
                        break;
                    case "optOutAdTracking":
                        // Same null handling as the string fields, but routed to the Boolean
                        // parser; a non-Boolean value there surfaces as a JsonContractException
                        // caught below.
                        builder.optOutAdTracking = nextToken == JsonToken.VALUE_NULL
                                ? null : mBooleanParser.parse(jsonParser);
                        break;
                    case "userAgent":
                        builder.userAgent = nextToken == JsonToken.VALUE_NULL
                                ? null : mStringParser.parse(jsonParser);
                        break;
                    case "deviceId":
                        builder.deviceId = nextToken == JsonToken.VALUE_NULL
                                ? null : mStringParser.parse(jsonParser);
                        break;
                    default:
                        // For an unrecognised key whose value is an object or array, skipChildren
                        // consumes up to its matching end token so the loop continues with the
                        // next sibling field.
                        jsonParser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException e) {
                    // A JsonContractException on one field is reported with the field name and
                    // swallowed, so the remaining fields are still read; the failed field keeps
                    // its earlier builder value, usually null, which then becomes absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, currentName
                            + " failed to parse when parsing GetSyeAssetsV2Request"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            // Built even if some fields failed or none were present; an empty object {} yields an
            // instance with all nine fields absent.
            return new GetSyeAssetsV2Request(builder);
        }

        private GetSyeAssetsV2Request parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Rejects a non-object node up front, since fieldNames and get below assume an object.
            JsonParsingUtils.throwIfNotObject(node, "GetSyeAssetsV2Request");

            final Builder builder = new Builder();

            // Iterates the keys present in the tree; a key missing from the JSON is never visited,
            // so its builder field stays null.
            final Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                final String currentName = fields.next();
                // get with a name just returned by fieldNames returns that key's value node, which
                // isNull then tests for JSON null.
                final JsonNode value = node.get(currentName);

                try {
                    switch (currentName) {
                    case "deviceCapabilityInfo":
                        builder.deviceCapabilityInfo = value.isNull()
                                ? null : mStringParser.parse(value);
                        break;
                    case "deviceTypeId":
                        builder.deviceTypeId = value.isNull()
                                ? null : mStringParser.parse(value);
                        break;
                    case "playbackSessionTicket":
                        builder.playbackSessionTicket = value.isNull()
                                ? null : mStringParser.parse(value);
                        break;
                    case "identityContext":
                        builder.identityContext = value.isNull()
                                ? null : mStringParser.parse(value);
                        break;
                    case "geoToken":
                        builder.geoToken = value.isNull()
                                ? null : mStringParser.parse(value);
                        break;
                    case "advertisingId":
                        builder.advertisingId = value.isNull()
                                ? null : mStringParser.parse(value);
                        break;
                    case "optOutAdTracking":
                        // isNull is true only for a JSON null node; a missing key never reaches
                        // this branch, and any other non-Boolean value is left to the Boolean
                        // parser to reject.
                        builder.optOutAdTracking = value.isNull()
                                ? null : mBooleanParser.parse(value);
                        break;
                    case "userAgent":
                        builder.userAgent = value.isNull()
                                ? null : mStringParser.parse(value);
                        break;
                    case "deviceId":
                        builder.deviceId = value.isNull()
                                ? null : mStringParser.parse(value);
                        break;
                    default:
                        // Unknown keys are ignored; unlike the streaming path there is no token
                        // stream to skip past.
                        break;
                    }
                } catch (final JsonContractException e) {
                    // Same recovery as the streaming path: the failure is reported with the field
                    // name and the loop moves on to the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e, currentName
                            + " failed to parse when parsing GetSyeAssetsV2Request"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            return new GetSyeAssetsV2Request(builder);
        }
    }

    /**
     * A Builder for GetSyeAssetsV2Request.
     */
    public static class Builder {
        public String deviceCapabilityInfo;
        public String deviceTypeId;
        public String playbackSessionTicket;
        public String identityContext;
        public String geoToken;
        public String advertisingId;
        public Boolean optOutAdTracking;
        public String userAgent;
        public String deviceId;
    }
}
