/*
 * Models a page built from a SectionType-keyed map of sections, with optional filters, breadcrumb,
 * navigations and sorts, on top of the fields inherited from PageBase. The nested Parser reads a
 * JSON object, either as a token stream or as a JsonNode tree, into a PageV2.Builder. Besides this
 * class's fields, it sets the inherited cache, text, subtext, version and analytics on the
 * builder. Fields that fail to parse are logged and left unset. Only cache and sections are
 * required once the object has been read, after which the constructor converts the builder into
 * immutable Optional and map fields.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.CacheControlPolicy;
import com.amazon.atv.discovery.PageBase;
import com.amazon.atv.discovery.SectionType;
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
 * A page made up of sections, with optional filters, breadcrumb, navigations and sorts
 */
public class PageV2 extends PageBase {

    /**
     * Absent when filters was missing, null or failed to parse. The same rule holds for
     * breadcrumb, navigations and sorts below.
     */
    @Nonnull
    public final Optional<FiltersBase> filters;

    /**
     * Map of sections contained in this page
     */
    @Nonnull
    public final ImmutableMap<SectionType, SectionBase> sections;

    /**
     * Optional BreadCrumb
     */
    @Nonnull
    public final Optional<BreadCrumbBase> breadcrumb;

    /**
     * Optional Navigations
     */
    @Nonnull
    public final Optional<NavigationsBase> navigations;

    /**
     *  Optional Sorts
     */
    @Nonnull
    public final Optional<SortsBase> sorts;

    public PageV2(@Nonnull final Builder builder) {
        // PageBase's constructor runs first and takes the inherited fields from the same builder.
        super(builder);
        filters = Optional.fromNullable(builder.filters);
        // Sections must be set; a null map here throws NullPointerException.
        sections = Preconditions.checkNotNull(builder.sections, "Unexpected null field: sections");
        breadcrumb = Optional.fromNullable(builder.breadcrumb);
        navigations = Optional.fromNullable(builder.navigations);
        sorts = Optional.fromNullable(builder.sorts);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PageV2)) {
            return false;
        }
        final PageV2 that = (PageV2) obj;
        // Requires the inherited fields to match through PageBase.equals as well as every field
        // declared here.
        return super.equals(obj) &&
                Objects.equal(this.filters, that.filters) &&
                Objects.equal(this.sections, that.sections) &&
                Objects.equal(this.breadcrumb, that.breadcrumb) &&
                Objects.equal(this.navigations, that.navigations) &&
                Objects.equal(this.sorts, that.sorts);
    }

    @Override
    public int hashCode() {
        // Folds the PageBase hash in with this class's fields, matching what equals compares.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                filters,
                sections,
                breadcrumb,
                navigations,
                sorts
        });
    }

    @Override
    public String toString() {
        // Lists only the fields declared in PageV2; the inherited ones are not printed.
        return MoreObjects.toStringHelper(this)
                .add("filters", filters)
                .add("sections", sections)
                .add("breadcrumb", breadcrumb)
                .add("navigations", navigations)
                .add("sorts", sorts)
                .toString();
    }

    /**
     * Builder for PageV2
     */
    public static class Builder extends PageBase.Builder {
        /**
         * Extends PageBase.Builder, which supplies the cache, text, subtext, version and analytics
         * fields the parser assigns.
         */
        @Nullable
        public FiltersBase filters;
        @Nullable
        public ImmutableMap<SectionType, SectionBase> sections;
        @Nullable
        public BreadCrumbBase breadcrumb;
        @Nullable
        public NavigationsBase navigations;
        @Nullable
        public SortsBase sorts;
    }

    /**
     * Parser for PageV2
     */
    public static class Parser extends JacksonJsonParserBase<PageV2> {
        private final FiltersBase.Parser mFiltersBaseParser;
        private final MapParser<SectionType, SectionBase> mSectionMapBaseParser;
        private final BreadCrumbBase.Parser mBreadCrumbBaseParser;
        private final NavigationsBase.Parser mNavigationsBaseParser;
        private final SortsBase.Parser mSortsBaseParser;
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mFiltersBaseParser = new FiltersBase.Parser(mapper);
            // Sections come as a JSON object whose keys are parsed by EnumParser into SectionType
            // and whose values go through SectionBase.Parser.
            mSectionMapBaseParser = MapParser.newParser(new EnumParser<>(SectionType.class), new SectionBase.Parser(mapper));
            mBreadCrumbBaseParser = new BreadCrumbBase.Parser(mapper);
            mNavigationsBaseParser = new NavigationsBase.Parser(mapper);
            mSortsBaseParser = new SortsBase.Parser(mapper);
            mCacheControlPolicyParser = new CacheControlPolicy.Parser(mapper);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        @Override
        public PageV2 parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so the trace is closed even when parsing throws.
            final Object _trace = proxy.beginTrace("PageV2:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        @Nonnull
        @Override
        public PageV2 parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object _trace = proxy.beginTrace("PageV2:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        @Nonnull
        private PageV2 parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            PageV2.Builder builder = new PageV2.Builder();
            // Precondition: the current token must be the START_OBJECT of the page.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken token = jp.getCurrentToken();
                switch (token) {
                    case FIELD_NAME: {
                        final String currentName = jp.getCurrentName();
                        // Steps onto the value so that each value parser starts on its first token
                        // and leaves the stream at the value's last token.
                        jp.nextToken();
                        final JsonToken currentValue = jp.getCurrentToken();
                        try {
                            switch (currentName) {
                                case "cache":
                                    // A JSON null stores null, which the cache check after the
                                    // loop then reports. The same null handling applies to
                                    // sections.
                                    builder.cache = currentValue == JsonToken.VALUE_NULL ? null : mCacheControlPolicyParser.parse(jp);
                                    break;
                                case "sections":
                                    builder.sections = currentValue == JsonToken.VALUE_NULL ? null : mSectionMapBaseParser.parse(jp);
                                    break;
                                case "filters":
                                    builder.filters = currentValue == JsonToken.VALUE_NULL ? null : mFiltersBaseParser.parse(jp);
                                    break;
                                case "breadcrumb":
                                    builder.breadcrumb = currentValue == JsonToken.VALUE_NULL ? null : mBreadCrumbBaseParser.parse(jp);
                                    break;
                                case "navigations":
                                    builder.navigations = currentValue == JsonToken.VALUE_NULL ? null : mNavigationsBaseParser.parse(jp);
                                    break;
                                case "sorts":
                                    builder.sorts = currentValue == JsonToken.VALUE_NULL ? null : mSortsBaseParser.parse(jp);
                                    break;
                                case "text":
                                    builder.text = currentValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                    break;
                                case "subtext":
                                    builder.subtext = currentValue == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                    break;
                                case "version":
                                    // Version is a primitive int, so a JSON null cannot be stored.
                                    // It is turned into a contract exception, caught below, and
                                    // builder.version keeps whatever value it already had.
                                    if (currentValue == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                    break;
                                case "analytics":
                                    builder.analytics = currentValue == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                                    break;
                                default:
                                    // Unrecognised keys are skipped, including any nested object
                                    // or array content, so parsing resumes at the next key.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (final JsonContractException jce) {
                            // Per-field failures are logged and swallowed, so one bad field does
                            // not lose the rest. For example, a bad sorts value leaves sorts
                            // absent while sections and cache are still read.
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing PageV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Cache and sections are the only fields required after the loop. A missing or failed
            // one is reported here, naming this parser and the field.
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            return new PageV2(builder);
        }

        @Nonnull
        private PageV2 parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The tree variant first rejects any node that is not a JSON object. Unknown keys need
            // no skipping, so its switch has no default case.
            JsonParsingUtils.throwIfNotObject(node, "PageV2");
            PageV2.Builder builder = new PageV2.Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentName = fieldNames.next();
                final JsonNode currentValue = node.get(currentName);
                try {
                    switch (currentName) {
                       case "cache":
                            builder.cache = currentValue.isNull() ? null : mCacheControlPolicyParser.parse(currentValue);
                            break;
                        case "sections":
                            builder.sections = currentValue.isNull() ? null : mSectionMapBaseParser.parse(currentValue);
                            break;
                        case "filters":
                            builder.filters = currentValue.isNull() ? null : mFiltersBaseParser.parse(currentValue);
                            break;
                        case "breadcrumb":
                            builder.breadcrumb = currentValue.isNull() ? null : mBreadCrumbBaseParser.parse(currentValue);
                            break;
                        case "navigations":
                            builder.navigations = currentValue.isNull() ? null : mNavigationsBaseParser.parse(currentValue);
                            break;
                        case "sorts":
                            builder.sorts = currentValue.isNull() ? null : mSortsBaseParser.parse(currentValue);
                            break;
                        case "text":
                            builder.text = currentValue.isNull() ? null : mStringParser.parse(currentValue);
                            break;
                        case "subtext":
                            builder.subtext = currentValue.isNull() ? null : mStringParser.parse(currentValue);
                            break;
                        case "version":
                            // Same rule as the streaming path: a null version is a contract error,
                            // and the field keeps its earlier value.
                            if (currentValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(currentValue);
                            break;
                        case "analytics":
                            builder.analytics = currentValue.isNull() ? null : mAnalyticsParser.parse(currentValue);
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing PageV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Repeats the streaming path's checks, so both entry points accept and reject the same
            // inputs for cache and sections.
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            return new PageV2(builder);
        }
    }
}
