/*
 * Models a navigational link as an immutable value and builds it from JSON. The Parser reads
 * either a streaming JsonParser or a JsonNode tree and copies each recognized field into a mutable
 * Builder. Fields whose values break the contract are logged and skipped, and after the whole
 * object is read type, linkType and version must have been set before the Builder goes to the
 * constructor. The constructor wraps the optional fields in Guava Optional, rejects a null
 * linkType, and leaves inherited builder fields such as type, version, analytics and text to
 * NavigationalActionBase. equals and hashCode combine the superclass result with the six own
 * fields, while toString prints only the own fields.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Iterator;

/**
 * V2 navigational action link.
 * This class provides the fields needed to determine a link destination,
 * and the fields related to caching or prefetching the linked resource.
 */
public class NavigationalActionV2 extends NavigationalActionBase
{
    /**
     * present iff parameters are available
     */
    public final Optional<ImmutableMap<java.lang.String,java.lang.String>> parameters;

    /**
     * present iff cacheKey is available
     */
    public final Optional<java.lang.String> cacheKey;

    /**
     * present iff nonSupportedText is available
     */
    public final Optional<java.lang.String> nonSupportedText;

    /**
     * present iff api is available
     */
    public final Optional<java.lang.String> api;

    /**
     * Required link type; unlike the fields around it this one is not wrapped in Optional, and the
     * constructor throws NullPointerException when the builder leaves it null.
     */
    public final LinkType linkType;

    /**
     * present iff prefetchPolicy is available
     */
    public final Optional<PrefetchPolicy> prefetchPolicy;

    /**
     * Reads each builder field once, so later changes to the public Builder fields do not alter
     * this object. A null builder value becomes an absent Optional, so an explicit JSON null and a
     * missing key give the same result.
     */
    public NavigationalActionV2(final Builder builder)
    {
        // The inherited builder fields the parser sets, such as type, version, analytics and text,
        // are handed to the base constructor through the same builder.
        super(builder);
        parameters = Optional.fromNullable(builder.parameters);

        cacheKey = Optional.fromNullable(builder.cacheKey);

        nonSupportedText = Optional.fromNullable(builder.nonSupportedText);

        api = Optional.fromNullable(builder.api);

        // Preconditions.checkNotNull throws NullPointerException with this message when linkType
        // is null, so no instance can exist without a link type.
        linkType = Preconditions.checkNotNull(builder.linkType, "Unexpected null field: linkType");

        prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
    }

    /**
     * Two actions are equal only if the base-class fields and all six own fields match; Optionals
     * compare absent to absent and present values by their contents.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (o == this) {
            return true;
        }

        // instanceof is false for null, so a null argument returns false here without any field
        // being touched.
        if (!(o instanceof NavigationalActionV2)) {
            return false;
        }

        final NavigationalActionV2 other = ((NavigationalActionV2) o);
        // super.equals runs first, so a mismatch in inherited fields short-circuits before any own
        // field is compared.
        return super.equals(o) &&
                Objects.equal(parameters, other.parameters) &&
                Objects.equal(cacheKey, other.cacheKey) &&
                Objects.equal(nonSupportedText, other.nonSupportedText) &&
                Objects.equal(api, other.api) &&
                Objects.equal(linkType, other.linkType) &&
                Objects.equal(prefetchPolicy, other.prefetchPolicy);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the values equals compares, in a fixed order, so equal objects get equal
        // hash codes; an absent Optional contributes its own fixed hash.
        return Arrays.hashCode(new Object[]{super.hashCode(), parameters, cacheKey, nonSupportedText, api, linkType, prefetchPolicy});
    }

    /**
     * Prints only the six fields declared here, with Optionals shown as Optional.of(...) or
     * Optional.absent(); inherited fields such as type and version do not appear.
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper(this);
        toString.add("parameters", parameters);
        toString.add("cacheKey", cacheKey);
        toString.add("nonSupportedText", nonSupportedText);
        toString.add("api", api);
        toString.add("linkType", linkType);
        toString.add("prefetchPolicy", prefetchPolicy);
        

        return toString.toString();
    }

    /**
     * Builder for {@link NavigationalActionV2}
     */
    public static class Builder extends NavigationalActionBase.Builder
    {
        
        /**
         * Builder fields are public and start null; leaving any of them null yields an absent
         * Optional on the built object, except linkType, which must be set.
         */
        public java.lang.String cacheKey;
        
        public PrefetchPolicy prefetchPolicy;
        
        public java.lang.String api;
        
        public java.lang.String nonSupportedText;
        
        public ImmutableMap<java.lang.String,java.lang.String> parameters;
        
        public LinkType linkType;
    }

    /**
     * JSON parser for {@link NavigationalActionV2}
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<NavigationalActionV2>
    {
        /**
         * field parsers
         */
        private final Analytics.Parser mAnalyticsParser;
        /**
         * The cache-key parser and the general string parser are the same shared StringParser
         * instance held under two names.
         */
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mCacheKeyStringParser;
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        private final com.amazon.avod.util.json.MapParser<java.lang.String,java.lang.String> mStringMapParser;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;
        /**
         * Maps the JSON type value onto the ActionType enum; type is one of the three fields both
         * parse paths require.
         */
        private final com.amazon.avod.util.json.EnumParser<ActionType> mActionTypeParser;
        private final com.amazon.avod.util.json.EnumParser<LinkType> mLinkTypeParser;

        /**
         * @param objectMapper ObjectMapper handed to the nested parsers
         */
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            // Parameters become a map whose keys and values are both read with the shared
            // StringParser.
            mStringMapParser = com.amazon.avod.util.json.MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            // All nested parsers are created once here and reused on every parse call, and the
            // object parsers get the same ObjectMapper this parser was given.
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
            mCacheKeyStringParser = SimpleParsers.StringParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mActionTypeParser = new com.amazon.avod.util.json.EnumParser<ActionType>(ActionType.class);
            mLinkTypeParser = new com.amazon.avod.util.json.EnumParser<LinkType>(LinkType.class);
        }

        /**
         * internal StreamingJSON parser
         */
        private NavigationalActionV2 parseInternal(JsonParser streamParser) throws java.io.IOException, JsonParseException, JsonContractException
        {
            // A fresh builder per call keeps parses independent; any field the JSON never mentions
            // stays null.
            final Builder builder = new Builder();
            // The caller must leave the stream on this object's START_OBJECT token; any other
            // current token fails this check before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, streamParser.getCurrentToken(), streamParser);
            JsonToken token;
            // Advances token by token until JsonValidator reports that this object has ended;
            // nested values are consumed by the field parsers or by skipChildren, so only this
            // object's own field names reach the switch.
            while (JsonValidator.isInsideObject(token = streamParser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                // determine the field name at this parser's location and move forward by one token to get the field's value
                final String fieldName = streamParser.getCurrentName();
                // After this call the stream sits on the value's first token, which is where each
                // nested parser and each VALUE_NULL test below expect it.
                streamParser.nextToken();
                token = streamParser.getCurrentToken();
                // Contract failures are caught per field, so one bad field is logged and the loop
                // goes on to the next one; IOException is not caught and ends the whole parse.
                try {
                    // A key that appears twice is handled twice, so the later value overwrites the
                    // earlier one in the builder.
                    switch (fieldName) {
                        /**
                         * type: type of NavigationAction
                         */
                        case "type": {
                            // An explicit JSON null is stored as null rather than passed to the
                            // enum parser; for example {"type": null} leaves type null for the
                            // required-field checks after the loop.
                            if (token == JsonToken.VALUE_NULL) {
                                builder.type = null;
                            } else {
                                builder.type = mActionTypeParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * version: version format (version of the contract) for this represented data
                         */
                        case "version": {
                            if (token == JsonToken.VALUE_NULL) {
                                // version is read as a primitive int, so a JSON null is refused
                                // here; the exception is caught below, logged, and parsing
                                // continues with version left unchanged.
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(streamParser);
                            break;
                        }
                        /**
                         * analytics: analytics data
                         */
                        case "analytics": {
                            if (token == JsonToken.VALUE_NULL) {
                                builder.analytics = null;
                            } else {
                                builder.analytics = mAnalyticsParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * parameters: custom string parameters of the link
                         */
                        case "parameters": {
                            // parameters is optional, so a null here just leaves the Optional
                            // absent on the built object.
                            if (token == JsonToken.VALUE_NULL) {
                                builder.parameters = null;
                            } else {
                                builder.parameters = mStringMapParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * cacheKey: key for caching data
                         */
                        case "cacheKey": {
                            if (token == JsonToken.VALUE_NULL) {
                                builder.cacheKey = null;
                            } else {
                                builder.cacheKey = mCacheKeyStringParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * prefetchPolicy: Prefetch Policy for this data
                         */
                        case "prefetchPolicy": {
                            if (token == JsonToken.VALUE_NULL) {
                                builder.prefetchPolicy = null;
                            } else {
                                builder.prefetchPolicy = mPrefetchPolicyParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * api: optional api reference
                         */
                        case "api": {
                            if (token == JsonToken.VALUE_NULL) {
                                builder.api = null;
                            } else {
                                builder.api = mStringParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * text: user-friendly string describing link
                         */
                        case "text": {
                            if (token == JsonToken.VALUE_NULL) {
                                builder.text = null;
                            } else {
                                builder.text = mStringParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * nonSupportedText: user-friendly string presenting non supported link
                         */
                        case "nonSupportedText": {
                            if (token == JsonToken.VALUE_NULL) {
                                builder.nonSupportedText = null;
                            } else {
                                builder.nonSupportedText = mStringParser.parse(streamParser);
                            }
                            break;
                        }
                        /**
                         * linkType: type of the link
                         */
                        case "linkType": {
                            if (token == JsonToken.VALUE_NULL) {
                                // A null linkType is stored as null here and left to the
                                // required-field checks after the loop, and the constructor would
                                // reject it in any case.
                                builder.linkType = null;
                            } else {
                                builder.linkType = mLinkTypeParser.parse(streamParser);
                            }
                            break;
                        }

                        // Unknown keys are tolerated: skipChildren steps over a whole object or
                        // array value and does nothing for a scalar, so the next nextToken lands
                        // on the following field name.
                        default:
                            streamParser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    final String errorFormat = "%s failed to parse when parsing NavigationalActionV2 so we may drop this from the response (if field was required). Will try to continue parsing.";
                    // The message begins with the failing field's name; for example a null version
                    // produces "version failed to parse when parsing NavigationalActionV2 ...".
                    final String errorMessage = String.format(errorFormat, fieldName);
                    // Hands the exception and message to the shared ServiceTypesProxy instance
                    // instead of rethrowing, which is what lets the loop continue to the next
                    // field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, errorMessage);
                }
            }


            // check here for nullability of all required fields.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // Together with the type check just above, these run only after the whole object has
            // been read, so key order in the JSON does not matter; each gets the builder value,
            // this parser and the field name.
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            // The constructor wraps the optional fields and repeats the linkType null check.
            return new NavigationalActionV2(builder);
        }

        /**
         * Wraps the streaming parse in a trace named for this type; the finally block ends the
         * trace even when parsing throws.
         */
        @Override
        public NavigationalActionV2 parse(final JsonParser streamParser) throws java.io.IOException, JsonParseException, JsonContractException
        {
            final Object _tracer = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NavigationalActionV2:Parse");
            try {
                return parseInternal(streamParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_tracer);
            }
        }

        /**
         * internal recursive JsonNode parser
         */
        private NavigationalActionV2 parseInternal(JsonNode node) throws java.io.IOException, JsonContractException
        {
            // Checks up front that the node is a JSON object, so an array or scalar passed where
            // this object is expected is reported before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "NavigationalActionV2");

            final Builder builder = new Builder();
            JsonNode fieldValue = null;
            // Walks the node's own field names; the tree already holds every value, so unlike the
            // streaming path no token positioning is needed.
            for (final Iterator<String> i = node.fieldNames(); i.hasNext(); ) {
                final String fieldName = i.next();
                fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        /**
                         * type: type of NavigationAction
                         */
                        case "type": {
                            // isNull is true only for an explicit JSON null, and node.get cannot
                            // return null here because the name came from this node's own field
                            // names.
                            if (fieldValue.isNull()) {
                                builder.type = null;
                            } else {
                                builder.type = mActionTypeParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * version: version format (version of the contract) for this represented data
                         */
                        case "version": {
                            // Same rule as the streaming path: a null version throws, is logged
                            // below, and the loop continues.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                        }
                        /**
                         * analytics: analytics data
                         */
                        case "analytics": {
                            if (fieldValue.isNull()) {
                                builder.analytics = null;
                            } else {
                                builder.analytics = mAnalyticsParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * parameters: custom string parameters of the link
                         */
                        case "parameters": {
                            if (fieldValue.isNull()) {
                                builder.parameters = null;
                            } else {
                                builder.parameters = mStringMapParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * cacheKey: key for caching data
                         */
                        case "cacheKey": {
                            if (fieldValue.isNull()) {
                                builder.cacheKey = null;
                            } else {
                                builder.cacheKey = mCacheKeyStringParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * prefetchPolicy: Prefetch Policy for this data
                         */
                        case "prefetchPolicy": {
                            if (fieldValue.isNull()) {
                                builder.prefetchPolicy = null;
                            } else {
                                builder.prefetchPolicy = mPrefetchPolicyParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * api: optional api reference
                         */
                        case "api": {
                            if (fieldValue.isNull()) {
                                builder.api = null;
                            } else {
                                builder.api = mStringParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * text: user-friendly string describing link
                         */
                        case "text": {
                            if (fieldValue.isNull()) {
                                builder.text = null;
                            } else {
                                builder.text = mStringParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * nonSupportedText: user-friendly string presenting non supported link
                         */
                        case "nonSupportedText": {
                            if (fieldValue.isNull()) {
                                builder.nonSupportedText = null;
                            } else {
                                builder.nonSupportedText = mStringParser.parse(fieldValue);
                            }
                            break;
                        }
                        /**
                         * linkType: type of the link
                         */
                        case "linkType": {
                            if (fieldValue.isNull()) {
                                builder.linkType = null;
                            } else {
                                builder.linkType = mLinkTypeParser.parse(fieldValue);
                            }
                            break;
                        }



                        // Unknown keys need no skipping in tree mode because values are looked up
                        // by name rather than read in sequence from a stream.
                        default:
                            break;

                    }
                } catch (final JsonContractException e) {
                    final String errorFormat = "%s failed to parse when parsing NavigationalActionV2 so we may drop this from the response (if field was required). Will try to continue parsing.";
                    final String errorMessage = String.format(errorFormat, fieldName);
                    // Same recovery as the streaming path: the error is reported through
                    // ServiceTypesProxy and the next field name is tried.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, errorMessage);
                }
            }

            // check here for nullability of all required fields.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // These are the same three required checks the streaming path applies, run after every
            // field has been visited.
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new NavigationalActionV2(builder);
        }

        /**
         * Tree counterpart of the streaming parse, traced under a separate ParseTree name so the
         * two paths can be told apart in traces.
         */
        @Override
        public NavigationalActionV2 parse(final JsonNode node) throws java.io.IOException, JsonContractException
        {
            final Object _tracer = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NavigationalActionV2:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_tracer);
            }
        }
    }
}
