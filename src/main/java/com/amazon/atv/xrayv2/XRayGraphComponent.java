package com.amazon.atv.xrayv2;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines a graph component to display part of an existing or new graph. A graph is comprised of
 * multiple components(x). It's location determined by Pixelanchoring on the scrubber bar. The order
 * is determined by the order of components within it's graph. The timestamps of the component are
 * determined by its graph which will be pixelanchored in the scrubber bar.
 */
public class XRayGraphComponent {
    /**
     * List of fallbackable Text strings keyed by an arbitrary text identifier.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, String>> textMap;

    /**
     * The value of this component. This value shall be compared against the sum of all other
     * components in this same graph to determine it's relative scale as displayed.
     */
    public final double value;

    /**
     * The hexidecimal color value with alpha channel for display. It will be formatetd as AARRGGBB.
     */
    @Nonnull
    public final Optional<String> color;

    /**
     * List of images keyed by an arbitrary text identifier.
     */
    @Nonnull
    public final Optional<ImmutableMap<String, com.amazon.atv.xrayv2.Image>> imageMap;

    /**
     * Absent or null fields become Optional.absent(), so no field of this class is ever null. When
     * value is missing it is 0.0, the primitive default.
     */
    private XRayGraphComponent(@Nonnull final Builder builder) {
        textMap = Optional.fromNullable(builder.textMap);
        value = builder.value;
        color = Optional.fromNullable(builder.color);
        imageMap = Optional.fromNullable(builder.imageMap);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof XRayGraphComponent)) {
            return false;
        }
        XRayGraphComponent that = (XRayGraphComponent) other;
        // Objects.equal boxes value to Double and uses Double.equals. Under that rule NaN equals
        // NaN, while 0.0 and -0.0 are unequal, unlike the == operator.
        return  Objects.equal(this.textMap, that.textMap) &&
                Objects.equal(this.value, that.value) &&
                Objects.equal(this.color, that.color) &&
                Objects.equal(this.imageMap, that.imageMap);
    }

    @Override
    public int hashCode() {
        // value is boxed to Double here as well, which keeps the hash in line with the
        // Double.equals comparison in equals.
        return Arrays.hashCode(new Object[] { this.textMap, this.value, this.color, this.imageMap });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("textMap", textMap);
        stringHelper.add("value", value);
        stringHelper.add("color", color);
        stringHelper.add("imageMap", imageMap);
        return stringHelper.toString();
    }

    /**
     * Builder for progammatically creating instances of {@link XRayGraphComponent}
     */
    public static class Builder {
        /**
         * List of fallbackable Text strings keyed by an arbitrary text identifier.
         */
        public ImmutableMap<String, String> textMap;

        /**
         * The value of this component. This value shall be compared against the sum of all other
         * components in this same graph to determine it's relative scale as displayed.
         */
        public double value;

        /**
         * The hexidecimal color value with alpha channel for display. It will be formatetd as AARRGGBB.
         */
        public String color;

        /**
         * List of images keyed by an arbitrary text identifier.
         */
        public ImmutableMap<String, com.amazon.atv.xrayv2.Image> imageMap;

    }

    /**
     * Parser for parsing JSON representations of {@link XRayGraphComponent} instances
     */
    public static class Parser extends JacksonJsonParserBase<XRayGraphComponent> {
        /**
         * All map keys are parsed as plain strings.
         */
        private final com.amazon.avod.util.json.MapParser<String, String> mTextMapParser;
        private final com.amazon.avod.util.json.MapParser<String, com.amazon.atv.xrayv2.Image> mImageMapParser;
        /**
         * The color is read as an ordinary string, and its AARRGGBB form is not checked while
         * parsing.
         */
        private final SimpleParsers.StringParser mColorHexCodeParser;

        /**
         * The map parsers are built once and reused. Only the image values need the mapper.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mTextMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mImageMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new com.amazon.atv.xrayv2.Image.Parser(mapper));
            mColorHexCodeParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree form of the parse. No field is required, so an empty object {} gives a component
         * with every Optional absent and value 0.0. A field that throws JsonContractException is
         * logged and left unset.
         */
        private XRayGraphComponent parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "XRayGraphComponent");
            XRayGraphComponent.Builder builderResult = new XRayGraphComponent.Builder();
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                String fieldName = fieldNameIter.next();
                JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "textMap":
                        builderResult.textMap = fieldNode.isNull() ? null : mTextMapParser.parse(fieldNode); 
                        break;
                    case "value":
                        // A primitive double cannot hold null. The error is logged below, and
                        // value stays 0.0.
                        if (fieldNode.isNull()) {
                            throw new JsonContractException("primitive field value can't be null");
                        }
                        // For a node that is not numeric, such as the string "1.5", Jackson's
                        // doubleValue() returns 0.0 without throwing, so nothing gets logged. The
                        // streaming path parses this field through a different call.
                        builderResult.value = fieldNode.doubleValue();
                        break;
                    case "color":
                        builderResult.color = fieldNode.isNull() ? null : mColorHexCodeParser.parse(fieldNode); 
                        break;
                    case "imageMap":
                        builderResult.imageMap = fieldNode.isNull() ? null : mImageMapParser.parse(fieldNode); 
                        break;
                    default:
                        break;
                    }
                } catch (JsonContractException lException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(lException,  fieldName + " failed to parse when parsing XRayGraphComponent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // With no required fields there are no checks after the loop, so this always builds a
            // component once the input is an object.
            return new XRayGraphComponent(builderResult);
        }

        @Override
        public XRayGraphComponent parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("XRayGraphComponent:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Override
        public XRayGraphComponent parse(@Nonnull JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("XRayGraphComponent:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Streaming form of the parse. It must start on START_OBJECT, and each value is read
         * starting at its own first token.
         */
        private XRayGraphComponent parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            XRayGraphComponent.Builder builderResult = new XRayGraphComponent.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                // Moves onto the value token, so the null test and the child parser both see the
                // value and not the name.
                jp.nextToken();
                JsonToken token = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "textMap":
                        builderResult.textMap = token == JsonToken.VALUE_NULL ? null : mTextMapParser.parse(jp); 
                        break;
                    case "value":
                        if (token == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field value can't be null");
                        }
                        builderResult.value = SimpleParsers.parsePrimitiveDouble(jp);
                        break;
                    case "color":
                        builderResult.color = token == JsonToken.VALUE_NULL ? null : mColorHexCodeParser.parse(jp); 
                        break;
                    case "imageMap":
                        builderResult.imageMap = token == JsonToken.VALUE_NULL ? null : mImageMapParser.parse(jp); 
                        break;
                    default:
                        // Consumes nested objects or arrays of unknown fields so that their
                        // contents are not read as fields of this component.
                        jp.skipChildren();
                    }
                } catch (JsonContractException lException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(lException,  fieldName + " failed to parse when parsing XRayGraphComponent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new XRayGraphComponent(builderResult);
        }

    }

}
