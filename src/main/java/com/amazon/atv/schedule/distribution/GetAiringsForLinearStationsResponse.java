/*
 * Holds a response made of a long named now, a list of errors and a map from string keys to
 * station airings, and builds it from JSON. The private constructor copies a Builder and rejects
 * null errors or airings, while now is a primitive that is 0 when never set. Parser accepts either
 * a Jackson tree or a streaming token source, fills a Builder field by field, ignores unknown
 * keys, logs and skips fields whose values break the contract, and checks errors and airings
 * before building. Each public parse call is bracketed by a trace on the shared ServiceTypesProxy
 * singleton.
 */
package com.amazon.atv.schedule.distribution;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GetAiringsForLinearStationsResponse
{
    /**
     * Primitive, so it has no absent state: a missing key and a rejected null both leave it at the
     * Builder's default of 0.
     */
    public final long now;
    @Nonnull
    public final ImmutableList<GetAiringsForLinearStationsError> errors;
    @Nonnull
    public final ImmutableMap<String, LinearStationAirings> airings;

    /**
     * errors and airings must be non-null here, or Preconditions throws a NullPointerException
     * naming the field. now needs no check.
     */
    private GetAiringsForLinearStationsResponse(@Nonnull final Builder builder) {
       now = builder.now;
       errors = Preconditions.checkNotNull(builder.errors, "Unexpected null field: errors");
       airings = Preconditions.checkNotNull(builder.airings, "Unexpected null field: airings");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetAiringsForLinearStationsResponse)) {
            return false;
        }
        final GetAiringsForLinearStationsResponse other = (GetAiringsForLinearStationsResponse) o;
        // now is boxed to Long for Objects.equal, which then compares by value, so equal longs
        // match.
        return Objects.equal(now, other.now) &&
                Objects.equal(errors, other.errors) &&
                Objects.equal(airings, other.airings);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares. now is boxed, and Long hashes as the
        // XOR of its two 32-bit halves, so 5L contributes 5.
        return Arrays.hashCode(new Object[]{ now, errors, airings });
    }

    @Nonnull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("now", now)
                .add("errors", errors)
                .add("airings", airings)
                .toString();
    }

    /**
     * Mutable holder read once by the private constructor. now starts at 0 by Java's field
     * default.
     */
    public static class Builder
    {

        public long now;

        // required field
        @Nullable
        public ImmutableList<GetAiringsForLinearStationsError> errors;

        // required field
        @Nullable
        public ImmutableMap<String, LinearStationAirings> airings;

        public Builder() {
            // Intentionally left blank.
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetAiringsForLinearStationsResponse>
    {

        private final ListParser<GetAiringsForLinearStationsError> mGetAiringsForLinearStationsErrorsParser;

        /**
         * Reads a JSON object whose keys become strings and whose values are each parsed as
         * LinearStationAirings.
         */
        private final MapParser<String, LinearStationAirings> mLinearStationAiringMapParser;

        /**
         * Sub-parsers are built once and reused, and both element parsers share the caller's
         * ObjectMapper.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mGetAiringsForLinearStationsErrorsParser = ListParser.newParser(new GetAiringsForLinearStationsError.Parser(objectMapper));
            mLinearStationAiringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new LinearStationAirings.Parser(objectMapper));
        }

        @Nonnull
        @Override
        public GetAiringsForLinearStationsResponse parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally with the same token, so the trace closes even when parsing
            // throws.
            final Object token = proxy.beginTrace("GetAiringsForLinearStationsResponse:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public GetAiringsForLinearStationsResponse parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a separate trace name so that tree parsing can be told apart from streaming
            // parsing.
            final Object token = proxy.beginTrace("GetAiringsForLinearStationsResponse:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * Iterates the tree's field names and dispatches by exact name. A JSON null leaves errors
         * or airings null, so it reaches the required checks after the loop just as a missing key
         * does.
         */
        private GetAiringsForLinearStationsResponse parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetAiringsForLinearStationsResponse");

            final GetAiringsForLinearStationsResponse.Builder builder = new GetAiringsForLinearStationsResponse.Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "now":
                            // A primitive long cannot hold null, so null is rejected explicitly.
                            // The throw is caught by the handler below, so {"now": null} is logged
                            // and now stays 0 instead of ending the parse.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field now can't be null");
                            }
                            builder.now = SimpleParsers.parsePrimitiveLong(fieldValue);
                            break;
                        case "errors":
                            builder.errors = fieldValue.isNull() ? null : mGetAiringsForLinearStationsErrorsParser.parse(fieldValue);
                            break;
                        case "airings":
                            builder.airings = fieldValue.isNull() ? null : mLinearStationAiringMapParser.parse(fieldValue);
                            break;
                        // Unknown keys are passed over without running any sub-parser.
                        default:
                            // Ignore unknown fields
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // Logs and swallows a per-field contract failure, keeping the builder field's
                    // prior value, so parsing moves on to the next field. IOException still
                    // propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetAiringsForLinearStationsResponse so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }

            // Checked after the loop, so key order does not matter. now is not checked, so a
            // response missing it builds with now at 0 as long as errors and airings are set.
            JsonParsingUtils.checkNotNull(builder.errors, this, "errors");
            JsonParsingUtils.checkNotNull(builder.airings, this, "airings");

            return new GetAiringsForLinearStationsResponse(builder);
        }

        /**
         * Requires the current token to be START_OBJECT, then steps through tokens until
         * isInsideObject reports the end. It advances once past each field name so that
         * sub-parsers start on the value token.
         */
        private GetAiringsForLinearStationsResponse parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final GetAiringsForLinearStationsResponse.Builder builder = new GetAiringsForLinearStationsResponse.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = jsonParser.nextToken())) {

                if (currentToken != JsonToken.FIELD_NAME) {
                    // Not a field name, ignore it
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "now":
                            // Same null rejection as the tree path, tested on the VALUE_NULL token
                            // before parsePrimitiveLong reads it.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field now can't be null");
                            }
                            builder.now = SimpleParsers.parsePrimitiveLong(jsonParser);
                            break;
                        case "errors":
                            // Repeated keys overwrite the earlier value, so the last one parsed
                            // without error wins.
                            builder.errors = currentToken == JsonToken.VALUE_NULL ? null : mGetAiringsForLinearStationsErrorsParser.parse(jsonParser);
                            break;
                        case "airings":
                            builder.airings = currentToken == JsonToken.VALUE_NULL ? null : mLinearStationAiringMapParser.parse(jsonParser);
                            break;
                        // skipChildren jumps past a whole object or array value and does nothing
                        // on a scalar, which keeps the stream aligned for the next field name.
                        default:
                            // Ignore unknown fields
                            jsonParser.skipChildren();
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // Same recovery as the tree path: the failing field keeps its prior value and
                    // reading continues with the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetAiringsForLinearStationsResponse so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }

            // Same required set as the tree path: errors and airings, with now left unchecked.
            JsonParsingUtils.checkNotNull(builder.errors, this, "errors");
            JsonParsingUtils.checkNotNull(builder.airings, this, "airings");

            return new GetAiringsForLinearStationsResponse(builder);
        }
    }
}
