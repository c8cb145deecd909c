/*
 * Holds one discovery page as an immutable value. It combines the PageBase fields with
 * presentation data, an id, navigation items, sections keyed by SectionType, content traits,
 * filters and a reference id. The nested Parser builds a Page from a Jackson token stream or a
 * JsonNode tree by filling a public Builder field by field and then calling the Page constructor.
 * That constructor wraps each optional field in Optional and demands non-null cache and sections.
 * Both parse paths are traced through the ServiceTypesProxy singleton, and a field that breaks its
 * contract is reported through the same proxy while the rest of the object is still read.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Page extends PageBase {
    /**
     * Absent when the JSON omitted presentationData or sent null; the same rule holds for every
     * Optional field below.
     */
    public final Optional<PagePresentationData> presentationData;
    public final Optional<String> id;
    public final Optional<ImmutableList<Item>> navigations;
    /**
     * Required: never null after construction, since the constructor rejects a null map.
     */
    public final ImmutableMap<SectionType, Section> sections;
    public final Optional<ImmutableList<ContentTrait>> pageContentTraits;
    public final Optional<Filters> filters;
    public final Optional<String> referenceId;
    /**
     * Checks the PageBase fields first via super.equals, then each Page field; Optional and
     * ImmutableMap values compare by content.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof Page)) {
            return false;
        }

        final Page that = (Page)other;
        return
            super.equals(other)
            && Objects.equal(this.presentationData, that.presentationData)
            && Objects.equal(this.id, that.id)
            && Objects.equal(this.navigations, that.navigations)
            && Objects.equal(this.sections, that.sections)
            && Objects.equal(this.pageContentTraits, that.pageContentTraits)
            && Objects.equal(this.filters, that.filters)
            && Objects.equal(this.referenceId, that.referenceId)
            ;
    }

    @Override
    public int hashCode() {
        // Puts super.hashCode() first in the array so that pages equal under equals also hash
        // alike.
        return Arrays.hashCode(new Object[]{
            super.hashCode()
            ,this.presentationData
            ,this.id
            ,this.navigations
            ,this.sections
            ,this.pageContentTraits
            ,this.filters
            ,this.referenceId
        });
    }

    @Override
    public String toString() {
        // Only the seven fields declared in Page are added here; the inherited PageBase fields do
        // not appear in this output.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("presentationData", presentationData);
        helper.add("id", id);
        helper.add("navigations", navigations);
        helper.add("sections", sections);
        helper.add("pageContentTraits", pageContentTraits);
        helper.add("filters", filters);
        helper.add("referenceId", referenceId);
        return helper.toString();
    }

    public Page(final Builder builder) {
        // The super call checks cache first, so a builder missing both cache and sections fails on
        // cache.
        super(builder);
        // fromNullable turns a null builder field into Optional.absent(), so an omitted key and an
        // explicit-null key give the same result.
        this.presentationData = Optional.fromNullable(builder.presentationData);
        this.id = Optional.fromNullable(builder.id);
        this.navigations = Optional.fromNullable(builder.navigations);
        // A null sections map throws NullPointerException with the message "Unexpected null field:
        // sections".
        this.sections = Preconditions.checkNotNull(builder.sections, "Unexpected null field: %s", "sections");
        this.pageContentTraits = Optional.fromNullable(builder.pageContentTraits);
        this.filters = Optional.fromNullable(builder.filters);
        this.referenceId = Optional.fromNullable(builder.referenceId);
    }

    public static class Parser extends JacksonJsonParserBase<Page> {
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        private final Analytics.Parser mAnalyticsParser;
        private final PagePresentationData.Parser mPagePresentationDataParser;
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Parses a JSON array of Item objects into an ImmutableList.
         */
        private final ListParser<Item> mItemListParser;
        /**
         * Parses an object whose keys are SectionType names and whose values are Section objects.
         */
        private final MapParser<SectionType, Section> mSectionMapParser;
        /**
         * Parses a JSON array of ContentTrait enum names.
         */
        private final ListParser<ContentTrait> mContentTraitsParser;
        private final Filters.Parser mFiltersParser;

        /**
         * All nested parsers share this ObjectMapper, are created once here, and are reused by
         * every parse call.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mFiltersParser = new Filters.Parser(objectMapper);
            mPagePresentationDataParser = new PagePresentationData.Parser(objectMapper);
            mItemListParser = ListParser.newParser(new Item.Parser(objectMapper));
            mSectionMapParser = MapParser.newParser(new EnumParser<>(SectionType.class), new Section.Parser(objectMapper));
            mContentTraitsParser = ListParser.newParser(new EnumParser<>(ContentTrait.class));
            mCacheControlPolicyParser = new CacheControlPolicy.Parser(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        // CHECKSTYLE:OFF MethodLength
        @Override
        public Page parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace whether parsing returns or throws.
            final Object trace_ = proxy.beginTrace("Page:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace_);
            }
        }

        private Page parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Page.Builder builder = new Page.Builder();
            // The caller must already have moved the parser to START_OBJECT, since the loop begins
            // by reading the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // Stops at the first token that JsonValidator no longer treats as inside the
                // object.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String key = parser.getCurrentName();
                // Advances to the value so each branch starts at the value's first token.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                try {
                    switch (key) {
                        case "analytics": {
                            final Analytics field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mAnalyticsParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.analytics = field;
                            break;
                        }
                        case "text": {
                            final String field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mStringParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.text = field;
                            break;
                        }
                        case "version": {
                            final int field;
                            // version is a primitive int, so a null cannot be stored. The thrown
                            // exception is caught by the handler below, which leaves
                            // builder.version at its default. For example, {"version": null} is
                            // reported and yields version 0, unless a later version key in the
                            // same object parses.
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = SimpleParsers.parsePrimitiveInt(parser);
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = field;
                            break;
                        }
                        case "subtext": {
                            final String field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mStringParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.subtext = field;
                            break;
                        }
                        case "cache": {
                            final CacheControlPolicy field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mCacheControlPolicyParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.cache = field;
                            break;
                        }
                        case "presentationData": {
                            final PagePresentationData field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mPagePresentationDataParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.presentationData = field;
                            break;
                        }
                        case "id": {
                            final String field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mStringParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.id = field;
                            break;
                        }
                        case "navigations": {
                            final ImmutableList<Item> field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mItemListParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.navigations = field;
                            break;
                        }
                        case "sections": {
                            final ImmutableMap<SectionType, Section> field;
                            // sections is required; a JSON null here leaves builder.sections null,
                            // and the checks after the loop then see that.
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mSectionMapParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.sections = field;
                            break;
                        }
                        case "pageContentTraits": {
                            final ImmutableList<ContentTrait> field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mContentTraitsParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.pageContentTraits = field;
                            break;
                        }
                        case "filters": {
                            final Filters field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mFiltersParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.filters = field;
                            break;
                        }
                        case "referenceId": {
                            final String field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mStringParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.referenceId = field;
                            break;
                        }
                        default: {
                            // For an unknown key with an object or array value, skipChildren moves
                            // to its closing token, so the next nextToken reads the following key.
                            parser.skipChildren();
                        }
                    }
                } catch (final JsonContractException ex) {
                    // Catching per field means one bad value costs only that field. If that field
                    // is cache or sections, it stays null and meets the checks below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing Page so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run after every key is read, so the order of keys in the JSON does not
            // matter; cache is checked before sections.
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            // Page.Builder declares no build() method, so the public constructor is called
            // directly.
            return new Page(builder);
        }

        @Override
        public Page parse(final JsonNode obj) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // As in the streaming path, the trace is ended in finally even on failure.
            final Object trace_ = proxy.beginTrace("Page:ParseTree");

            try {
                return parseInternal(obj);
            } finally {
                proxy.endTrace(trace_);
            }
        }

        private Page parseInternal(final JsonNode obj) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(obj, "Page");
            final Page.Builder builder = new Page.Builder();
            // Keys are visited in the tree's field order; unknown keys match no case and are
            // ignored, because a tree needs no skipping.
            final Iterator<String> i = obj.fieldNames();
            while (i.hasNext()) {
                final String key = i.next();
                final JsonNode valueToken = obj.get(key);
                try {
                    switch (key) {
                        case "analytics": {
                            final Analytics field;
                            if (!valueToken.isNull()) {
                                field = mAnalyticsParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.analytics = field;
                            break;
                        }
                        case "text": {
                            final String field;
                            if (!valueToken.isNull()) {
                                field = mStringParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.text = field;
                            break;
                        }
                        case "version": {
                            final int field;
                            // A null version throws inside the try, so the catch below reports it
                            // and builder.version keeps its default of 0.
                            if (!valueToken.isNull()) {
                                field = SimpleParsers.parsePrimitiveInt(valueToken);
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = field;
                            break;
                        }
                        case "subtext": {
                            final String field;
                            if (!valueToken.isNull()) {
                                field = mStringParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.subtext = field;
                            break;
                        }
                        case "cache": {
                            final CacheControlPolicy field;
                            if (!valueToken.isNull()) {
                                field = mCacheControlPolicyParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.cache = field;
                            break;
                        }
                        case "presentationData": {
                            final PagePresentationData field;
                            if (!valueToken.isNull()) {
                                field = mPagePresentationDataParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.presentationData = field;
                            break;
                        }
                        case "id": {
                            final String field;
                            if (!valueToken.isNull()) {
                                field = mStringParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.id = field;
                            break;
                        }
                        case "navigations": {
                            final ImmutableList<Item> field;
                            if (!valueToken.isNull()) {
                                field = mItemListParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.navigations = field;
                            break;
                        }
                        case "sections": {
                            final ImmutableMap<SectionType, Section> field;
                            if (!valueToken.isNull()) {
                                field = mSectionMapParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.sections = field;
                            break;
                        }
                        case "pageContentTraits": {
                            final ImmutableList<ContentTrait> field;
                            if (!valueToken.isNull()) {
                                field = mContentTraitsParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.pageContentTraits = field;
                            break;
                        }
                        case "filters": {
                            final Filters field;
                            if (!valueToken.isNull()) {
                                field = mFiltersParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.filters = field;
                            break;
                        }
                        case "referenceId": {
                            final String field;
                            if (!valueToken.isNull()) {
                                field = mStringParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.referenceId = field;
                            break;
                        }
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing Page so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These are the same required-field checks as in the streaming path.
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            JsonParsingUtils.checkNotNull(builder.sections, this, "sections");
            return new Page(builder);
        }
        // CHECKSTYLE:ON
    }
    /**
     * Public mutable fields filled directly by the parsers; analytics, text, version, subtext and
     * cache are inherited from PageBase.Builder.
     */
    public static class Builder extends PageBase.Builder {
        public PagePresentationData presentationData;
        public String id;
        public ImmutableList<Item> navigations;
        /**
         * Must be non-null by the time the Page constructor runs, or construction throws.
         */
        public ImmutableMap<SectionType, Section> sections;
        public ImmutableList<ContentTrait> pageContentTraits;
        public Filters filters;
        public String referenceId;
    }
}
