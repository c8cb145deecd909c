/*
 * Holds a parsed cache policy (a type, an optional list of refresh events, a time to live and a
 * version) and reads it from JSON, either token by token or from a tree. Each public parse opens a
 * trace on the shared ServiceTypesProxy singleton, delegates to the matching parseInternal, and
 * closes the trace in a finally block. Both parseInternal variants fill a mutable Builder one
 * field at a time. A field whose nested parse throws JsonContractException is logged and skipped.
 * The required fields are then checked, and the Builder goes to the private constructor, which
 * copies it into final fields.
 */
package com.amazon.atv.discovery;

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

/**
 * Describes how a response is cached: its time to live and the events that refresh it.
 */
public class CacheControlPolicy {

    /**
     * Type of the policy.
     * Required.
     */
    public final String type;
    /**
     * Events that refresh the response.
     * Omittable.
     */
    public final Optional<ImmutableList<CacheRefreshEvent>> refreshEvents;
    /**
     * Time to live of the response.
     * Required.
     */
    public final TimeToLive ttl;
    /**
     * Version of the policy.
     * Required.
     */
    public final int version;

    /**
     * Within the shown code only the Parser's two parseInternal methods call this. Guava's
     * checkNotNull throws NullPointerException with the given message if type or ttl is still
     * null, while a null refreshEvents becomes Optional.absent() instead of failing.
     */
    private CacheControlPolicy(final Builder builder) {
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        refreshEvents = Optional.fromNullable(builder.refreshEvents);
        ttl = Preconditions.checkNotNull(builder.ttl, "Unexpected null field: ttl");
        // version is a primitive, so a Builder whose version was never assigned yields 0 here.
        version = builder.version;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // The instanceof test also returns false for a null argument.
        if (!(obj instanceof CacheControlPolicy)) {
            return false;
        }
        final CacheControlPolicy localrhs = (CacheControlPolicy)obj;
        // version is autoboxed for Objects.equal. The same four fields are hashed in hashCode,
        // which keeps equals and hashCode consistent.
        return Objects.equal(type, localrhs.type)
            && Objects.equal(refreshEvents, localrhs.refreshEvents)
            && Objects.equal(ttl, localrhs.ttl)
            && Objects.equal(version, localrhs.version);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{type, refreshEvents, ttl, version});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("type", type);
        helper.add("refreshEvents", refreshEvents);
        helper.add("ttl", ttl);
        helper.add("version", version);
        return helper.toString();
    }

    /**
     * Mutable holder filled by the parser: the reference fields start as null and version as 0, so
     * any field absent from the JSON keeps that default.
     */
    public static class Builder {
        public String type;
        public ImmutableList<CacheRefreshEvent> refreshEvents;
        public TimeToLive ttl;
        public int version;

    }

    /**
     * The nested parsers are built once per instance from the same ObjectMapper and reused on
     * every call.
     */
    public static class Parser extends JacksonJsonParserBase<CacheControlPolicy> {
        private final ListParser<CacheRefreshEvent> mCacheRefreshEventsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final TimeToLive.Parser mTimeToLiveParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mTimeToLiveParser = new TimeToLive.Parser(objectMapper);
            // Wraps a CacheRefreshEvent.Parser so that refreshEvents is read as a JSON array, one
            // event per element.
            mCacheRefreshEventsParser = ListParser.newParser(new CacheRefreshEvent.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public CacheControlPolicy parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace in the finally block closes this trace even when parseInternal throws.
            Object parseTrace = serviceTypesProxy.beginTrace("CacheControlPolicy:Parse");

            try {
                return this.parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(parseTrace);
            }
        }

        @Override
        public CacheControlPolicy parse(final JsonNode dataNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object parseTrace = serviceTypesProxy.beginTrace("CacheControlPolicy:ParseTree");

            try {
                return this.parseInternal(dataNode);
            } finally {
                serviceTypesProxy.endTrace(parseTrace);
            }
        }

        private CacheControlPolicy parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final CacheControlPolicy.Builder builder = new CacheControlPolicy.Builder();

            // should already be at the object level
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // The caller must leave the parser on START_OBJECT. Each iteration advances one token
            // and skips tokens that are not field names. After a value parser or skipChildren
            // returns, the next nextToken lands on the following field name or the object's end. A
            // repeated field name overwrites the earlier value in the builder.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                String fieldName = parser.getCurrentName();

                // Advance parser to cursor will be at the field value.
                parser.nextToken();

                // This is now the value token. Testing it for VALUE_NULL makes an explicit JSON
                // null leave the builder field null without calling a nested parser.
                JsonToken currentToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "type":
                            builder.type = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "refreshEvents":
                            builder.refreshEvents = (currentToken == JsonToken.VALUE_NULL) ? null : mCacheRefreshEventsParser.parse(parser);
                            break;
                        case "ttl":
                            builder.ttl = (currentToken == JsonToken.VALUE_NULL) ? null : mTimeToLiveParser.parse(parser);
                            break;
                        case "version":
                            // Example: {"version": null} throws here, the catch below logs it, and
                            // builder.version keeps its default of 0.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        default:
                            // skipChildren steps over a whole nested object or array and does
                            // nothing for a scalar, so the cursor ends on the last token of the
                            // unknown value.
                            parser.skipChildren(); // unknown field
                    }
                } catch (JsonContractException e) {
                    // Logging instead of rethrowing lets the remaining fields still be parsed. The
                    // failed field keeps whatever the builder held before, so a required field is
                    // left null for the checks after the loop and the constructor's Preconditions.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing CacheControlPolicy so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after every field has been read, so their order in
            // the JSON does not matter.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.ttl, this, "ttl");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new CacheControlPolicy(builder);
        }

        private CacheControlPolicy parseInternal(final JsonNode dataNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(dataNode, "CacheControlPolicy");

            final CacheControlPolicy.Builder builder = new CacheControlPolicy.Builder();

            // Fields are visited in the node's own iteration order. A name with no matching case
            // falls through the switch with no effect, which is the tree counterpart of
            // skipChildren in the streaming variant.
            for(Iterator<String> fieldName = dataNode.fieldNames(); fieldName.hasNext(); ) {
                String field = fieldName.next();
                JsonNode subNode = dataNode.get(field);

                try {
                    switch (field) {
                        case "type":
                            // subNode.isNull() is true for an explicit JSON null, mirroring the
                            // VALUE_NULL test in the streaming variant.
                            builder.type = (subNode.isNull()) ? null : mStringParser.parse(subNode);
                            break;
                        case "refreshEvents":
                            builder.refreshEvents = (subNode.isNull()) ? null : mCacheRefreshEventsParser.parse(subNode);
                            break;
                        case "ttl":
                            builder.ttl = (subNode.isNull()) ? null : mTimeToLiveParser.parse(subNode);
                            break;
                        case "version":
                            if (subNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(subNode);
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing CacheControlPolicy so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.ttl, this, "ttl");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new CacheControlPolicy(builder);
        }
    }
}
