/*
 * Represents a browse-style page, made of the fields shared with Page plus an optional list of
 * refinement nodes and optional sort options, and decodes it from JSON. A Parser fills a mutable
 * Builder from either a streaming JsonParser or a JsonNode tree. It sends each known key to a
 * sub-parser built once in its constructor, and build() then hands the builder to the private
 * constructor. Unknown keys are skipped, and a key whose parser raises a JsonContractException is
 * logged and left unset. After the loop, cache and sections must be non-null before the page is
 * built.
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Page object designed for Browse style Page
 */
public class BrowsePage extends Page
{
    /**
     * Top-level refinement entries, each of which may hold its own child nodes; absent when the
     * key is missing or null.
     */
    public final Optional<ImmutableList<BrowseNode>> refinements;
    /**
     * Sort options for the page; absent when the key is missing, null, or failed to parse.
     */
    public final Optional<Sorts> sorts;

    /**
     * Use builder instead
     *
     * @param builder with data
     */
    private BrowsePage(final Builder builder)
    {
        // Lets Page initialise its own fields from the same builder first; only refinements and
        // sorts are set in this class.
        super(builder);
        // Null builder values become Optional.absent(), so the public fields are never null
        // themselves.
        this.refinements = Optional.fromNullable(builder.refinements);
        this.sorts = Optional.fromNullable(builder.sorts);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof BrowsePage))
        {
            return false;
        }
        final BrowsePage rhs = (BrowsePage)obj;
        // The instanceof check above runs first, so super.equals only sees another BrowsePage; the
        // inherited fields must match and then both local fields.
        return super.equals(obj)
            && Objects.equal(this.refinements, rhs.refinements)
            && Objects.equal(this.sorts, rhs.sorts)
        ;
    }

    @Override
    public int hashCode()
    {
        // Includes super.hashCode() as one element so the hash also covers the inherited state
        // that equals compares through super.equals.
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            this.refinements,
            this.sorts,
        });
    }

    @Override
    public String toString()
    {
        // Only refinements and sorts are added, so the output shows none of the fields inherited
        // from Page.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("refinements", this.refinements);
        helper.add("sorts", this.sorts);
        return helper.toString();
    }

    /**
     * To construct BrowsePage object
     */
    public static class Builder extends Page.Builder
    {
        /**
         * Set directly by the Parser; the inherited Page.Builder fields are assigned in the same
         * way.
         */
        public ImmutableList<BrowseNode> refinements;
        public Sorts sorts;

        /**
         * Returns an instance of BrowsePage created from populated fields
         *
         * @return an instance of BrowsePage
         */
        public BrowsePage build()
        {
            // Both parse paths end here; the required-field checks run before this call, not
            // inside it.
            return new BrowsePage(this);
        }
    }

    /**
     * Parses BrowsePage object
     */
    public static class Parser extends JacksonJsonParserBase<BrowsePage>
    {
        /**
         * Each sub-parser is created once per BrowsePage.Parser and then reused for every matching
         * field on every parse call.
         */
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        private final Filters.Parser mFiltersParser;
        private final ListParser<BrowseNode> mBrowseNodeListParser;
        private final PagePresentationData.Parser mPagePresentationDataParser;
        private final ListParser<Item> mItemListParser;
        private final ListParser<ContentTrait> mContentTraitsParser;
        private final MapParser<SectionType, Section> mSectionMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Sorts.Parser mSortsParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            this.mFiltersParser = new Filters.Parser(mapper);
            this.mCacheControlPolicyParser = new CacheControlPolicy.Parser(mapper);
            // Refinements get their own BrowseNode.Parser, which in turn recurses into each node's
            // children.
            this.mBrowseNodeListParser = ListParser.newParser(new BrowseNode.Parser(mapper));
            this.mPagePresentationDataParser = new PagePresentationData.Parser(mapper);
            this.mItemListParser = ListParser.newParser(new Item.Parser(mapper));
            // Each element of the traits array is read through an EnumParser over ContentTrait.
            this.mContentTraitsParser = ListParser.newParser(new EnumParser<>(ContentTrait.class));
            // Section keys go through an EnumParser over SectionType and their values through
            // Section.Parser, giving a map keyed by section type.
            this.mSectionMapParser = MapParser.newParser(new EnumParser<>(SectionType.class), new Section.Parser(mapper));
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mSortsParser = new Sorts.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public BrowsePage parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            // Opens a trace span for this parse; the finally block closes it whether parsing
            // returns or throws.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("BrowsePage:Parse");
            try
            {
                return this.parseInternal(parser);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }

        private BrowsePage parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final BrowsePage.Builder objBuilder = new BrowsePage.Builder();

            // The caller must position the parser on the page object's START_OBJECT token;
            // checkEqual validates that before any key is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            // One token per pass until JsonValidator.isInsideObject rejects it; nested values are
            // fully consumed inside the switch, so only this object's own keys reach the loop.
            while (JsonValidator.isInsideObject(token = parser.nextToken()))
            {
                if (token != JsonToken.FIELD_NAME)
                {
                    /*
                    this will happen only if the payload starts with one of these nonsense character:
                        1. '}' --> error will be thrown in the code above so we won't get here
                        2. ':' --> JsonParser won't generate this token type
                        3. ']' --> error will be thrown at the code above so we won't get here
                        4. ',' --> no 100% certain. It's not clear from the Jackson doc if this token is a possibility
                    These are crazy inputs and we simply ignore them. Probably we will get a real parsing error thrown outside soon.
                     */
                    continue;
                }


                // FIELD_NAME token here
                final String fieldName = parser.getCurrentName();

                // Advance parser to next token
                parser.nextToken();

                // The value's first token, which decides between the null shortcut and the
                // sub-parser in each case below.
                final JsonToken currentToken = parser.getCurrentToken();

                try
                {
                    // Dispatch by key. Apart from refinements and sorts, every field written here
                    // is inherited from Page.Builder. A repeated key overwrites the earlier value.
                    switch (fieldName)
                    {
                        case "presentationData":
                        {
                            objBuilder.presentationData = currentToken == JsonToken.VALUE_NULL ? null : this.mPagePresentationDataParser.parse(parser);
                            break;
                        }
                        case "version":
                        {
                            // version is a primitive int, so null cannot be stored. The thrown
                            // JsonContractException is caught by the handler below, which logs it,
                            // leaves version at whatever the builder already held, and goes on
                            // with the next key.
                            if (currentToken == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // parsePrimitiveInt reads the current value token as an int.
                            objBuilder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        }
                        case "navigations":
                        {
                            objBuilder.navigations = currentToken == JsonToken.VALUE_NULL ? null : this.mItemListParser.parse(parser);
                            break;
                        }
                        case "cache":
                        {
                            // cache is required: a missing, null or unparseable value leaves it
                            // null and the check after the loop rejects the page.
                            objBuilder.cache = currentToken == JsonToken.VALUE_NULL ? null : this.mCacheControlPolicyParser.parse(parser);
                            break;
                        }
                        case "sorts":
                        {
                            objBuilder.sorts = currentToken == JsonToken.VALUE_NULL ? null : this.mSortsParser.parse(parser);
                            break;
                        }
                        case "sections":
                        {
                            // sections is required in the same way as cache.
                            objBuilder.sections = currentToken == JsonToken.VALUE_NULL ? null : this.mSectionMapParser.parse(parser);
                            break;
                        }
                        case "referenceId":
                        {
                            objBuilder.referenceId = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;
                        }
                        case "analytics":
                        {
                            objBuilder.analytics = currentToken == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(parser);
                            break;
                        }
                        case "refinements":
                        {
                            // Each refinement in the array is parsed by BrowseNode.Parser,
                            // children included.
                            objBuilder.refinements = currentToken == JsonToken.VALUE_NULL ? null : this.mBrowseNodeListParser.parse(parser);
                            break;
                        }
                        case "id":
                        {
                            objBuilder.id = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;
                        }
                        case "text":
                        {
                            objBuilder.text = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;
                        }
                        case "subtext":
                        {
                            objBuilder.subtext = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;
                        }
                        case "pageContentTraits":
                        {
                            objBuilder.pageContentTraits = currentToken == JsonToken.VALUE_NULL ? null : this.mContentTraitsParser.parse(
                                parser);
                            break;
                        }
                        case "filters":
                        {
                            objBuilder.filters = currentToken == JsonToken.VALUE_NULL ? null : this.mFiltersParser.parse(parser);
                            break;
                        }
                        // For a scalar value skipChildren leaves the parser on that token and the
                        // next loop pass steps past it; for an object or array it moves to the
                        // matching end token.
                        default:
                        {
                            // this field is not recognized by client, ignore it for now by "consuming" everything: the FIELD_NAME token and its children (for nested object or array token).
                            parser.skipChildren();
                        }
                    }
                }
                catch (final JsonContractException jcx)
                {
                    // One failing key does not abort the page. For example, if sorts fails the
                    // page is still built without sorts, but if cache fails it stays null and the
                    // check below rejects the page.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(
                            jcx,
                            fieldName + " failed to parse when parsing BrowsePage so we may drop this from the response (if field was required). Will try " +
                            "to continue parsing.");
                }
            }

            // required fields should always be present and have non-null value
            JsonParsingUtils.checkNotNull(objBuilder.cache, this, "cache");
            // The cache check on the line above and this one are the only required-field checks
            // here; no other key is checked by this class.
            JsonParsingUtils.checkNotNull(objBuilder.sections, this, "sections");

            // Hands the populated builder to the private constructor, which in turn runs Page's
            // constructor.
            return objBuilder.build();
        }

        @Override
        public BrowsePage parse(final JsonNode topNode)
            throws IOException, JsonContractException
        {
            // Same begin/end trace pairing as the streaming entry point, under a separate name for
            // the tree path.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("BrowsePage:ParseTree");
            try
            {
                return this.parseInternal(topNode);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }

        private BrowsePage parseInternal(final JsonNode topNode)
            throws IOException, JsonContractException
        {
            // Rejects a non-object node up front, the tree counterpart of the START_OBJECT check.
            JsonParsingUtils.throwIfNotObject(topNode, "BrowsePage");

            final BrowsePage.Builder objBuilder = new BrowsePage.Builder();

            // Walks the keys in the node's order; each value is already built in memory, so no
            // token position is tracked.
            Iterator<String> iterator = topNode.fieldNames();

            while (iterator.hasNext())
            {
                final String fieldName = iterator.next();
                final JsonNode node = topNode.get(fieldName);

                try
                {
                    switch (fieldName)
                    {
                        case "presentationData":
                        {
                            objBuilder.presentationData = node.isNull() ? null : this.mPagePresentationDataParser.parse(node);
                            break;
                        }
                        case "version":
                        {
                            // Same null rule as the streaming path: the exception is caught below
                            // and version keeps its prior builder value.
                            if (node.isNull())
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            objBuilder.version = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        }
                        case "navigations":
                        {
                            objBuilder.navigations = node.isNull() ? null : this.mItemListParser.parse(node);
                            break;
                        }
                        case "cache":
                        {
                            objBuilder.cache = node.isNull() ? null : this.mCacheControlPolicyParser.parse(node);
                            break;
                        }
                        case "sorts":
                        {
                            objBuilder.sorts = node.isNull() ? null : this.mSortsParser.parse(node);
                            break;
                        }
                        // Required field; a null node or a parse failure leaves it null for the
                        // check after the loop.
                        case "sections":
                        {
                            objBuilder.sections = node.isNull() ? null : this.mSectionMapParser.parse(node);
                            break;
                        }
                        case "referenceId":
                        {
                            objBuilder.referenceId = node.isNull() ? null : this.mStringParser.parse(node);
                            break;
                        }
                        case "analytics":
                        {
                            objBuilder.analytics = node.isNull() ? null : this.mAnalyticsParser.parse(node);
                            break;
                        }
                        case "refinements":
                        {
                            // Each refinement node is handed to BrowseNode.Parser's tree entry
                            // point, which recurses into children.
                            objBuilder.refinements = node.isNull() ? null : this.mBrowseNodeListParser.parse(node);
                            break;
                        }
                        case "id":
                        {
                            objBuilder.id = node.isNull() ? null : this.mStringParser.parse(node);
                            break;
                        }
                        case "text":
                        {
                            objBuilder.text = node.isNull() ? null : this.mStringParser.parse(node);
                            break;
                        }
                        case "subtext":
                        {
                            objBuilder.subtext = node.isNull() ? null : this.mStringParser.parse(node);
                            break;
                        }
                        case "pageContentTraits":
                        {
                            objBuilder.pageContentTraits = node.isNull() ? null : this.mContentTraitsParser.parse(node);
                            break;
                        }
                        case "filters":
                        {
                            objBuilder.filters = node.isNull() ? null : this.mFiltersParser.parse(node);
                            break;
                        }
                        // Nothing needs consuming: an unknown value stays in the tree unread.
                        default:
                        {
                            /*
                             * since there's no mechanism to skip children of current token in tree model. We assume there will be one token only for each field to parse (including nested children)
                             */
                        }
                    }
                }
                catch (final JsonContractException jcx)
                {
                    // Logs the failure and keeps the field's previous builder value, matching the
                    // streaming path's recovery.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(
                                    jcx,
                                    fieldName + " failed to parse when parsing BrowsePage so we may drop " +
                                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // required fields should be nonnull
            JsonParsingUtils.checkNotNull(objBuilder.cache, this, "cache");
            // Same pair of required fields as the streaming path, so both entry points apply the
            // same checks before building.
            JsonParsingUtils.checkNotNull(objBuilder.sections, this, "sections");

            // Builds through the same builder method as the streaming path.
            return objBuilder.build();
        }
    }
}
