/*
 * Models one navigation action as an immutable value and turns JSON into it. The Parser fills the
 * public fields of a Builder and then calls the private constructor. It can read a Jackson tree
 * (JsonNode) or a streaming JsonParser, and both paths follow the same steps: dispatch on each
 * field name, report a field that breaks the JSON contract and keep going, then require linkType,
 * type and version before building. The constructor wraps each optional builder value in an
 * Optional. equals and hashCode combine the base-class state with the six fields declared here, so
 * the two stay consistent.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Navigational actions determine the navigation that would be triggered from a Navigations widget.
 */
public class NavigationalActionV2 extends NavigationalActionBase {
    /**
     * Fallback text in case the navigations are not supported by this client.
     */
    @Nonnull
    public final Optional<String> nonSupportedText;
    /**
     * Cache key of this action.
     */
    @Nonnull
    public final Optional<String> cacheKey;
    /**
     * Represents the type of the link.
     */
    @Nonnull
    public final LinkType linkType;
    /**
     * Policy that specifies prefetch directive and delay
     */
    @Nonnull
    public final Optional<PrefetchPolicy> prefetchPolicy;
    /**
     * The API used to fetch data.
     */
    @Nonnull
    public final Optional<String> api;
    /**
     * The parameters given to the API specified in the {@link #api} field.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, String>> parameters;

    /**
     * Construct NavigationalActionV2 from {@link NavigationalActionV2.Builder}.  This is private.  Use
     * {@link NavigationalActionV2.Builder} to construct {@code NavigationalActionV2} instances.
     */
    private NavigationalActionV2(@Nonnull final NavigationalActionV2.Builder builder) {
        super(builder);
        // A builder value left null becomes Optional.absent(), so none of the Optional fields is
        // ever null; for example, an action parsed without an "api" key ends up with api equal to
        // Optional.absent().
        this.nonSupportedText = Optional.fromNullable(builder.nonSupportedText);
        this.cacheKey = Optional.fromNullable(builder.cacheKey);
        // linkType is the one required field in this class: a null builder value throws
        // NullPointerException with this message instead of becoming an absent Optional, so the
        // parser checks it before getting here.
        this.linkType = Preconditions.checkNotNull(builder.linkType, "Unexpected null field: linkType");
        this.prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
        this.api = Optional.fromNullable(builder.api);
        // The builder's map is wrapped as it is; its ImmutableMap type means holders of this
        // action cannot change the parameters through this reference.
        this.parameters = Optional.fromNullable(builder.parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        // An object is always equal to itself, so the field comparisons can be skipped.
        if (obj == this) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false here without a
        // NullPointerException.
        if (!(obj instanceof NavigationalActionV2)) {
            return false;
        }
        final NavigationalActionV2 that = (NavigationalActionV2) obj;
        // The inherited state is compared first, then each of the six fields with Objects.equal;
        // two absent Optionals count as equal, so two actions that both lack api and parameters
        // can still match.
        return super.equals(obj)
                && Objects.equal(this.nonSupportedText, that.nonSupportedText)
                && Objects.equal(this.cacheKey, that.cacheKey)
                && Objects.equal(this.linkType, that.linkType)
                && Objects.equal(this.prefetchPolicy, that.prefetchPolicy)
                && Objects.equal(this.api, that.api)
                && Objects.equal(this.parameters, that.parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes exactly the values that equals compares, with super.hashCode() as the first
        // element, so equal actions always produce equal hash codes.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                nonSupportedText,
                cacheKey,
                linkType,
                prefetchPolicy,
                api,
                parameters
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Only the six fields declared in this class are printed; inherited values such as text or
        // version do not appear in this output.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("nonSupportedText", nonSupportedText);
        helper.add("cacheKey", cacheKey);
        helper.add("linkType", linkType);
        helper.add("prefetchPolicy", prefetchPolicy);
        helper.add("api", api);
        helper.add("parameters", parameters);
        return helper.toString();
    }

    /**
     * Builder for {@link NavigationalActionV2}.
     */
    public static class Builder extends NavigationalActionBase.Builder {
        /**
         * Builder fields are public and mutable, and null means "not set"; the parser also fills
         * the inherited analytics, text, type and version fields before handing the builder to the
         * constructor.
         */
        @Nullable
        public String nonSupportedText;
        @Nullable
        public String cacheKey;
        @Nullable
        public LinkType linkType;
        @Nullable
        public PrefetchPolicy prefetchPolicy;
        @Nullable
        public String api;
        @Nullable
        public ImmutableMap<String, String> parameters;
    }

    /**
     * JSON Parser for {@link NavigationalActionV2}.
     */
    public static class Parser extends JacksonJsonParserBase<NavigationalActionV2> {
        /**
         * Each sub-parser is created once per Parser and reused for every field and every parse
         * call.
         */
        private final EnumParser<ActionType> mActionTypeParser;
        private final EnumParser<LinkType> mLinkTypeParser;
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        private final MapParser<String, String> mStringMapParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mCacheKeyStringParser;

        /**
         * The main constructor for this parser.
         *
         * @param objectMapper to be used
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mActionTypeParser = new EnumParser<>(ActionType.class);
            this.mLinkTypeParser = new EnumParser<>(LinkType.class);
            this.mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Must come after mStringParser is assigned on the line above; otherwise the map
            // parser would receive null for both its key and value parsers.
            this.mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Refers to the same shared StringParser instance as mStringParser; cacheKey simply
            // reads through its own field.
            this.mCacheKeyStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public NavigationalActionV2 parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // Wraps the streaming parse in a trace; the finally block ends the trace even when
            // parsing throws, so every beginTrace has a matching endTrace.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("NavigationalActionV2:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Nonnull
        @Override
        public NavigationalActionV2 parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree-based parse uses its own trace name, "ParseTree", so traces from tree
            // parsing and streaming parsing can be told apart.
            final Object token = proxy.beginTrace("NavigationalActionV2:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(token);
            }
        }

        private NavigationalActionV2 parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final JsonNode node = jn;
            // Input that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "NavigationalActionV2");
            final Builder builder = new Builder();
            // Walks the object's keys; a key with no matching case reaches default and is ignored,
            // so extra server fields do not break parsing.
            for (Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String fieldName = iterator.next();
                final JsonNode value = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "analytics":
                            // For every optional field, an explicit JSON null leaves the builder
                            // value null; the constructor turns that into an absent Optional,
                            // while for a required field the final checks reject it.
                            builder.analytics = !value.isNull() ? mAnalyticsParser.parse(value) : null;
                            break;
                        case "cacheKey":
                            builder.cacheKey = !value.isNull() ? mCacheKeyStringParser.parse(value) : null;
                            break;
                        case "nonSupportedText":
                            builder.nonSupportedText = !value.isNull() ? mStringParser.parse(value) : null;
                            break;
                        case "text":
                            builder.text = !value.isNull() ? mStringParser.parse(value) : null;
                            break;
                        case "type":
                            builder.type = !value.isNull() ? mActionTypeParser.parse(value) : null;
                            break;
                        case "linkType":
                            builder.linkType = !value.isNull() ? mLinkTypeParser.parse(value) : null;
                            break;
                        case "prefetchPolicy":
                            builder.prefetchPolicy = !value.isNull() ? mPrefetchPolicyParser.parse(value) : null;
                            break;
                        case "version":
                            // version is a primitive field, so null is a contract error; the throw
                            // lands in the catch below, which reports it and carries on, and
                            // version stays unassigned by this key.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(value);
                            }
                            break;
                        case "api":
                            builder.api = !value.isNull() ? mStringParser.parse(value) : null;
                            break;
                        case "parameters":
                            builder.parameters = !value.isNull() ? mStringMapParser.parse(value) : null;
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // If we have an exception while parsing a field, log the exception then try to parse other fields anyway.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing NavigationalActionV2 so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run after the loop, so field order in the JSON does not matter; for
            // example, {"type":…,"version":1} with no linkType gets through the loop and is caught
            // here.
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new NavigationalActionV2(builder);
        }

        private NavigationalActionV2 parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must leave the parser on the object's opening brace, not on
            // the token before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (true) {
                // Each pass reads one token; the loop stops at the first token outside the object,
                // normally its closing brace.
                final JsonToken currentToken = jp.nextToken();
                if (!JsonValidator.isInsideObject(currentToken)) {
                    break;
                }
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so fieldToken can be checked for
                    // null and the sub-parser starts on the value's first token.
                    jp.nextToken();
                    final JsonToken fieldToken = jp.getCurrentToken();
                    try {
                        // Each case assigns directly, so if a key appears twice in the stream, the
                        // later value overwrites the earlier one.
                        switch (fieldName) {
                            case "analytics":
                                builder.analytics = fieldToken != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(jp) : null;
                                break;
                            case "cacheKey":
                                builder.cacheKey = fieldToken != JsonToken.VALUE_NULL ? mCacheKeyStringParser.parse(jp) : null;
                                break;
                            case "nonSupportedText":
                                builder.nonSupportedText = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                                break;
                            case "text":
                                builder.text = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                                break;
                            case "type":
                                builder.type = fieldToken != JsonToken.VALUE_NULL ? mActionTypeParser.parse(jp) : null;
                                break;
                            case "linkType":
                                builder.linkType = fieldToken != JsonToken.VALUE_NULL ? mLinkTypeParser.parse(jp) : null;
                                break;
                            case "prefetchPolicy":
                                builder.prefetchPolicy = fieldToken != JsonToken.VALUE_NULL ? mPrefetchPolicyParser.parse(jp) : null;
                                break;
                            case "version":
                                // Same rule as the tree path: a null version is reported through
                                // the catch below and leaves version unassigned by this key.
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                } else {
                                    builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                }
                                break;
                            case "api":
                                builder.api = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(jp) : null;
                                break;
                            case "parameters":
                                builder.parameters = fieldToken != JsonToken.VALUE_NULL ? mStringMapParser.parse(jp) : null;
                                break;
                            default:
                                // For an unknown field, skipChildren jumps over a nested object or
                                // array; for a scalar it does nothing, and the next nextToken
                                // moves past the value.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // If we have an exception while parsing a field, log the exception then try to parse other fields anyway.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing " +
                                "NavigationalActionV2 so we may drop this from the response (if field was required). Will try " +
                                "to continue parsing.");
                    }
                }
            }
            // The same required-field checks as the tree path, so both input forms accept and
            // reject the same objects.
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new NavigationalActionV2(builder);
        }
    }
}
