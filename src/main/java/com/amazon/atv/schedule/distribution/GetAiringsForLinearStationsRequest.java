/*
 * Holds a request naming a list of station IDs, a video territory, an airings request and optional
 * preferred locales and regulatory territory, and builds it from JSON. Callers fill the mutable
 * Builder, and the private constructor copies it into final fields, wrapping the two optional
 * values in Guava Optional and rejecting null required ones. Parser reads either a Jackson tree or
 * a streaming token source. Both paths fill a Builder field by field, ignore unknown keys, log and
 * skip a field whose value breaks the contract, and then check the three required fields before
 * building. Each public parse call is wrapped in a begin/end trace on the shared ServiceTypesProxy
 * singleton.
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
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GetAiringsForLinearStationsRequest
{
    @Nonnull
    public final AiringsRequest airingRequest;
    @Nonnull
    public final ImmutableList<String> stations;
    @Nonnull
    public final String videoTerritory;
    /**
     * Absent when the builder's list was null, while an empty list stays present, so absent and
     * empty are distinct states for equals.
     */
    @Nonnull
    public final Optional<ImmutableList<String>> preferredLocales;
    @Nonnull
    public final Optional<String> regulatoryTerritory;

    /**
     * Reads each Builder field once. A required field left null makes Preconditions throw a
     * NullPointerException naming it, so the Parser runs its own required checks first.
     * Reassigning a Builder field afterwards does not change a built request.
     */
    private GetAiringsForLinearStationsRequest(@Nonnull final Builder builder) {
       preferredLocales = Optional.fromNullable(builder.preferredLocales);
       stations = Preconditions.checkNotNull(builder.stations, "Unexpected null field: stations");
       videoTerritory = Preconditions.checkNotNull(builder.videoTerritory, "Unexpected null field: videoTerritory");
       airingRequest = Preconditions.checkNotNull(builder.airingRequest, "Unexpected null field: airingRequest");
       regulatoryTerritory = Optional.fromNullable(builder.regulatoryTerritory);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetAiringsForLinearStationsRequest)) {
            return false;
        }
        final GetAiringsForLinearStationsRequest other = (GetAiringsForLinearStationsRequest) o;
        // Compares all five fields. Optional and ImmutableList compare by content, so two requests
        // built from equal builder values are equal.
        return Objects.equal(preferredLocales, other.preferredLocales) &&
                Objects.equal(stations, other.stations) &&
                Objects.equal(videoTerritory, other.videoTerritory) &&
                Objects.equal(airingRequest, other.airingRequest) &&
                Objects.equal(regulatoryTerritory, other.regulatoryTerritory);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the two consistent.
        return Arrays.hashCode(new Object[]{ preferredLocales, stations, videoTerritory, airingRequest, regulatoryTerritory });
    }

    @Nonnull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("preferredLocales", preferredLocales)
                .add("stations", stations)
                .add("videoTerritory", videoTerritory)
                .add("airingRequest", airingRequest)
                .add("regulatoryTerritory", regulatoryTerritory)
                .toString();
    }

    /**
     * Plain mutable holder with public fields and no validation. The constructor is private, so a
     * request comes from a Builder only inside this class, as the Parser does, and the fields
     * marked required must be non-null by then.
     */
    public static class Builder
    {
        // optional field
        @Nullable
        public ImmutableList<String> preferredLocales;

        // required field
        @Nullable
        public ImmutableList<String> stations;

        // required field
        @Nullable
        public String videoTerritory;

        // required field
        @Nullable
        public AiringsRequest airingRequest;

        // optional field
        @Nullable
        public String regulatoryTerritory;

        public Builder() {
            // Intentionally left blank.
        }
    }

    public static class Parser extends JacksonJsonParserBase<GetAiringsForLinearStationsRequest>
    {

        private final AiringsRequest.Parser mAiringsRequestParser;

        private final ListParser<String> mLocaleListParser;

        private final ListParser<String> mStationIdListParser;

        /**
         * Shared string parser. Both list parsers below also use it for their elements, so locales
         * and station IDs are each read as plain strings.
         */
        private final SimpleParsers.StringParser mTerritoryParser;

        /**
         * Builds every sub-parser once so each parse call reuses them, and the airings sub-parser
         * gets the same ObjectMapper.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mTerritoryParser = SimpleParsers.StringParser.INSTANCE;
            mLocaleListParser = ListParser.newParser(mTerritoryParser);
            mStationIdListParser = ListParser.newParser(mTerritoryParser);
            mAiringsRequestParser = new AiringsRequest.Parser(objectMapper);
        }

        @Nonnull
        @Override
        public GetAiringsForLinearStationsRequest parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token from beginTrace must be handed back to endTrace, and the finally block
            // closes the trace even when parsing throws.
            final Object token = proxy.beginTrace("GetAiringsForLinearStationsRequest:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public GetAiringsForLinearStationsRequest parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a separate trace name so that tree parsing can be told apart from streaming
            // parsing.
            final Object token = proxy.beginTrace("GetAiringsForLinearStationsRequest:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * Walks the object's fields in the node's iteration order and dispatches by exact,
         * case-sensitive name. A JSON null leaves the builder field null, the same as an absent
         * key. For example, {"stations": null, ...} reaches the required check for stations after
         * the loop with stations still null.
         */
        private GetAiringsForLinearStationsRequest parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetAiringsForLinearStationsRequest");

            final GetAiringsForLinearStationsRequest.Builder builder = new GetAiringsForLinearStationsRequest.Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "preferredLocales":
                            builder.preferredLocales = fieldValue.isNull() ? null : mLocaleListParser.parse(fieldValue);
                            break;
                        case "stations":
                            builder.stations = fieldValue.isNull() ? null : mStationIdListParser.parse(fieldValue);
                            break;
                        case "videoTerritory":
                            builder.videoTerritory = fieldValue.isNull() ? null : mTerritoryParser.parse(fieldValue);
                            break;
                        case "airingRequest":
                            builder.airingRequest = fieldValue.isNull() ? null : mAiringsRequestParser.parse(fieldValue);
                            break;
                        case "regulatoryTerritory":
                            builder.regulatoryTerritory = fieldValue.isNull() ? null : mTerritoryParser.parse(fieldValue);
                            break;
                        // continue moves on to the next field name without running any sub-parser,
                        // so an unknown key may hold a value of any shape.
                        default:
                            // Ignore unknown fields
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // A JsonContractException from one field's sub-parser is reported and
                    // swallowed, leaving that builder field as it was, so later fields still
                    // parse. IOException is not caught and ends the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetAiringsForLinearStationsRequest so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }

            // Runs after every field has been seen, so key order in the JSON does not matter. A
            // required field that was absent, null or failed to parse reaches these checks still
            // null.
            JsonParsingUtils.checkNotNull(builder.stations, this, "stations");
            JsonParsingUtils.checkNotNull(builder.videoTerritory, this, "videoTerritory");
            JsonParsingUtils.checkNotNull(builder.airingRequest, this, "airingRequest");

            return new GetAiringsForLinearStationsRequest(builder);
        }

        /**
         * Expects the parser to sit on START_OBJECT, which checkEqual verifies, and reads tokens
         * until isInsideObject reports that the object has ended. For each FIELD_NAME it advances
         * one token onto the value, so each sub-parser starts on its value's first token.
         */
        private GetAiringsForLinearStationsRequest parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException
        {
            final GetAiringsForLinearStationsRequest.Builder builder = new GetAiringsForLinearStationsRequest.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = jsonParser.nextToken())) {

                // Tokens other than FIELD_NAME at this level carry no key, so they are passed
                // over.
                if (currentToken != JsonToken.FIELD_NAME) {
                    // Not a field name, ignore it
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // The step onto the value is needed because the VALUE_NULL checks and every
                // sub-parser below read the value token, not the name.
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "preferredLocales":
                            // Repeated keys are read in turn, and each successful parse overwrites
                            // the earlier value, so the last valid occurrence wins.
                            builder.preferredLocales = currentToken == JsonToken.VALUE_NULL ? null : mLocaleListParser.parse(jsonParser);
                            break;
                        case "stations":
                            builder.stations = currentToken == JsonToken.VALUE_NULL ? null : mStationIdListParser.parse(jsonParser);
                            break;
                        case "videoTerritory":
                            builder.videoTerritory = currentToken == JsonToken.VALUE_NULL ? null : mTerritoryParser.parse(jsonParser);
                            break;
                        case "airingRequest":
                            builder.airingRequest = currentToken == JsonToken.VALUE_NULL ? null : mAiringsRequestParser.parse(jsonParser);
                            break;
                        case "regulatoryTerritory":
                            builder.regulatoryTerritory = currentToken == JsonToken.VALUE_NULL ? null : mTerritoryParser.parse(jsonParser);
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
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetAiringsForLinearStationsRequest so we may drop this from the response " +
                            "(if field was required). Will try to continue parsing.");
                }
            }

            // Same required set as the tree path: stations, videoTerritory and airingRequest.
            JsonParsingUtils.checkNotNull(builder.stations, this, "stations");
            JsonParsingUtils.checkNotNull(builder.videoTerritory, this, "videoTerritory");
            JsonParsingUtils.checkNotNull(builder.airingRequest, this, "airingRequest");

            return new GetAiringsForLinearStationsRequest(builder);
        }
    }
}
