/*
 * Represents one sort option as an immutable value. It holds the text and version from SortBase
 * plus a required link and sortKey, a currentlyApplied flag, and an optional analytics and
 * prefetchPolicy held in Guava Optional. The nested Parser reads JSON from a tree node or a
 * streaming parser and fills a mutable Builder field by field. Any field that raises a
 * JsonContractException is logged and skipped, then link, text and sortKey are checked before the
 * private constructor runs. Fields absent from the JSON keep the builder defaults, so a missing
 * version becomes 0 and a missing currentlyApplied becomes false.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Contract used for a single sort option in a page-structure.
 */
public class SortV2 extends SortBase {
    /**
     * Mutable staging area written by the Parser. analytics and prefetchPolicy may stay null
     * because the constructor turns null into an absent Optional, while link and sortKey must be
     * set.
     */
    public static class Builder extends SortBase.Builder {
        /**
         * Provides the information necessary to navigate when this sort is selected.
         */
        public NavigationalActionBase link;

        /**
         * Instructs the client how to properly log or otherwise display extra information about an action
         */
        public Analytics analytics;

        /**
         * Indicates to the client that the current sort is applied.
         */
        public boolean currentlyApplied;

        /**
         * The string key that is used to denote which field to sort by.
         */
        public String sortKey;

        /**
         * Instructs the client on which pages to prefetch
         */
        public PrefetchPolicy prefetchPolicy;
    }

    /**
     * Provides the information necessary to navigate when this sort is selected.
     */
    public final NavigationalActionBase link;
    /**
     * Instructs the client how to properly log or otherwise display extra information about an action
     */
    public final Optional<Analytics> analytics;

    /**
     * Indicates to the client that the current sort is applied.
     */
    public final boolean currentlyApplied;

    /**
     * The string key that is used to denote which field to sort by.
     */
    public final String sortKey;
    
    /**
     * Instructs the client on which pages to prefetch
     */
    public final Optional<PrefetchPolicy> prefetchPolicy;

    /**
     * Private, so only the nested Parser builds instances in the shown code. SortBase's
     * constructor throws on a null text, then link and sortKey are checked the same way; version
     * and currentlyApplied are primitives and are copied as they are.
     */
    private SortV2(final Builder builder) {
        super(builder);
        this.link = Preconditions.checkNotNull(builder.link, "Unexpected null field: link");
        this.analytics = Optional.fromNullable(builder.analytics);
        this.currentlyApplied = builder.currentlyApplied;
        this.sortKey = Preconditions.checkNotNull(builder.sortKey, "Unexpected null field: sortKey");
        this.prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
    }

    /**
     * Equal only when SortBase's text and version match and all five fields here match; two absent
     * Optionals compare equal, so analytics missing on both sides still counts as equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SortV2)) {
            return false;
        }

        final SortV2 otherSortV2 = (SortV2) other;
        return super.equals(other) &&
               Objects.equal(link, otherSortV2.link) &&
               Objects.equal(analytics, otherSortV2.analytics) &&
               Objects.equal(currentlyApplied, otherSortV2.currentlyApplied) &&
               Objects.equal(sortKey, otherSortV2.sortKey) &&
               Objects.equal(prefetchPolicy, otherSortV2.prefetchPolicy);
    }

    /**
     * Hashes the same parts that equals compares, starting from SortBase's hash; the trailing
     * comma in the array initializer is legal and adds no element.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                            super.hashCode(),
                            link,
                            analytics,
                            currentlyApplied,
                            sortKey,
                            prefetchPolicy,
                        }
        );
    }

    /**
     * Lists the five SortV2 fields; an Optional prints as Optional.absent() or Optional.of(...),
     * and SortBase's text and version are not added here.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("link", link);
        helper.add("analytics", analytics);
        helper.add("currentlyApplied", currentlyApplied);
        helper.add("sortKey", sortKey);
        helper.add("prefetchPolicy", prefetchPolicy);
        return helper.toString();
    }

    /**
     * Parser for mapping a JSON node to a SortV2 Java object.
     */
    public static class Parser extends JacksonJsonParserBase<SortV2> {
        private final NavigationalActionBase.Parser mNavigationalActionBaseParser;
        private final Analytics.Parser mAnalyticsParser;
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * All nested parsers share the ObjectMapper given to the base class; none of them reads
         * another, so the order of these assignments does not matter.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
            this.mNavigationalActionBaseParser = new NavigationalActionBase.Parser(objectMapper);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;

        }

        /**
         * Tree path: a non-object node is rejected first, then each key is dispatched, and unknown
         * keys are ignored. Take {"link":{...},"text":"A-Z","sortKey":"title"} with a link that
         * parses: link, text and sortKey are set, version stays 0, currentlyApplied stays false,
         * and analytics and prefetchPolicy stay null, so they become absent.
         */
        private SortV2 parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "SortV2");
            SortV2.Builder builder = new SortV2.Builder();
            Iterator<String> iterator = jsonNode.fieldNames();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JsonNode value = jsonNode.get(key);
                try {
                    switch (key) {
                        case "link":
                            builder.link = value.isNull() ? null : mNavigationalActionBaseParser.parse(jsonNode.get(key));
                            break;
                        case "text":
                            builder.text = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "version":
                            // Primitive fields cannot hold null, so a JSON null here becomes a
                            // contract error that the catch below logs, and the field keeps its
                            // default of 0; currentlyApplied follows the same rule with false.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(jsonNode.get(key));
                            break;
                        case "analytics":
                            builder.analytics = value.isNull() ? null : mAnalyticsParser.parse(jsonNode.get(key));
                            break;
                        case "currentlyApplied":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field currentlyApplied can't be null");
                            }

                            builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(jsonNode.get(key));
                            break;
                        case "sortKey":
                            builder.sortKey = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "prefetchPolicy":
                            builder.prefetchPolicy = value.isNull() ? null : mPrefetchPolicyParser.parse(jsonNode.get(key));
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // Logs the failing key and moves on, so a failure in an optional field such as
                    // analytics leaves it absent instead of rejecting the whole sort.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing SortV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Only link, text and sortKey are required: version and currentlyApplied are
            // primitives that already hold 0 or false, and analytics and prefetchPolicy may be
            // missing.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.sortKey, this, "sortKey");

            return new SortV2(builder);

        }

        /**
         * Streaming entry point; the finally block closes the "SortV2:Parse" trace whether parsing
         * returns or throws.
         */
        @Override
        public SortV2 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            ServiceTypesProxy loggingProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = loggingProxy.beginTrace("SortV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                loggingProxy.endTrace(trace);
            }
        }

        /**
         * Tree entry point, traced separately as "SortV2:ParseTree".
         */
        @Override
        public SortV2 parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy loggingProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = loggingProxy.beginTrace("SortV2:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                loggingProxy.endTrace(trace);
            }
        }

        /**
         * Streaming path: the parser must sit on this sort's START_OBJECT token. Each pass of the
         * loop skips any token that is not a field name, advances onto the value, and hands the
         * parser, now on that value's first token, to the matching sub-parser.
         */
        private SortV2 parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SortV2.Builder builder = new SortV2.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentFieldName = parser.getCurrentName();
                // Move to value token
                parser.nextToken();
                JsonToken value = parser.getCurrentToken();
                try {
                    switch(currentFieldName) {
                        case "link":
                            builder.link = value == JsonToken.VALUE_NULL ? null : mNavigationalActionBaseParser.parse(parser);
                            break;
                        case "text":
                            builder.text = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "version":
                            if (value == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "analytics":
                            builder.analytics = value == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "currentlyApplied":
                            if (value == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field currentlyApplied can't be null");
                            }
                            builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "sortKey":
                            builder.sortKey = value == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "prefetchPolicy":
                            builder.prefetchPolicy = value == JsonToken.VALUE_NULL ? null : mPrefetchPolicyParser.parse(parser);
                            break;
                        default:
                            // Skips the full value of any unrecognised key, nested objects and
                            // arrays included, so their inner field names, such as a nested
                            // "sortKey", are not read as fields of this sort.
                            parser.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentFieldName + " failed to parse when parsing SortV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These are the same required-field checks as the tree path, run once the end of the
            // object stops the loop.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.sortKey, this, "sortKey");
            return new SortV2(builder);
        }
    }
}
