/*
 * Holds an immutable entry read from a JSON object with four string fields, a primitive long and a
 * string-to-string map. Parser fills a Builder either by streaming tokens from a JsonParser or by
 * walking a JsonNode tree, logging and continuing past any field that fails to parse, and ending
 * its trace in a finally block. No field is required. An empty object therefore yields an entry
 * with every Optional absent and pollingInterval at 0, the Java default of the builder's long
 * field.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Every field is optional. The reference-typed ones are empty when omitted or null, and
 * pollingInterval falls back to 0.
 */
public class XrayLiveFragmentMapEntry {

    /**
     * Absent when the JSON omitted the field or gave it as null.
     */
    @Deprecated
    public final Optional<String> path;

    /** The fragment path full url of the Fragment. */
    @Deprecated
    public final Optional<String> url;

    /** The fragment path polling interval. */
    @Deprecated
    public final long pollingInterval;

    /**
     * Parsed by a map parser that reads both keys and values as strings. It is absent when the
     * field is missing, null, or failed to parse.
     */
    public final Optional<ImmutableMap<String, String>> documentUrlMap;

    @Deprecated
    public final Optional<String> domain;

    /**
     * Performs no validation. pollingInterval is copied as a primitive, so it holds 0 whenever the
     * JSON lacked it, gave null, or failed to parse.
     */
    private XrayLiveFragmentMapEntry(final Builder builder) {
        this.path = Optional.fromNullable(builder.path);
        this.url = Optional.fromNullable(builder.url);
        this.pollingInterval = builder.pollingInterval;
        this.documentUrlMap = Optional.fromNullable(builder.documentUrlMap);
        this.domain = Optional.fromNullable(builder.domain);
    }

    /**
     * pollingInterval is boxed to Long for Objects.equal and so compared by value; an entry with
     * 30 equals another with 30.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof XrayLiveFragmentMapEntry)) {
            return false;
        }
        final XrayLiveFragmentMapEntry other = (XrayLiveFragmentMapEntry)o;
        return Objects.equal(path, other.path) &&
                Objects.equal(url, other.url) &&
                Objects.equal(pollingInterval, other.pollingInterval) &&
                Objects.equal(documentUrlMap, other.documentUrlMap) &&
                Objects.equal(domain, other.domain);
    }

    @Override
    public int hashCode() {
        // pollingInterval is boxed into the array, so it contributes to the hash by value,
        // consistent with equals.
        return Arrays.hashCode(new Object[]{
            path, url, pollingInterval, documentUrlMap, domain
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("path", path);
        toStringHelper.add("url", url);
        toStringHelper.add("pollingInterval", pollingInterval);
        toStringHelper.add("documentUrlMap", documentUrlMap);
        toStringHelper.add("domain", domain);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<XrayLiveFragmentMapEntry> {

        /** Parser that will parse a response as a string. */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Built from the same string parser for keys and values, so each map entry must hold a
         * string on both sides.
         */
        private final MapParser<String, String> mSimpleStringMapParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mSimpleStringMapParser = MapParser.newParser(mStringParser, mStringParser);
        }

        /**
         * Streaming path: the parser must sit on START_OBJECT. Each value is consumed inside the
         * switch so that the outer loop sees only this object's field names.
         */
        @Override
        public XrayLiveFragmentMapEntry parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("XrayLiveFragmentMapEntry:Parse");

            try {
                final Builder builder = new Builder();
                final JsonToken first = parser.getCurrentToken();
                JsonValidator.checkEqual(JsonToken.START_OBJECT, first, parser);

                for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                    if (token != JsonToken.FIELD_NAME) {
                        continue;
                    }

                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "path":
                                builder.path = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            case "url":
                                builder.url = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            case "pollingInterval":
                                // A primitive long cannot be null, so a JSON null becomes a
                                // contract exception. The catch below logs it and pollingInterval
                                // keeps its prior value, 0 if it was never set.
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field pollingInterval can't be null");
                                }
                                builder.pollingInterval = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            case "documentUrlMap":
                                // The map parser must leave the parser at the map's closing token.
                                // Otherwise the outer loop would read the map's keys as this
                                // entry's fields.
                                builder.documentUrlMap = (fieldToken != JsonToken.VALUE_NULL) ? mSimpleStringMapParser.parse(parser) : null;
                                break;
                            case "domain":
                                builder.domain = (fieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(parser) : null;
                                break;
                            default:
                                // Unknown keys are skipped whole, nested values included.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // The failing field keeps its earlier builder value, and parsing continues
                        // with the next token.
                        ServiceTypesProxy serviceTypesProxyForException = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        serviceTypesProxyForException.exception(e,
                                fieldName + " failed to parse when parsing XrayLiveFragmentMapEntry" +
                                " so we may drop this from the response (if field was required). Will try to" +
                                " continue parsing.");
                    }
                }

                // There are no required-field checks, so any object, even an empty one, produces
                // an entry.
                return new XrayLiveFragmentMapEntry(builder);
            } finally {
                // Runs on return and on exception, closing the trace opened above.
                serviceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Tree path: it handles each field like the streaming path, but reads from an
         * already-built node. Unknown keys are simply ignored.
         */
        @Override
        public XrayLiveFragmentMapEntry parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("XrayLiveFragmentMapEntry:ParseTree");

            try {
                // Rejects any node that is not an object before its field names are read.
                JsonParsingUtils.throwIfNotObject(jsonNode, "XrayLiveFragmentMapEntry");

                final Builder builder = new Builder();

                final Iterator<String> fields = jsonNode.fieldNames();
                while (fields.hasNext()) {
                    final String fieldName = fields.next();
                    final JsonNode fieldJson = jsonNode.get(fieldName);

                    try {
                        switch (fieldName) {
                            case "path":
                                builder.path = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            case "url":
                                builder.url = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            case "pollingInterval":
                                // The same null rule as the streaming path: the exception is
                                // caught below, and pollingInterval keeps its prior value.
                                if (fieldJson.isNull()) {
                                    throw new JsonContractException("primitive field pollingInterval can't be null");
                                }
                                builder.pollingInterval = SimpleParsers.parsePrimitiveLong(fieldJson);
                                break;
                            case "documentUrlMap":
                                // The whole nested map is already in the tree, so no position
                                // bookkeeping is needed.
                                builder.documentUrlMap = (!fieldJson.isNull()) ? mSimpleStringMapParser.parse(fieldJson) : null;
                                break;
                            case "domain":
                                builder.domain = (!fieldJson.isNull()) ? mStringParser.parse(fieldJson) : null;
                                break;
                            default:
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy serviceTypesProxyForException = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        serviceTypesProxyForException.exception(e,
                                fieldName + " failed to parse when parsing XrayLiveFragmentMapEntry" +
                                " so we may drop this from the response (if field was required). Will try to" +
                                " continue parsing.");
                    }
                }

                return new XrayLiveFragmentMapEntry(builder);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }

    /** Builder to construct XrayLiveFragmentMapEntry objects. */
    public static class Builder {
        @Deprecated public String path;
        @Deprecated public String url;
        /**
         * A Java long field starts at 0, which is the value the entry gets when the JSON never
         * sets pollingInterval.
         */
        @Deprecated public long pollingInterval;
        public ImmutableMap<String, String> documentUrlMap;
        @Deprecated public String domain;
    }
}
