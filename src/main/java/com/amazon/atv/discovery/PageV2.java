/*
 * Models a discovery page as PageV2, which adds to its PageBase part an optional navigations,
 * filters and sorts section plus a required map from SectionType to SectionBase. The Parser reads
 * a JSON object either from a Jackson tree or from a streaming JsonParser, sending each known key
 * to a sub-parser and storing the results in the Builder. That includes the keys whose builder
 * fields come from PageBase.Builder. A field that breaks its contract is reported and skipped, so
 * parsing carries on. After the loop, sections and cache are checked for presence before the
 * Builder goes to the private constructor.
 */
package com.amazon.atv.discovery;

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

/**
 * A Java object for the PageV2 type.
 */
public class PageV2 extends PageBase {
    @Nonnull
    public final Optional<NavigationsBase> navigations;
    /**
     * Required: the constructor throws a NullPointerException if the builder's sections map is
     * null.
     */
    @Nonnull
    public final ImmutableMap<SectionType, SectionBase> sections;
    @Nonnull
    public final Optional<FiltersBase> filters;
    @Nonnull
    public final Optional<SortsBase> sorts;

    /**
     * super(builder) runs first so that the PageBase part is built from the fields this Builder
     * inherits.
     */
    private PageV2(@Nonnull final PageV2.Builder builder) {
        super(builder);
        navigations = Optional.fromNullable(builder.navigations);
        sections = Preconditions.checkNotNull(builder.sections, "Unexpected null field: sections");
        filters = Optional.fromNullable(builder.filters);
        sorts = Optional.fromNullable(builder.sorts);
    }

    /**
     * A builder for creating a PageV2.
     */
    public static class Builder extends PageBase.Builder {
        public NavigationsBase navigations;
        /**
         * Keys are SectionType enum values parsed from the JSON object's key strings by the
         * EnumParser set up in the Parser.
         */
        public ImmutableMap<SectionType, SectionBase> sections;
        public FiltersBase filters;
        public SortsBase sorts;
    }

    /**
     * Equals method, including the fields of PageBase
     * @param other object to compare
     * @return true if equal
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PageV2)) {
            return false;
        }
        final PageV2 that = (PageV2) other;
        // The instanceof check runs before the cast, and super.equals adds the PageBase fields to
        // the comparison.
        return super.equals(other) && Objects.equal(this.navigations, that.navigations) && Objects.equal(this.sections, that.sections) && Objects.equal(this.filters, that.filters) && Objects.equal(this.sorts, that.sorts);
    }

    /**
     * Hash code method, including the hash code of PageBase
     * @return hash code
     */
    @Override
    public int hashCode() {
        // The base class hash is mixed in as the first array element, so the PageBase fields
        // affect the result as they do in equals.
        return Arrays.hashCode(new Object[]{super.hashCode(), navigations, sections, filters, sorts});
    }

    /**
     * toString method
     * @return string representation
     */
    @Override
    public String toString() {
        // Only the four fields declared in PageV2 are listed here.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("navigations", navigations);
        helper.add("sections", sections);
        helper.add("filters", filters);
        helper.add("sorts", sorts);
        return helper.toString();
    }

    /**
     * Parser for PageV2.
     */
    public static class Parser extends JacksonJsonParserBase<PageV2> {
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        private final Analytics.Parser mAnalyticsParser;
        private final NavigationsBase.Parser mNavigationsBaseParser;
        private final FiltersBase.Parser mFiltersBaseParser;
        private final SortsBase.Parser mSortsBaseParser;
        /**
         * Turns a JSON object into an ImmutableMap keyed by SectionType, pairing a key parser with
         * a value parser.
         */
        private final MapParser<SectionType, SectionBase> mSectionMapBaseParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mAnalyticsParser = new Analytics.Parser(mapper);
            mCacheControlPolicyParser = new CacheControlPolicy.Parser(mapper);
            mNavigationsBaseParser = new NavigationsBase.Parser(mapper);
            // Each key string goes to EnumParser for SectionType and each value goes to a
            // SectionBase.Parser that shares this mapper.
            mSectionMapBaseParser = MapParser.<SectionType, SectionBase>newParser(new EnumParser<SectionType>(SectionType.class), new SectionBase.Parser(mapper));
            mFiltersBaseParser = new FiltersBase.Parser(mapper);
            mSortsBaseParser = new SortsBase.Parser(mapper);
        }

        private PageV2 parseInternal(final JsonNode root)
            throws IOException, JsonContractException {
            // Rejects a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "PageV2");
            final PageV2.Builder result =  new PageV2.Builder();
            final Iterator<String> itr = root.fieldNames();
            while(itr.hasNext()) {
                final String name = itr.next();
                final JsonNode value = root.get(name);
                try {
                    switch(name) {
                        // The analytics, text, version, subtext and cache keys fill fields that
                        // PageV2.Builder inherits from PageBase.Builder.
                        case "analytics":
                            result.analytics = (value.isNull() ? null : mAnalyticsParser.parse(value));
                            break;
                        case "navigations":
                            result.navigations = (value.isNull() ? null : mNavigationsBaseParser.parse(value));
                            break;
                        case "text":
                            result.text = (value.isNull() ? null : mStringParser.parse(value));
                            break;
                        case "version":
                            // Version is an int primitive, so a JSON null cannot be stored. The
                            // thrown JsonContractException is caught by the handler below like any
                            // other field failure, and version keeps the value the builder already
                            // held.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // No null guard is needed here, because the null case has already
                            // thrown above.
                            result.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "sections":
                            result.sections = (value.isNull() ? null : mSectionMapBaseParser.parse(value));
                            break;
                        case "subtext":
                            result.subtext = (value.isNull() ? null : mStringParser.parse(value));
                            break;
                        case "cache":
                            result.cache = (value.isNull() ? null : mCacheControlPolicyParser.parse(value));
                            break;
                        case "filters":
                            result.filters = (value.isNull() ? null : mFiltersBaseParser.parse(value));
                            break;
                        case "sorts":
                            result.sorts = (value.isNull() ? null : mSortsBaseParser.parse(value));
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logs the failure and continues, so one bad field does not drop the whole
                    // page at this stage.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing PageV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Only sections and cache are enforced after the loop; version is not checked here.
            // For input with no cache key, or with "cache":null, this check is reached with a null
            // cache.
            JsonParsingUtils.checkNotNull(result.sections, this, "sections");
            JsonParsingUtils.checkNotNull(result.cache, this, "cache");

            return new PageV2(result);
        }

        /**
         * Parse a PageV2 from Jackson JsonNode.
         */
        @Override
        public PageV2 parse(final JsonNode root)
            throws IOException, JsonContractException {
            // The trace token is closed in the finally block, so tracing ends even when parsing
            // throws.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "PageV2:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Parse a PageV2 from a Jackson JsonParser.
         */
        @Override
        public PageV2 parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "PageV2:Parse");
            try {
                // Callers must position the parser on the object's START_OBJECT token before
                // calling this.
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        private PageV2 parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            final PageV2.Builder result = new PageV2.Builder();
            // Fails unless the parser already sits on START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = null;
            // Reads tokens until the object ends, acting only on field names.
            while(JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) continue;
                final String name = parser.getCurrentName();
                // Moves onto the value, so each sub-parser starts at that value's first token and
                // valueToken can be tested for null.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                try {
                    switch(name) {
                        case "analytics":
                            result.analytics = (valueToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser));
                            break;
                        case "navigations":
                            result.navigations = (valueToken == JsonToken.VALUE_NULL ? null : mNavigationsBaseParser.parse(parser));
                            break;
                        case "text":
                            result.text = (valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        case "version":
                            // A null version throws inside the try block, so it is reported and
                            // skipped like any other field failure.
                            if (valueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            result.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "sections":
                            // A repeated key is parsed again and replaces the earlier value, so
                            // the last occurrence wins.
                            result.sections = (valueToken == JsonToken.VALUE_NULL ? null : mSectionMapBaseParser.parse(parser));
                            break;
                        case "subtext":
                            result.subtext = (valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser));
                            break;
                        case "cache":
                            result.cache = (valueToken == JsonToken.VALUE_NULL ? null : mCacheControlPolicyParser.parse(parser));
                            break;
                        case "filters":
                            result.filters = (valueToken == JsonToken.VALUE_NULL ? null : mFiltersBaseParser.parse(parser));
                            break;
                        case "sorts":
                            result.sorts = (valueToken == JsonToken.VALUE_NULL ? null : mSortsBaseParser.parse(parser));
                            break;
                        default:
                            // Skips a nested object or array under an unknown key, so the next
                            // nextToken call lands on the following field name; for a scalar value
                            // it does nothing.
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing PageV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after the whole object has been read, so a key that was missing, null or failed
            // to parse is all handled here in the same way.
            JsonParsingUtils.checkNotNull(result.sections, this, "sections");
            JsonParsingUtils.checkNotNull(result.cache, this, "cache");

            return new PageV2(result);
        }
    }
}
