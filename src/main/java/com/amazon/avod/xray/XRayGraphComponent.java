/*
 * Models one piece of an X-Ray graph, a numeric value with optional text, color and image maps,
 * and reads it from JSON. Parser fills a mutable Builder from either a streaming JsonParser or a
 * JsonNode tree, and each route is wrapped in a trace span. The private constructor then wraps
 * each nullable builder field in a Guava Optional. No field is required: unknown fields are
 * skipped, and a field whose value breaks the contract is logged and left unset. An empty object
 * still produces a component with every Optional absent and value 0.0.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Image;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A component of an X-Ray graph.
 */
public class XRayGraphComponent
{
    /**
     * Text to display, by key.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, String>> textMap;

    /**
     * Hex code of the color.
     */
    @Nonnull
    public final Optional<String> color;

    /**
     * Images, by key.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, Image>> imageMap;

    /**
     * The value of this component.
     */
    public final double value;

    /**
     * Optional.fromNullable turns a field that is unset or JSON null into Optional.absent(), so
     * callers test isPresent() instead of checking for null.
     */
    private XRayGraphComponent(@Nonnull final Builder builder)
    {
        textMap = Optional.fromNullable(builder.textMap);
        color = Optional.fromNullable(builder.color);
        imageMap = Optional.fromNullable(builder.imageMap);
        // Copied as is; a value the parser never set is 0.0 and cannot be told apart here from an
        // explicit 0.
        value = builder.value;
    }

    @Override
    public boolean equals(@Nullable final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof XRayGraphComponent))
        {
            return false;
        }
        final XRayGraphComponent other = (XRayGraphComponent) o;
        // Objects.equal boxes value to Double and uses Double.equals, which compares bit patterns:
        // NaN equals NaN, while 0.0 and -0.0 are not equal.
        return Objects.equal(textMap, other.textMap) &&
               Objects.equal(color, other.color) &&
               Objects.equal(imageMap, other.imageMap) &&
               Objects.equal(value, other.value);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same boxed Double that equals compares, so the NaN and -0.0 cases stay
        // consistent with equals.
        return Arrays.hashCode(new Object[] {textMap, color, imageMap, value});
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("textMap", textMap);
        helper.add("color", color);
        helper.add("imageMap", imageMap);
        helper.add("value", value);
        return helper.toString();
    }

    public static class Builder
    {
        @Nullable
        public ImmutableMap<String, String> textMap;

        @Nullable
        public String color;

        @Nullable
        public ImmutableMap<String, Image> imageMap;

        /**
         * A primitive, so it defaults to 0.0 and cannot show absence, unlike the Optional-wrapped
         * fields.
         */
        public double value;
    }

    public static class Parser
        extends JacksonJsonParserBase<XRayGraphComponent>
    {
        /**
         * The parser for {@link XRayGraphComponent#textMap}.
         */
        private final MapParser<String, String> mTextMapParser;

        /**
         * The parser for {@link XRayGraphComponent#imageMap}.
         */
        private final MapParser<String, Image> mImageMapParser;

        /**
         * The parser for {@link XRayGraphComponent#color}.
         */
        private final SimpleParsers.StringParser mColorHexCodeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);

            // Both map parsers read string keys: textMap values go through the same string parser,
            // and imageMap values go through an Image parser built with the given ObjectMapper.
            final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            mTextMapParser = MapParser.newParser(stringParser, stringParser);
            mImageMapParser = MapParser.newParser(stringParser, new Image.Parser(objectMapper));
            // color shares the plain string parser, so the hex code is accepted as any string,
            // with no format check.
            mColorHexCodeParser = stringParser;
        }

        /**
         * Streaming entry point: it expects the parser on the object's START_OBJECT token and ends
         * the trace in finally, even if parsing throws.
         */
        @Override
        @Nonnull
        public XRayGraphComponent parse(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseToken = proxy.beginTrace("XRayGraphComponent:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                proxy.endTrace(parseToken);
            }
        }

        /**
         * Tree entry point, traced under a separate label from the streaming one and closed in
         * finally.
         */
        @Override
        @Nonnull
        public XRayGraphComponent parse(@Nonnull final JsonNode rootNode)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseToken = proxy.beginTrace("XRayGraphComponent:ParseTree");
            try
            {
                return parseInternal(rootNode);
            }
            finally
            {
                proxy.endTrace(parseToken);
            }
        }

        @Nonnull
        private XRayGraphComponent parseInternal(@Nonnull final JsonNode rootNode)
            throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(rootNode, "XRayGraphComponent");

            final Builder builder = new Builder();

            final Iterator<String> itFieldName = rootNode.fieldNames();
            while (itFieldName.hasNext())
            {
                final String fieldName = itFieldName.next();
                final JsonNode childNode = rootNode.get(fieldName);

                try
                {
                    // Fields may come in any order, and unknown names fall through to default and
                    // are ignored.
                    switch (fieldName)
                    {
                        case "textMap":
                            // An explicit JSON null on a map or on color stores null, which the
                            // constructor turns into an absent Optional, the same as leaving the
                            // field out.
                            builder.textMap = childNode.isNull() ? null : mTextMapParser.parse(childNode);
                            break;

                        case "color":
                            builder.color = childNode.isNull() ? null : mColorHexCodeParser.parse(childNode);
                            break;

                        case "imageMap":
                            builder.imageMap = childNode.isNull() ? null : mImageMapParser.parse(childNode);
                            break;

                        case "value":
                            // value has no null form, so a JSON null raises JsonContractException;
                            // the catch logs it and value stays 0.0. For example, {"value": null,
                            // "color": "#00FF00"} yields color present and value 0.0.
                            if (childNode.isNull())
                            {
                                throw new JsonContractException("primitive field value can't be null");
                            }
                            builder.value = childNode.doubleValue();
                            break;

                        default:
                            break;
                    }
                }
                catch (final JsonContractException exception)
                {
                    // A failure on one field is reported through the proxy and parsing moves on;
                    // no field here is required, so nothing afterwards rejects the result.
                    final String message = fieldName + " failed to parse when parsing XRayGraphComponent so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, message);
                }
            }

            // With no required-field checks, any object, even {}, produces a component.
            return new XRayGraphComponent(builder);
        }

        @Nonnull
        private XRayGraphComponent parseInternal(@Nonnull final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException
        {
            // Handles the fields the same way as the tree method but token by token, reading value
            // through SimpleParsers.parsePrimitiveDouble rather than from a node.
            final Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Loops until JsonValidator.isInsideObject reports that the object has closed; each
            // value is consumed whole, so the next nextToken lands on a field name or on the end.
            while (JsonValidator.isInsideObject(parser.nextToken()))
            {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME)
                {
                    final String fieldName = parser.getCurrentName();

                    // Advances from the name to the value, the position that the sub-parsers and
                    // the VALUE_NULL checks expect.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                            case "textMap":
                                builder.textMap = token == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(parser);
                                break;

                            case "color":
                                builder.color = token == JsonToken.VALUE_NULL ? null : mColorHexCodeParser.parse(parser);
                                break;

                            case "imageMap":
                                builder.imageMap = token == JsonToken.VALUE_NULL ? null : mImageMapParser.parse(parser);
                                break;

                            case "value":
                                if (token == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field value can't be null");
                                }
                                builder.value = SimpleParsers.parsePrimitiveDouble(parser);
                                break;

                            default:
                                // Skips a nested object or array under an unknown name; a scalar
                                // is a single token and needs no skipping.
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (final JsonContractException exception)
                    {
                        // Same log-and-continue recovery as the tree path.
                        final String message = fieldName + " failed to parse when parsing XRayGraphComponent so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, message);
                    }
                }
            }

            // As in the tree path, no field is checked for presence before building.
            return new XRayGraphComponent(builder);
        }
    }
}
