/*
 * Holds one trickplay entry, made of an optional resolution string and an optional URL string, and
 * reads it from a JSON object either as a stream of tokens or as an already built JsonNode tree.
 * Both parse paths fill a mutable Builder one field at a time, then hand it to the private
 * constructor, which wraps each value in Optional. A key that is missing, is JSON null or failed
 * to parse therefore ends up as an absent Optional. Each public parse call opens a trace on the
 * ServiceTypesProxy singleton and closes it in a finally block. A JsonContractException from one
 * field is reported to the proxy, and parsing then goes on with the next field.
 */
package com.amazon.urlvending;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class TrickplayUrlInfo
{
    public final Optional<String> resolution;

    public final Optional<String> url;

    /**
     * Only the nested Parser calls this constructor. A null Builder field becomes
     * Optional.absent(), so callers test isPresent() instead of checking for null.
     */
    private TrickplayUrlInfo(final Builder builder)
    {
        this.resolution = Optional.fromNullable(builder.resolution);
        this.url = Optional.fromNullable(builder.url);
    }

    public static class Builder
    {
        /**
         * Stays null unless the parser sees a non-null value for the matching key. If a key
         * repeats in the streaming path, the later value overwrites the earlier one.
         */
        public String resolution;
        public String url;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof TrickplayUrlInfo))
        {
            return false;
        }

        final TrickplayUrlInfo rhs = (TrickplayUrlInfo) o;

        // Optional compares by contents. Two instances read from the same resolution and URL
        // strings are equal, and so are two instances with both fields absent.
        return Objects.equal(this.resolution, rhs.resolution) && Objects.equal(this.url, rhs.url);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two Optionals that equals compares, so equal instances always get equal
        // hash codes.
        return Arrays.hashCode(new Object[] { resolution, url });
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("resolution", resolution);
        toStringHelper.add("url", url);
        return toStringHelper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<TrickplayUrlInfo>
    {
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public TrickplayUrlInfo parse(final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so an IOException or JsonContractException thrown
            // while parsing still closes it.
            final Object tracer = proxy.beginTrace("TrickplayUrlInfo:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                proxy.endTrace(tracer);
            }
        }

        private TrickplayUrlInfo parseInternal(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            // Precondition: the caller must already have moved the parser onto the opening brace
            // of this entry. Any other current token fails this check before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            // The loop runs only while JsonValidator.isInsideObject accepts the token. Tokens
            // other than FIELD_NAME are passed over by the advance at the bottom of the loop.
            while (JsonValidator.isInsideObject(currentToken))
            {
                if (currentToken == JsonToken.FIELD_NAME)
                {
                    final String firstLevelNodeName = parser.getCurrentName();
                    // The value follows its name token, so the parser steps onto it first.
                    // Checking for VALUE_NULL then lets a JSON null leave the field null without
                    // calling the string parser. For example, {"resolution":null,"url":"a"} leaves
                    // resolution null and sets url to "a".
                    parser.nextToken();
                    final JsonToken jsonToken = parser.getCurrentToken();
                    try
                    {
                        switch (firstLevelNodeName)
                        {
                        case "resolution":
                            builder.resolution =
                                    (jsonToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "url":
                            builder.url =
                                    (jsonToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        default:
                            parser.skipChildren();
                            break;
                        }
                    }
                    catch (final JsonContractException e)
                    {
                        // Only this field is lost. The builder keeps the fields already parsed,
                        // and the loop continues with the next token.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                                                             firstLevelNodeName
                                                                                     + " failed to parse when parsing TrickplayUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                currentToken = parser.nextToken();
            }

            return new TrickplayUrlInfo(builder);
        }

        @Override
        public TrickplayUrlInfo parse(final JsonNode jsonNode)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object tracer = proxy.beginTrace("TrickplayUrlInfo:ParseTree");
            try
            {
                return parseInternal(jsonNode);
            }
            finally
            {
                proxy.endTrace(tracer);
            }
        }

        private TrickplayUrlInfo parseInternal(final JsonNode jsonNode)
            throws IOException, JsonContractException
        {
            // Rejects a tree that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TrickplayUrlInfo");
            final Builder builder = new Builder();

            // Walks the object's own keys. Unknown keys fall through to the empty default, and
            // nothing needs skipping because the tree is already fully read.
            final Iterator<String> propertyNames = jsonNode.fieldNames();
            while (propertyNames.hasNext())
            {
                final String propertyName = propertyNames.next();
                final JsonNode propertyJsonNode = jsonNode.get(propertyName);
                try
                {
                    switch (propertyName)
                    {
                    case "resolution":
                        // isNull() is true only for an explicit JSON null. That leaves the field
                        // null, so it becomes absent once the object is constructed.
                        builder.resolution =
                                (!propertyJsonNode.isNull()) ? mStringParser.parse(propertyJsonNode) : null;
                        break;
                    case "url":
                        builder.url =
                                (!propertyJsonNode.isNull()) ? mStringParser.parse(propertyJsonNode) : null;
                        break;
                    default:
                        break;
                    }
                }
                catch (final JsonContractException e)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                                                         propertyName
                                                                                 + " failed to parse when parsing TrickplayUrlInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TrickplayUrlInfo(builder);
        }
    }
}
