/*
 * Describes one CDN's set of trickplay URLs: an optional rank string, an optional CDN name and an
 * optional list of TrickplayUrlInfo entries, parsed from a JSON object either token by token or
 * from a JsonNode tree. The list is read by a ListParser built around TrickplayUrlInfo.Parser, and
 * both string fields go through the same StringParser instance. Each path collects values in a
 * Builder, and the private constructor wraps them in Optional, so missing keys, JSON nulls and
 * fields whose parse threw a JsonContractException all become absent. Each public parse call opens
 * a ServiceTypesProxy trace and closes it in finally.
 */
package com.amazon.urlvending;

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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class TrickplayUrlsCdnSet
{
    /**
     * Kept as the string the StringParser returns. Nothing in this class converts it to a number
     * or orders sets by it.
     */
    public final Optional<String> cdnWeightsRank;

    public final Optional<String> cdn;

    /**
     * Absent when the key is missing, is null, or its list parse threw a JsonContractException; in
     * that last case every entry of the list is dropped together.
     */
    public final Optional<ImmutableList<TrickplayUrlInfo>> trickplayUrlInfoList;

    private TrickplayUrlsCdnSet(final Builder builder)
    {
        // Each null Builder field becomes Optional.absent(). Only the nested Parser reaches this
        // constructor.
        this.cdnWeightsRank = Optional.fromNullable(builder.cdnWeightsRank);
        this.cdn = Optional.fromNullable(builder.cdn);
        this.trickplayUrlInfoList = Optional.fromNullable(builder.trickplayUrlInfoList);
    }

    public static class Builder
    {
        public String cdnWeightsRank;
        public String cdn;
        public ImmutableList<TrickplayUrlInfo> trickplayUrlInfoList;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof TrickplayUrlsCdnSet))
        {
            return false;
        }

        final TrickplayUrlsCdnSet rhs = (TrickplayUrlsCdnSet) o;

        // All three fields must match by contents, and the list comparison calls
        // TrickplayUrlInfo.equals on each element in order.
        return Objects.equal(this.cdnWeightsRank, rhs.cdnWeightsRank) && Objects.equal(this.cdn, rhs.cdn)
                && Objects.equal(this.trickplayUrlInfoList, rhs.trickplayUrlInfoList);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, keeping equal instances on equal hash
        // codes.
        return Arrays.hashCode(new Object[] { cdnWeightsRank, cdn, trickplayUrlInfoList });
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("cdnWeightsRank", cdnWeightsRank);
        toStringHelper.add("cdn", cdn);
        toStringHelper.add("trickplayUrlInfoList", trickplayUrlInfoList);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<TrickplayUrlsCdnSet>
    {
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Set to the same shared StringParser instance as mStringParser, so cdn and cdnWeightsRank
         * are parsed the same way. Giving cdn its own parsing would need only the assignment in
         * the constructor changed.
         */
        private final SimpleParsers.StringParser mCdnParser;

        private final ListParser<TrickplayUrlInfo> mTrickplayUrlInfoListParser;

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            // Builds the element parser for the URL list from the same ObjectMapper that was
            // passed to this Parser.
            mTrickplayUrlInfoListParser = ListParser.newParser(new TrickplayUrlInfo.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Must run after mStringParser is assigned, because it copies that field's value.
            mCdnParser = mStringParser;
        }

        @Override
        public TrickplayUrlsCdnSet parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes even when parsing throws.
            final Object tracer = proxy.beginTrace("TrickplayUrlsCdnSet:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                proxy.endTrace(tracer);
            }
        }

        private TrickplayUrlsCdnSet parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: the current token must already be this object's opening brace.
            // Otherwise the check fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken))
            {
                if (currentToken == JsonToken.FIELD_NAME)
                {
                    final String firstLevelNodeName = parser.getCurrentName();
                    // Steps from the field name onto its value. The VALUE_NULL test below relies
                    // on the parser being on the value token.
                    parser.nextToken();
                    final JsonToken jsonToken = parser.getCurrentToken();
                    try
                    {
                        switch (firstLevelNodeName)
                        {
                        case "cdnWeightsRank":
                            builder.cdnWeightsRank =
                                    (jsonToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "cdn":
                            // Read with the same parser instance as cdnWeightsRank. A JSON null
                            // leaves cdn null, and so absent after construction.
                            builder.cdn = (jsonToken == JsonToken.VALUE_NULL) ? null : mCdnParser.parse(parser);
                            break;
                        case "trickplayUrlInfoList":
                            builder.trickplayUrlInfoList =
                                    (jsonToken == JsonToken.VALUE_NULL) ? null : mTrickplayUrlInfoListParser.parse(parser);
                            break;
                        default:
                            // Unknown keys are skipped. skipChildren passes over a nested object
                            // or array and leaves a scalar alone, so the following advance reaches
                            // the next token after the value.
                            parser.skipChildren();
                            break;
                        }
                    }
                    catch (final JsonContractException e)
                    {
                        // Reports the failing key and keeps the fields parsed so far. For example,
                        // if cdn fails but cdnWeightsRank and the list parsed, the result has cdn
                        // absent and the other two present.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                                                             firstLevelNodeName
                                                                                     + " failed to parse when parsing TrickplayUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }

            return new TrickplayUrlsCdnSet(builder);
        }

        @Override
        public TrickplayUrlsCdnSet parse(final JsonNode jsonNode)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = proxy.beginTrace("TrickplayUrlsCdnSet:ParseTree");
            try
            {
                return parseInternal(jsonNode);
            }
            finally
            {
                proxy.endTrace(tracer);
            }
        }

        private TrickplayUrlsCdnSet parseInternal(final JsonNode jsonNode)
            throws IOException, JsonContractException
        {
            // Rejects a tree that is not a JSON object before any key is looked at.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TrickplayUrlsCdnSet");
            final Builder builder = new Builder();

            // Tree path: keys are visited from the already parsed object, so unknown keys need no
            // skipping and simply fall to the empty default.
            final Iterator<String> propertyNames = jsonNode.fieldNames();
            while (propertyNames.hasNext())
            {
                final String propertyName = propertyNames.next();
                final JsonNode propertyJsonNode = jsonNode.get(propertyName);
                try
                {
                    switch (propertyName)
                    {
                    case "cdnWeightsRank":
                        builder.cdnWeightsRank =
                                (!propertyJsonNode.isNull()) ? mStringParser.parse(propertyJsonNode) : null;
                        break;
                    case "cdn":
                        builder.cdn = (!propertyJsonNode.isNull()) ? mCdnParser.parse(propertyJsonNode) : null;
                        break;
                    case "trickplayUrlInfoList":
                        builder.trickplayUrlInfoList =
                                (!propertyJsonNode.isNull()) ? mTrickplayUrlInfoListParser.parse(propertyJsonNode) : null;
                        break;
                    default:
                        break;
                    }
                }
                catch (final JsonContractException e)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                                                         propertyName
                                                                                 + " failed to parse when parsing TrickplayUrlsCdnSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Built after every key has been visited, whether or not some of them failed.
            return new TrickplayUrlsCdnSet(builder);
        }
    }
}
