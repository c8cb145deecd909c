/*
 * Holds a response made of a list of SyeCdn entries plus timing and limit values, and builds it
 * from JSON through either a streaming JsonParser or a JsonNode tree. The Parser owns a ListParser
 * that wraps a SyeCdn.Parser built on the same ObjectMapper, so each list element goes through
 * SyeCdn's own parsing and checks. Each path fills a Builder and reports and skips fields whose
 * parsers throw JsonContractException. It then checks the three required fields listOfCdns,
 * startTime and duration before building. The constructor wraps maxBitrateBps and
 * maxResolutionHeight in Optional, so those two may be absent.
 */
package com.amazon.atvplaybackresource;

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

public class SyeUrlResponse {
    /**
     * The required fields are listOfCdns, startTime and duration; the two Optional fields are
     * never null themselves, only absent.
     */
    public final ImmutableList<SyeCdn> listOfCdns;
    public final String startTime;
    public final Optional<Long> maxBitrateBps;
    public final Long duration;
    public final Optional<Long> maxResolutionHeight;

    // The second parameter is an unused marker; callers pass null.
    public SyeUrlResponse(Builder builder, Void ignored) {
        // Only null is rejected here, so an empty list passes this check.
        this.listOfCdns = Preconditions.checkNotNull(builder.listOfCdns, (Object)"Unexpected null field: listOfCdns");
        this.startTime = Preconditions.checkNotNull((String)builder.startTime, (Object)"Unexpected null field: startTime");
        // Optional.fromNullable turns a null from the builder into Optional.absent, so a missing
        // or JSON-null maxBitrateBps never causes a failure.
        this.maxBitrateBps = Optional.fromNullable(builder.maxBitrateBps);
        this.duration = Preconditions.checkNotNull((Long)builder.duration, (Object)"Unexpected null field: duration");
        this.maxResolutionHeight = Optional.fromNullable(builder.maxResolutionHeight);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SyeUrlResponse)) {
            return false;
        }
        SyeUrlResponse syeUrlResponse = (SyeUrlResponse)other;
        // Optional fields compare by presence and value, so a response with maxBitrateBps absent
        // differs from one with any value present, including zero.
        return !(!Objects.equal((Object)this.listOfCdns, (Object)syeUrlResponse.listOfCdns) || !Objects.equal((Object)this.startTime, (Object)syeUrlResponse.startTime) || !Objects.equal(this.maxBitrateBps, syeUrlResponse.maxBitrateBps) || !Objects.equal((Object)this.duration, (Object)syeUrlResponse.duration) || !Objects.equal(this.maxResolutionHeight, syeUrlResponse.maxResolutionHeight));
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields in the same order as equals, including the Optional
        // wrappers, so equal objects get equal hash codes.
        return Arrays.hashCode(new Object[]{this.listOfCdns, this.startTime, this.maxBitrateBps, this.duration, this.maxResolutionHeight});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper((Object)this);
        toStringHelper.add("listOfCdns", this.listOfCdns);
        toStringHelper.add("startTime", this.startTime);
        toStringHelper.add("maxBitrateBps", this.maxBitrateBps);
        toStringHelper.add("duration", this.duration);
        toStringHelper.add("maxResolutionHeight", this.maxResolutionHeight);
        return toStringHelper.toString();
    }

    public static class Builder {
        /**
         * The optional values are plain nullable Longs here; a null becomes Optional.absent only
         * in the built object.
         */
        public ImmutableList<SyeCdn> listOfCdns;
        public String startTime;
        public Long maxBitrateBps;
        public Long duration;
        public Long maxResolutionHeight;

        public SyeUrlResponse build() {
            return new SyeUrlResponse(this, null);
        }
    }

    public static class Parser
    extends JacksonJsonParserBase<SyeUrlResponse> {
        /**
         * All three parsers are fixed in the constructor and reused on every parse call;
         * longTargetParser serves all three numeric fields.
         */
        private final ListParser<SyeCdn> syeListOfCdnsParser;
        private final SimpleParsers.StringParser iso8601timestampParser;
        private final SimpleParsers.LongParser longTargetParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // The nested SyeCdn.Parser shares this parser's ObjectMapper, so list elements are
            // parsed with the same mapper and open their own SyeCdn traces.
            this.syeListOfCdnsParser = ListParser.newParser(new SyeCdn.Parser(objectMapper));
            this.iso8601timestampParser = SimpleParsers.StringParser.INSTANCE;
            this.longTargetParser = SimpleParsers.LongParser.INSTANCE;
        }

        @Override
        public SyeUrlResponse parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The streaming and tree entry points open differently named traces,
            // SyeUrlResponse:Parse and SyeUrlResponse:ParseTree, and each is closed in finally
            // whether or not parsing throws.
            Object trace = serviceTypesProxy.beginTrace("SyeUrlResponse:Parse");
            try {
                SyeUrlResponse syeUrlResponse = this.parseInternal(jsonParser);
                return syeUrlResponse;
            }
            finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        public SyeUrlResponse parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("SyeUrlResponse:ParseTree");
            try {
                SyeUrlResponse syeUrlResponse = this.parseInternal(jsonNode);
                return syeUrlResponse;
            }
            finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        private SyeUrlResponse parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // Fails early on a node that is not an object, before any builder field is touched.
            JsonParsingUtils.throwIfNotObject((JsonNode)jsonNode, (String)"SyeUrlResponse");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    ImmutableList<SyeCdn> immutableList;
                    String value;
                    switch (fieldName) {
                        case "listOfCdns": {
                            // A JSON null skips the list parser and leaves listOfCdns null, which
                            // the required check after the loop then catches; a non-null value is
                            // handed whole to the list parser.
                            immutableList = fieldNode.isNull() ? null : this.syeListOfCdnsParser.parse(fieldNode);
                            builder.listOfCdns = immutableList;
                            break;
                        }
                        case "startTime": {
                            value = fieldNode.isNull() ? null : (String)this.iso8601timestampParser.parse(fieldNode);
                            builder.startTime = value;
                            break;
                        }
                        case "maxBitrateBps": {
                            // The three numeric fields share one parser. A value it rejects in
                            // maxBitrateBps is only reported, because that field is optional. The
                            // same failure in duration leaves duration null, so the required check
                            // after the loop fails.
                            Long l = fieldNode.isNull() ? null : (Long)this.longTargetParser.parse(fieldNode);
                            builder.maxBitrateBps = l;
                            break;
                        }
                        case "duration": {
                            Long l = fieldNode.isNull() ? null : (Long)this.longTargetParser.parse(fieldNode);
                            builder.duration = l;
                            break;
                        }
                        case "maxResolutionHeight": {
                            Long l = fieldNode.isNull() ? null : (Long)this.longTargetParser.parse(fieldNode);
                            builder.maxResolutionHeight = l;
                            break;
                        }
                    }
                    // Unknown keys match no case and reach this continue untouched, so extra
                    // fields in the response are ignored.
                    continue;
                }
                catch (JsonContractException jsonContractException) {
                    // Catching per field keeps one malformed value from aborting the rest of the
                    // object; the remaining keys are still read, and the required-field checks
                    // afterwards decide the outcome.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception((Exception)jsonContractException, fieldName + " failed to parse when parsing SyeUrlResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Only these three are checked; maxBitrateBps and maxResolutionHeight are left to the
            // constructor's Optional wrapping.
            JsonParsingUtils.checkNotNull(builder.listOfCdns, this, (String)"listOfCdns");
            JsonParsingUtils.checkNotNull(builder.startTime, this, (String)"startTime");
            JsonParsingUtils.checkNotNull(builder.duration, this, (String)"duration");
            return builder.build();
        }

        private SyeUrlResponse parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The parser must already sit on START_OBJECT; each later iteration handles at most
            // one key and its value.
            JsonValidator.checkEqual((JsonToken)JsonToken.START_OBJECT, (JsonToken)jsonParser.getCurrentToken(), (JsonParser)jsonParser);
            for (JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject((JsonToken)jsonToken); jsonToken = jsonParser.nextToken()) {
                if (jsonToken != JsonToken.FIELD_NAME) continue;
                String fieldName = jsonParser.getCurrentName();
                // Advances onto the value, so that the VALUE_NULL test and the sub-parsers all
                // start from the value token.
                jsonParser.nextToken();
                JsonToken valueToken = jsonParser.getCurrentToken();
                try {
                    ImmutableList<SyeCdn> immutableList;
                    String value;
                    switch (fieldName) {
                        case "listOfCdns": {
                            // For a non-null value, the list parser starts from the current value
                            // token and reads the elements through the nested SyeCdn.Parser.
                            immutableList = valueToken == JsonToken.VALUE_NULL ? null : this.syeListOfCdnsParser.parse(jsonParser);
                            builder.listOfCdns = immutableList;
                            break;
                        }
                        case "startTime": {
                            value = valueToken == JsonToken.VALUE_NULL ? null : (String)this.iso8601timestampParser.parse(jsonParser);
                            builder.startTime = value;
                            break;
                        }
                        case "maxBitrateBps": {
                            // Same rules as the tree path: VALUE_NULL keeps the builder field
                            // null, which is allowed for maxBitrateBps and maxResolutionHeight but
                            // fails the later check for duration.
                            Long l = valueToken == JsonToken.VALUE_NULL ? null : (Long)this.longTargetParser.parse(jsonParser);
                            builder.maxBitrateBps = l;
                            break;
                        }
                        case "duration": {
                            Long l = valueToken == JsonToken.VALUE_NULL ? null : (Long)this.longTargetParser.parse(jsonParser);
                            builder.duration = l;
                            break;
                        }
                        case "maxResolutionHeight": {
                            Long l = valueToken == JsonToken.VALUE_NULL ? null : (Long)this.longTargetParser.parse(jsonParser);
                            builder.maxResolutionHeight = l;
                            break;
                        }
                        default: {
                            // Skips the whole value of an unknown key; without this, the inner
                            // keys of an unknown object would be read as if they belonged to the
                            // response.
                            jsonParser.skipChildren();
                        }
                    }
                }
                catch (JsonContractException jsonContractException) {
                    // Same message as the tree path, so the reports read the same whichever path
                    // parsed the input.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception((Exception)jsonContractException, fieldName + " failed to parse when parsing SyeUrlResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required checks as the tree path, so both paths accept and refuse the same
            // combinations of fields.
            JsonParsingUtils.checkNotNull(builder.listOfCdns, this, (String)"listOfCdns");
            JsonParsingUtils.checkNotNull(builder.startTime, this, (String)"startTime");
            JsonParsingUtils.checkNotNull(builder.duration, this, (String)"duration");
            return builder.build();
        }
    }

}
