/*
 * Turns one JSON object into an immutable SortV2, either by streaming through a JsonParser or by
 * walking an already-read JsonNode tree. Both paths fill the same mutable Builder field by field
 * and then hand it to the private constructor, so the Builder is the only state they share. A
 * field whose value breaks the contract is reported through ServiceTypesProxy and left at its
 * Builder default, and parsing goes on. After all fields are read, link, sortKey and text are
 * checked to be present before the object is built.
 */
package com.amazon.atv.discovery;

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

public class SortV2 extends SortBase {

    /**
     * currentlyApplied is a primitive, so it reads false when the JSON omits it or when its value
     * is rejected as null.
     */
    public final boolean currentlyApplied;
    /**
     * The Optional fields are absent when the JSON omits the key or gives it as null.
     */
    public final Optional<Analytics> analytics;
    public final NavigationalActionBase link;
    public final String sortKey;
    public final Optional<PrefetchPolicy> prefetchPolicy;

    /**
     * Preconditions.checkNotNull throws NullPointerException with the given message if link or
     * sortKey is still null. The nullable Builder values are wrapped so that null becomes
     * Optional.absent().
     */
    private SortV2(Builder builder) {
        super(builder);
        this.currentlyApplied = builder.currentlyApplied;
        this.analytics = Optional.fromNullable(builder.analytics);
        this.link = Preconditions.checkNotNull(builder.link, "Unexpected null field: link");
        this.sortKey = Preconditions.checkNotNull(builder.sortKey, "Unexpected null field: sortKey");
        this.prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
    }

    /**
     * Two SortV2 objects are equal only if the inherited part compares equal and all five fields
     * declared here match. Absent Optionals compare equal to each other.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SortV2)) {
            return false;
        }
        SortV2 other = (SortV2) obj;
        return super.equals(obj)
            && Objects.equal(currentlyApplied, other.currentlyApplied)
            && Objects.equal(analytics, other.analytics)
            && Objects.equal(link, other.link)
            && Objects.equal(sortKey, other.sortKey)
            && Objects.equal(prefetchPolicy, other.prefetchPolicy);
    }

    /**
     * Hashes the inherited hash together with the same five fields that equals compares, so equal
     * objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{super.hashCode(),
            currentlyApplied,
            analytics,
            link,
            sortKey,
            prefetchPolicy});
    }

    /**
     * Prints only the five fields declared in this class; inherited values such as version and
     * text are not part of the string.
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("currentlyApplied", currentlyApplied);
        helper.add("analytics", analytics);
        helper.add("link", link);
        helper.add("sortKey", sortKey);
        helper.add("prefetchPolicy", prefetchPolicy);
        return helper.toString();
    }

    /**
     * Public mutable holder that the parsers fill. Fields left unset keep Java defaults (false,
     * null), and the inherited version and text are set through the same object.
     */
    public static class Builder extends SortBase.Builder {
        public boolean currentlyApplied;
        public Analytics analytics;
        public NavigationalActionBase link;
        public String sortKey;
        public PrefetchPolicy prefetchPolicy;
    }

    /**
     * Offers two parse entry points, a streaming one and a tree one. They accept the same keys and
     * apply the same null and required-field rules, but only the streaming one needs an explicit
     * skip for unknown keys.
     */
    public static class Parser extends JacksonJsonParserBase<SortV2> {
        private final Analytics.Parser mAnalyticsParser;
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        private final SimpleParsers.StringParser mStringParser;
        private final NavigationalActionBase.Parser mNavigationalActionBaseParser;

        /**
         * The nested-object parsers are built once here and reused for every call, so one Parser
         * instance can parse many SortV2 values.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mNavigationalActionBaseParser = new NavigationalActionBase.Parser(objectMapper);
        }

        /**
         * Wraps the streaming parse in a trace. The finally block ends the trace even when
         * parseInternal throws, for example on a missing required field.
         */
        @Override
        public SortV2 parse(final JsonParser pParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = proxy.beginTrace("SortV2:Parse");
            try {
                return parseInternal(pParser);
            } finally {
                proxy.endTrace(handle);
            }
        }

        private SortV2 parseInternal(final JsonParser pParser) throws IOException, JsonParseException, JsonContractException {
            SortV2.Builder builder = new SortV2.Builder();

            // The caller must leave the parser on the object's START_OBJECT token; parsing starts
            // from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, pParser.getCurrentToken(), pParser);
            JsonToken token;
            // Each pass reads one token. The loop runs while JsonValidator.isInsideObject accepts
            // that token, and any token that is not a field name is passed over.
            while (JsonValidator.isInsideObject(token = pParser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = pParser.getCurrentName();

                // Moves from the field name to the first token of its value, so each sub-parser
                // below starts on its value and fieldToken can be tested for null.
                pParser.nextToken();
                final JsonToken fieldToken = pParser.getCurrentToken();

                // A JsonContractException from one field is caught here, so a bad field does not
                // abort the whole object. For example, "currentlyApplied": null throws, is
                // reported, and leaves builder.currentlyApplied at false while the other fields
                // still parse.
                try {
                    switch (fieldName) {
                        case "currentlyApplied":
                            // A JSON null cannot become a boolean, so it is rejected as a contract
                            // error rather than read as false.
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field currentlyApplied can't be null");
                            } else {
                                builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(pParser);
                            }
                            break;
                        case "analytics":
                            // A JSON null sets the field to null explicitly. Because the key may
                            // appear again later in the stream, the last occurrence wins.
                            builder.analytics =
                                (fieldToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mAnalyticsParser.parse(pParser);
                            break;
                        case "link":
                            // A null link is stored here but is then caught by the required check
                            // after the loop.
                            builder.link =
                                (fieldToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mNavigationalActionBaseParser.parse(pParser);
                            break;
                        case "sortKey":
                            builder.sortKey =
                                (fieldToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mStringParser.parse(pParser);
                            break;
                        case "prefetchPolicy":
                            builder.prefetchPolicy =
                                (fieldToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mPrefetchPolicyParser.parse(pParser);
                            break;
                        case "version":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(pParser);
                            }
                            break;
                        case "text":
                            builder.text =
                                (fieldToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mStringParser.parse(pParser);
                            break;
                        // Unknown keys have their whole value skipped, nested objects and arrays
                        // included, so the next nextToken lands on the following field name.
                        default:
                            pParser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing SortV2 so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            // link, sortKey and text are required, and JsonParsingUtils.checkNotNull is applied to
            // each before construction. The constructor checks only link and sortKey itself.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.sortKey, this, "sortKey");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            return new SortV2(builder);
        }

        /**
         * Tree entry point, traced under a separate name so streaming and tree parses can be told
         * apart.
         */
        @Override
        public SortV2 parse(final JsonNode pNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = proxy.beginTrace("SortV2:ParseTree");
            try {
                return parseInternal(pNode);
            } finally {
                proxy.endTrace(handle);
            }
        }

        private SortV2 parseInternal(final JsonNode pNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(pNode, "SortV2");
            SortV2.Builder builder = new SortV2.Builder();

            // Keys come from the node's own field iterator, so each field is visited once in the
            // node's order.
            Iterator<String> fieldsToParse = pNode.fieldNames();
            while (fieldsToParse.hasNext()) {
                final String fieldName = fieldsToParse.next();
                final JsonNode value = pNode.get(fieldName);

                try {
                    // The tree switch has no default branch, so an unknown key simply matches no
                    // case and is ignored; there is no position to skip past.
                    switch (fieldName) {
                        case "currentlyApplied":
                            // Same rule as the streaming path: a JSON null for a primitive is a
                            // contract error, not a default.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field currentlyApplied can't be null");
                            } else {
                                builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(value);
                            }
                            break;
                        case "analytics":
                            builder.analytics =
                                value.isNull()
                                    ? null
                                    : mAnalyticsParser.parse(value);
                            break;
                        case "link":
                            builder.link =
                                value.isNull()
                                    ? null
                                    : mNavigationalActionBaseParser.parse(value);
                            break;
                        case "sortKey":
                            builder.sortKey =
                                value.isNull()
                                    ? null
                                    : mStringParser.parse(value);
                            break;
                        case "prefetchPolicy":
                            builder.prefetchPolicy =
                                value.isNull()
                                    ? null
                                    : mPrefetchPolicyParser.parse(value);
                            break;
                        case "version":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(value);
                            }
                            break;
                        case "text":
                            builder.text =
                                value.isNull()
                                    ? null
                                    : mStringParser.parse(value);
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing SortV2 so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }

            // The same three required fields are enforced for tree input as for streaming input.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.sortKey, this, "sortKey");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            return new SortV2(builder);
        }
    }
}
