/*
 * Holds the result of a trickplay URL lookup and reads it from JSON. The result is a map of
 * DebStep lists keyed by string in debInfo, plus a list of TrickplayUrl entries. Parser builds
 * generic ListParser and MapParser instances around TrickplayUrl.Parser and DebStep.Parser once,
 * in its constructor, and reuses them for every parse. Each public parse call wraps a streaming or
 * tree parseInternal in a trace on the ServiceTypesProxy singleton. Both variants fill a Builder
 * whose null fields become absent Optionals. A field that breaks its contract is logged and left
 * as it was, rather than failing the response.
 */
package com.amazon.urlvending.trickplay;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.DebStep;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Class representing GetTrickplayUrlsResponse.
 */
public class GetTrickplayUrlsResponse {
    /**
     * Absent when the key is missing, null, or the map failed to parse. When present, each key
     * maps to an ImmutableList of DebStep entries.
     */
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debInfo;
    /**
     * Callers must check isPresent, because a missing key, a JSON null and a list that failed to
     * parse all leave this absent.
     */
    public final Optional<ImmutableList<TrickplayUrl>> trickplayUrls;

    private GetTrickplayUrlsResponse(Builder builder) {
        this.debInfo = Optional.fromNullable(builder.debInfo);
        this.trickplayUrls = Optional.fromNullable(builder.trickplayUrls);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetTrickplayUrlsResponse)) {
            return false;
        }
        GetTrickplayUrlsResponse other = (GetTrickplayUrlsResponse) obj;
        // Optional.equals compares the wrapped immutable collections by content. The list
        // therefore compares element by element in order, and the map compares key by key
        // regardless of order.
        return  Objects.equal(debInfo, other.debInfo) &&
                Objects.equal(trickplayUrls, other.trickplayUrls);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Arrays.hashCode(new Object[]{
                debInfo,
                trickplayUrls
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper(this);
        toString.add("debInfo", debInfo);
        toString.add("trickplayUrls", trickplayUrls);
        return toString.toString();
    }

    /**
     * Holds raw nullable values between parsing and construction; the constructor wraps them
     * without further checks.
     */
    public static class Builder {
        public ImmutableMap<String, ImmutableList<DebStep>> debInfo;
        public ImmutableList<TrickplayUrl> trickplayUrls;
    }

    /**
     * Json parser for GetTrickplayUrlsResponse.
     */
    public static class Parser extends JacksonJsonParserBase<GetTrickplayUrlsResponse> {
        private final ListParser<TrickplayUrl> mTrickplayUrlsParser;
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // Wraps TrickplayUrl.Parser so that each array element is parsed as one TrickplayUrl
            // with the same ObjectMapper.
            mTrickplayUrlsParser = ListParser.newParser(new TrickplayUrl.Parser(objectMapper));
            // Keys go through StringParser, and each value goes through its own ListParser of
            // DebStep, giving a map of lists.
            mDebInfoMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                ListParser.newParser(new DebStep.Parser(objectMapper)));
        }

        @Override
        public GetTrickplayUrlsResponse parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Closing the trace in finally keeps every beginTrace paired with endTrace, including
            // when parsing throws.
            Object interSvcCallLog = proxy.beginTrace("GetTrickplayUrlsResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(interSvcCallLog);
            }
        }

        @Override
        public GetTrickplayUrlsResponse parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object interSvcCallLog = proxy.beginTrace("GetTrickplayUrlsResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(interSvcCallLog);
            }
        }

        /**
         * Must be called with the parser on START_OBJECT; checkEqual enforces this before the loop
         * starts.
         */
        private GetTrickplayUrlsResponse parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // advance from START_OBJECT to FIELD_NAME (or END_OBJECT)
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Stops once isInsideObject sees the closing token, so {} yields a response with both
            // fields absent.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                JsonToken token = jp.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) {
                    // Skip all non field name tokens
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // move to value
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try{
                    switch (fieldName) {
                        case "debInfo":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.debInfo = null;
                                break;
                            }
                            // The map parser consumes the whole debInfo object, leaving the outer
                            // loop positioned to read the next key.
                            builder.debInfo = mDebInfoMapParser.parse(jp);
                            break;
                        case "trickplayUrls":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.trickplayUrls = null;
                                break;
                            }
                            // A repeated trickplayUrls key replaces the earlier list rather than
                            // appending to it.
                            builder.trickplayUrls = mTrickplayUrlsParser.parse(jp);
                            break;
                        // An unknown value is skipped as a unit through skipChildren, so its
                        // nested keys never reach this switch.
                        default:
                            // extra fields are skipped
                            jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught. The failed field keeps whatever the
                    // Builder already held: null, unless an earlier duplicate key succeeded.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetTrickplayUrlsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new GetTrickplayUrlsResponse(builder);
        }

        /**
         * Tree variant over an already built JsonNode. throwIfNotObject fails fast on a non-object
         * root, while field errors below are only logged.
         */
        private GetTrickplayUrlsResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "GetTrickplayUrlsResponse");
            final Builder builder = new Builder();
            final Iterator<String> fieldIter = node.fieldNames();
            while (fieldIter.hasNext()) {
               final String fieldName = fieldIter.next();
               // A name from fieldNames always resolves, so fieldValue is non-null, and a JSON
               // null shows up as a node whose isNull() is true.
               final JsonNode fieldValue = node.get(fieldName);
               try{
                   switch (fieldName) {
                        case "debInfo":
                            if (fieldValue.isNull()) {
                                builder.debInfo = null;
                                break;
                            }
                            builder.debInfo = mDebInfoMapParser.parse(fieldValue);
                            break;
                        case "trickplayUrls":
                            if (fieldValue.isNull()) {
                                builder.trickplayUrls = null;
                                break;
                            }
                            builder.trickplayUrls = mTrickplayUrlsParser.parse(fieldValue);
                            break;
                       // A tree needs no skipping, so unknown keys are simply passed over.
                       default:
                            // extra fields are ignored
                            break;
                   }
               } catch (JsonContractException ex) {
                   ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing GetTrickplayUrlsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
               }
            }
            // Always returns a response once the root is an object, even when both fields failed
            // and are absent.
            return new GetTrickplayUrlsResponse(builder);
        }
    }
}
