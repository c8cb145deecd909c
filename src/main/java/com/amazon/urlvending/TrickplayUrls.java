/*
 * Wraps an optional list of per-CDN trickplay URL sets and parses it from a JSON object whose only
 * recognised key is trickplayUrlsCdnSets, either from a streaming JsonParser or from a JsonNode
 * tree. The list is read by a ListParser built around TrickplayUrlsCdnSet.Parser, which in turn
 * reads each set's TrickplayUrlInfo entries, so one call here reads the whole nested structure.
 * Both paths fill a Builder and pass it to the private constructor, which turns a missing, null or
 * failed list into an absent Optional. Each public parse call is wrapped in a ServiceTypesProxy
 * trace that is closed in finally.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

public class TrickplayUrls
{
    /**
     * Present only when the key held a non-null value that parsed without a JsonContractException
     * escaping from the list parser.
     */
    public final Optional<ImmutableList<TrickplayUrlsCdnSet>> trickplayUrlsCdnSets;

    private TrickplayUrls(final Builder builder)
    {
        // Optional.fromNullable maps a Builder left at null to absent. Only the nested Parser can
        // reach this constructor.
        this.trickplayUrlsCdnSets = Optional.fromNullable(builder.trickplayUrlsCdnSets);
    }

    public static class Builder
    {
        public ImmutableList<TrickplayUrlsCdnSet> trickplayUrlsCdnSets;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof TrickplayUrls))
        {
            return false;
        }

        final TrickplayUrls rhs = (TrickplayUrls) o;

        // Compares the wrapped lists by contents, which rests on ImmutableList equality and so on
        // TrickplayUrlsCdnSet.equals for each element.
        return Objects.equal(this.trickplayUrlsCdnSets, rhs.trickplayUrlsCdnSets);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same single field that equals compares, so equal instances get equal hash
        // codes.
        return Arrays.hashCode(new Object[] { trickplayUrlsCdnSets });
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("trickplayUrlsCdnSets", trickplayUrlsCdnSets);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<TrickplayUrls>
    {
        /**
         * Created once per Parser from the same ObjectMapper and reused on every call, so a single
         * Parser instance can read every nested level.
         */
        private final ListParser<TrickplayUrlsCdnSet> mTrickplayUrlsCdnSetsParser;

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            // Building this also builds the CDN set parser, which creates its own TrickplayUrlInfo
            // list parser. The whole chain of parsers therefore exists once this constructor
            // returns.
            mTrickplayUrlsCdnSetsParser = ListParser.newParser(new TrickplayUrlsCdnSet.Parser(objectMapper));
        }

        @Override
        public TrickplayUrls parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes even when the nested list parsing
            // throws.
            final Object tracer = proxy.beginTrace("TrickplayUrls:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                proxy.endTrace(tracer);
            }
        }

        private TrickplayUrls parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: the parser's current token must already be the opening brace of this
            // object. Otherwise this check fails before anything is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken))
            {
                if (currentToken == JsonToken.FIELD_NAME)
                {
                    final String firstLevelNodeName = parser.getCurrentName();
                    // Moves from the name token onto its value, so the null test and the list
                    // parser both see the value token.
                    parser.nextToken();
                    final JsonToken jsonToken = parser.getCurrentToken();
                    try
                    {
                        switch (firstLevelNodeName)
                        {
                        case "trickplayUrlsCdnSets":
                            builder.trickplayUrlsCdnSets =
                                    (jsonToken == JsonToken.VALUE_NULL) ? null : mTrickplayUrlsCdnSetsParser.parse(parser);
                            break;
                        default:
                            // Keys other than trickplayUrlsCdnSets are skipped whole. skipChildren
                            // jumps over a nested object or array and does nothing for a scalar.
                            parser.skipChildren();
                            break;
                        }
                    }
                    catch (final JsonContractException e)
                    {
                        // A JsonContractException escaping from the list parser lands here. The
                        // builder field is then never assigned, so the whole list is absent, not
                        // just the element that failed.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                                                             firstLevelNodeName
                                                                                     + " failed to parse when parsing TrickplayUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }

            return new TrickplayUrls(builder);
        }

        @Override
        public TrickplayUrls parse(final JsonNode jsonNode)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = proxy.beginTrace("TrickplayUrls:ParseTree");
            try
            {
                return parseInternal(jsonNode);
            }
            finally
            {
                proxy.endTrace(tracer);
            }
        }

        private TrickplayUrls parseInternal(final JsonNode jsonNode)
            throws IOException, JsonContractException
        {
            // Fails fast when the tree is not a JSON object.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TrickplayUrls");
            final Builder builder = new Builder();

            // Tree path: each key is looked up directly, and keys other than trickplayUrlsCdnSets
            // fall to the empty default.
            final Iterator<String> propertyNames = jsonNode.fieldNames();
            while (propertyNames.hasNext())
            {
                final String propertyName = propertyNames.next();
                final JsonNode propertyJsonNode = jsonNode.get(propertyName);
                try
                {
                    switch (propertyName)
                    {
                    case "trickplayUrlsCdnSets":
                        builder.trickplayUrlsCdnSets =
                                (!propertyJsonNode.isNull()) ? mTrickplayUrlsCdnSetsParser.parse(propertyJsonNode) : null;
                        break;
                    default:
                        break;
                    }
                }
                catch (final JsonContractException e)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                                                         propertyName
                                                                                 + " failed to parse when parsing TrickplayUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TrickplayUrls(builder);
        }
    }
}
