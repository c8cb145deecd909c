/*
 * Represents one refinement entry of a browse page as an immutable value, and reads it from JSON.
 * Display text is required; analytics, link, child list and subtext are each optional. The nested
 * Parser fills a mutable Builder from either a streaming JsonParser or a JsonNode tree, then
 * passes that builder to the private constructor, which wraps each missing value in Optional.
 * Child nodes are read by a list parser built around the same Parser instance, so a node tree of
 * any depth is decoded recursively. Unknown keys are ignored, and a field whose sub-parser raises
 * a JsonContractException is logged and left unset, so among this class's own checks only a
 * missing text stops the node from being built.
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
 * BrowseNode object used for BrowsePage refinements; may hold child nodes
 */
public class BrowseNode
{
    /**
     * Required label; the constructor rejects null, so this is never null on a built node.
     */
    public final String text;
    public final Optional<Analytics> analytics;
    public final Optional<NavigationalAction> link;
    /**
     * Nested nodes under this one, decoded recursively by the same Parser; absent when the JSON
     * omits the key or sets it to null.
     */
    public final Optional<ImmutableList<BrowseNode>> children;
    public final Optional<String> subtext;

    /**
     * Creates BrowseNode from the builder's data
     *
     * @param builder with data
     */
    private BrowseNode(final Builder builder)
    {
        // Guava's checkNotNull throws NullPointerException with this message when text is null;
        // the only caller shown, the Parser, checks text before getting here, so this is a second
        // guard.
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        // Optional.fromNullable turns a null builder field into Optional.absent(), so none of the
        // public Optional fields is itself null.
        this.analytics = Optional.fromNullable(builder.analytics);
        this.link = Optional.fromNullable(builder.link);
        this.children = Optional.fromNullable(builder.children);
        this.subtext = Optional.fromNullable(builder.subtext);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof BrowseNode))
        {
            return false;
        }
        final BrowseNode rhs = (BrowseNode)obj;
        // Compares all five fields; Guava's Optional and ImmutableList compare by content, so two
        // nodes parsed from identical JSON are equal, nested children included.
        return Objects.equal(this.text, rhs.text)
            && Objects.equal(this.analytics, rhs.analytics)
            && Objects.equal(this.link, rhs.link)
            && Objects.equal(this.children, rhs.children)
            && Objects.equal(this.subtext, rhs.subtext)
        ;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares, keeping equal nodes at equal hash
        // codes.
        return Arrays.hashCode(new Object[] {
            this.text,
            this.analytics,
            this.link,
            this.children,
            this.subtext,
        });
    }

    @Override
    public String toString()
    {
        // Children print through their own toString, so a deep node tree gives a nested and
        // possibly long string.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("text", this.text);
        helper.add("analytics", this.analytics);
        helper.add("link", this.link);
        helper.add("children", this.children);
        helper.add("subtext", this.subtext);
        return helper.toString();
    }

    /**
     * To construct BrowseNode object
     */
    public static class Builder
    {
        /**
         * Mutable holder that the Parser fills field by field; it has no build method, and it
         * reaches the private constructor only through the Parser nested in this class.
         */
        public String text;
        public Analytics analytics;
        public NavigationalAction link;
        public ImmutableList<BrowseNode> children;
        public String subtext;
    }

    /**
     * Parses BrowseNode object
     */
    public static class Parser extends JacksonJsonParserBase<BrowseNode>
    {
        private final NavigationalAction.Parser mNavigationalActionParser;
        /**
         * Built around this Parser itself, so each element of a children array goes through the
         * same parse code and nesting recurses to whatever depth the input has.
         */
        private final ListParser<BrowseNode> mBrowseNodeListParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            this.mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            this.mBrowseNodeListParser = ListParser.newParser(this);
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            // The same shared string parser reads both text and subtext.
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public BrowseNode parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            // Opens a trace span for this parse; the finally block closes it even when parsing
            // throws, so every begin has a matching end.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("BrowseNode:Parse");
            try
            {
                return this.parseInternal(parser);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }

        private BrowseNode parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final BrowseNode.Builder objBuilder = new BrowseNode.Builder();

            // The caller must leave the parser on this object's START_OBJECT token; checkEqual
            // validates that before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token;
            // Advances one token per pass and stops once JsonValidator.isInsideObject rejects the
            // token. Nested values are consumed by the sub-parsers or by skipChildren, so their
            // inner tokens never reach this loop.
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

                // Now on the value's first token: a scalar, START_OBJECT, START_ARRAY or
                // VALUE_NULL, which is where each sub-parser starts reading.
                final JsonToken currentToken = parser.getCurrentToken();

                try
                {
                    // Each case assigns straight into the builder, so a repeated key overwrites
                    // the earlier value, and an explicit JSON null clears it.
                    switch (fieldName)
                    {
                        case "text":
                        {
                            // For example {"text":null} stores null here, and the required-field
                            // check after the loop then rejects the node.
                            objBuilder.text = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;
                        }
                        case "analytics":
                        {
                            objBuilder.analytics = currentToken == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(parser);
                            break;
                        }
                        case "link":
                        {
                            objBuilder.link = currentToken == JsonToken.VALUE_NULL ? null : this.mNavigationalActionParser.parse(parser);
                            break;
                        }
                        case "children":
                        {
                            // Recursive step: the list parser hands each array element back to
                            // this same Parser.
                            objBuilder.children = currentToken == JsonToken.VALUE_NULL ? null : this.mBrowseNodeListParser.parse(parser);
                            break;
                        }
                        case "subtext":
                        {
                            objBuilder.subtext = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(parser);
                            break;
                        }
                        // For a scalar value skipChildren does nothing and the next loop pass
                        // steps past it; for an object or array it moves to the matching end
                        // token.
                        default:
                        {
                            // this field is not recognized by client, ignore it for now by "consuming" everything: the FIELD_NAME token and its children (for nested object or array token).
                            parser.skipChildren();
                        }
                    }
                }
                catch (final JsonContractException jcx)
                {
                    // Logging instead of rethrowing means one bad optional field, such as a
                    // malformed link, is left unset while the rest of the node still parses; if
                    // text itself fails it stays null and the check after the loop decides.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(
                            jcx,
                            fieldName + " failed to parse when parsing BrowseNode so we may drop this from the response (if field was required). Will try " +
                            "to continue parsing.");
                }
            }

            // required fields should always be present and have non-null value
            JsonParsingUtils.checkNotNull(objBuilder.text, this, "text");

            // The private constructor is reachable here because Parser is nested inside
            // BrowseNode.
            return new BrowseNode(objBuilder);
        }

        @Override
        public BrowseNode parse(final JsonNode topNode)
            throws IOException, JsonContractException
        {
            // Same begin/end trace pairing as the streaming entry point, under a separate name for
            // the tree path.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("BrowseNode:ParseTree");
            try
            {
                return this.parseInternal(topNode);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }

        private BrowseNode parseInternal(final JsonNode topNode)
            throws IOException, JsonContractException
        {
            // Rejects a non-object node before iterating, the tree counterpart of the START_OBJECT
            // check in the streaming path.
            JsonParsingUtils.throwIfNotObject(topNode, "BrowseNode");

            final BrowseNode.Builder objBuilder = new BrowseNode.Builder();

            // Walks the keys in the node's own order; every value is already fully built in
            // memory, so no token position has to be tracked.
            Iterator<String> iterator = topNode.fieldNames();

            while (iterator.hasNext())
            {
                final String fieldName = iterator.next();
                final JsonNode node = topNode.get(fieldName);

                try
                {
                    switch (fieldName)
                    {
                        case "text":
                        {
                            objBuilder.text = node.isNull() ? null : this.mStringParser.parse(node);
                            break;
                        }
                        case "analytics":
                        {
                            objBuilder.analytics = node.isNull() ? null : this.mAnalyticsParser.parse(node);
                            break;
                        }
                        case "link":
                        {
                            objBuilder.link = node.isNull() ? null : this.mNavigationalActionParser.parse(node);
                            break;
                        }
                        case "children":
                        {
                            objBuilder.children = node.isNull() ? null : this.mBrowseNodeListParser.parse(node);
                            break;
                        }
                        case "subtext":
                        {
                            objBuilder.subtext = node.isNull() ? null : this.mStringParser.parse(node);
                            break;
                        }
                        // Nothing to consume here: the unknown value simply stays in the tree and
                        // is never read.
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
                    // Same recovery as the streaming path: the failing field keeps its previous
                    // builder value and the loop moves on to the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(
                                    jcx,
                                    fieldName + " failed to parse when parsing BrowseNode so we may drop " +
                                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // required fields should be nonnull
            JsonParsingUtils.checkNotNull(objBuilder.text, this, "text");

            // Both entry points apply the same text check before construction, so they agree on
            // which objects this class rejects.
            return new BrowseNode(objBuilder);
        }
    }
}
