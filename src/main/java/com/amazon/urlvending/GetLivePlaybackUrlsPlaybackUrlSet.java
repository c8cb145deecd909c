/*
 * Turns one JSON object into an immutable value holding three optional members: a string id, a map
 * of string keys to Failover entries, and a Urls value. The nested Parser reads either a streaming
 * JsonParser or an already-built JsonNode tree, and both paths fill a mutable Builder that the
 * constructor then wraps in Optionals. Each parse call is bracketed by a begin/end trace on the
 * shared ServiceTypesProxy singleton. A member whose value fails its contract is reported through
 * that proxy and left unset while the rest of the object is still read.
 */
package com.amazon.urlvending;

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
 * Immutable once built: every member is a final Optional, and no member is ever null.
 */
public class GetLivePlaybackUrlsPlaybackUrlSet {
    /**
     * Absent when the JSON had no "urlSetId" key, had it as null, or its value failed to parse.
     */
    public final Optional<String> urlSetId;

    /**
     * Keyed by the JSON object's field names, with each value parsed by Failover.Parser; absent
     * under the same three conditions as urlSetId.
     */
    public final Optional<ImmutableMap<String, Failover>> failover;

    public final Optional<Urls> urls;

    /**
     * Mutable holder filled field by field during parsing; any field left null becomes an absent
     * Optional in the built object.
     */
    public static class Builder {
        public String urlSetId;

        public ImmutableMap<String, Failover> failover;

        public Urls urls;
    }

    /**
     * Optional.fromNullable maps each null builder field to absent, so callers test isPresent()
     * instead of checking for null.
     */
    public GetLivePlaybackUrlsPlaybackUrlSet(Builder builder) {
        this.urlSetId = Optional.fromNullable(builder.urlSetId);
        this.failover = Optional.fromNullable(builder.failover);
        this.urls = Optional.fromNullable(builder.urls);
    }

    /**
     * Compares the three Optionals; two absent values are equal, and present values are compared
     * by their contents.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetLivePlaybackUrlsPlaybackUrlSet)) {
            return false;
        }
        final GetLivePlaybackUrlsPlaybackUrlSet otherObj = (GetLivePlaybackUrlsPlaybackUrlSet) obj;
        return Objects.equal(urlSetId, otherObj.urlSetId) && Objects.equal(failover, otherObj.failover)
                && Objects.equal(urls, otherObj.urls);
    }

    /**
     * Hashes the members in the same order that equals compares them, so equal objects give equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{urlSetId, failover, urls});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("urlSetId", urlSetId)
                .add("failover", failover)
                .add("urls", urls)
                .toString();
    }

    /**
     * Sub-parsers are created once in the constructor and reused for every parse call on this
     * instance.
     */
    public static class Parser extends JacksonJsonParserBase<GetLivePlaybackUrlsPlaybackUrlSet> {

        public final MapParser<String, Failover> mFailoverMapParser;

        public final Urls.Parser mUrlsParser;

        public final SimpleParsers.StringParser mStringParser;

        /**
         * The Failover and Urls sub-parsers share this mapper; map keys are read as plain strings.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mFailoverMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new Failover.Parser(mapper));
            mUrlsParser = new Urls.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The finally block ends the trace even when parseInternal throws, so every beginTrace is
         * matched by an endTrace.
         */
        @Override
        public GetLivePlaybackUrlsPlaybackUrlSet parse(final JsonParser parser) throws IOException,
        JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = stp.beginTrace("GetLivePlaybackUrlsPlaybackUrlSet:Parse");
            try {
                return parseInternal(parser);
            } finally {
                stp.endTrace(traceObject);
            }
        }

        @Override
        public GetLivePlaybackUrlsPlaybackUrlSet parse(final JsonNode node) throws IOException,
        JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = stp.beginTrace("GetLivePlaybackUrlsPlaybackUrlSet:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                stp.endTrace(traceObject);
            }
        }

        /**
         * Expects the parser to be positioned on the object's START_OBJECT token rather than
         * before it.
         */
        private GetLivePlaybackUrlsPlaybackUrlSet parseInternal(final JsonParser parser) throws IOException,
        JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            final JsonToken token = parser.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, token, parser);

            // Each pass advances one token; the loop runs while JsonValidator.isInsideObject
            // accepts the current token.
            for (JsonToken finalToken = parser.nextToken(); JsonValidator
                    .isInsideObject(finalToken); finalToken = parser.nextToken()) {
                // Anything other than a field name is passed over here, because a value is
                // consumed in the same pass as its name.
                if (finalToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves onto the value token, so the sub-parsers start on the value itself and
                // VALUE_NULL can be tested first.
                parser.nextToken();
                JsonToken fieldEntryToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "urlSetId":
                        // A JSON null is stored as null without calling the sub-parser. If a key
                        // appears more than once, the last value read replaces the earlier ones.
                        builder.urlSetId = (fieldEntryToken == JsonToken.VALUE_NULL) ? null : mStringParser
                                .parse(parser);
                        break;
                    case "failover":
                        builder.failover = (fieldEntryToken == JsonToken.VALUE_NULL) ? null : mFailoverMapParser
                                .parse(parser);
                        break;
                    case "urls":
                        builder.urls = (fieldEntryToken == JsonToken.VALUE_NULL) ? null : mUrlsParser.parse(parser);
                        break;
                    default:
                        // Unknown keys are ignored; skipChildren jumps over a nested object or
                        // array and does nothing for a scalar. For example,
                        // {"urlSetId":"a","extra":[1,2],"urls":null} yields urlSetId "a", with
                        // urls and failover absent.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException jce) {
                    // Report the failed field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName
                            + " failed to parse when parsing GetLivePlaybackUrlsPlaybackUrlSet "
                            + "so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            // Only JsonContractException is caught per field; IOException and JsonParseException
            // still abort the whole parse.
            return new GetLivePlaybackUrlsPlaybackUrlSet(builder);
        }

        private GetLivePlaybackUrlsPlaybackUrlSet parseInternal(final JsonNode node) throws IOException,
        JsonContractException {
            // Tree form: rejects a non-object node up front, then visits each field name that
            // node.fieldNames() returns.
            JsonParsingUtils.throwIfNotObject(node, "GetLivePlaybackUrlsPlaybackUrlSet");
            final Builder builder = new Builder();

            for (final Iterator<String> nameIter = node.fieldNames(); nameIter.hasNext();) {
                final String fieldName = nameIter.next();
                final JsonNode fieldEntry = node.get(fieldName);

                try {
                    switch (fieldName) {
                    case "urlSetId":
                        // Null-node handling matches the streaming path, so both inputs give equal
                        // objects for the same JSON.
                        builder.urlSetId = (fieldEntry.isNull()) ? null : mStringParser.parse(fieldEntry);
                        break;
                    case "failover":
                        builder.failover = (fieldEntry.isNull()) ? null : mFailoverMapParser.parse(fieldEntry);
                        break;
                    case "urls":
                        builder.urls = (fieldEntry.isNull()) ? null : mUrlsParser.parse(fieldEntry);
                        break;
                    default:
                        // No skipping is needed here, because the tree is already fully read and
                        // unknown fields are simply ignored.
                        break;
                    }
                } catch (final JsonContractException jce) {
                    // Report the failed field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName
                            + " failed to parse when parsing GetLivePlaybackUrlsPlaybackUrlSet "
                            + "so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            return new GetLivePlaybackUrlsPlaybackUrlSet(builder);
        }

    }

}
