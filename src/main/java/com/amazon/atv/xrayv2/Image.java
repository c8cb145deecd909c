/*
 * Holds an image's URL, optional size, rendering config and alternate text, plus a gradient flag,
 * an aspect ratio and a version, and parses them from JSON. The Parser fills a Builder from either
 * a Jackson tree node or a streaming parser. It reports each field that throws
 * JsonContractException to ServiceTypesProxy and carries on, and it ignores unknown fields. The
 * private constructor wraps the three nullable object fields in Guava Optional and requires url.
 * Primitives absent from the JSON keep the Builder's defaults of false, 0.0f and 0.
 */
package com.amazon.atv.xrayv2;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * An image with its URL, size, aspect ratio and rendering details.
 */
public class Image {

    /** The image size, if known. */
    public final Optional<ImageSize> size;

    /** Indicates that a gradient needs to be applied. */
    public final boolean gradientRequired;

    /** This corresponds to an image's fixed aspect ratio. */
    public final float aspectRatio;

    /** The rendering details. */
    public final Optional<ImageRenderingConfig> renderingConfig;

    /** The accessibility text corresponding to this image. */
    public final Optional<String> alternateText;

    /** The URL of the image. */
    public final String url;

    /** Version number of the image. */
    public final int version;

    /**
     * Optional.fromNullable turns a null builder field into an absent Optional, so the three
     * optional fields are never null themselves; only url throws NullPointerException when null.
     */
    private Image(Builder builder) {
        this.size = Optional.fromNullable(builder.size);
        this.gradientRequired = builder.gradientRequired;
        this.aspectRatio = builder.aspectRatio;
        this.renderingConfig = Optional.fromNullable(builder.renderingConfig);
        this.alternateText = Optional.fromNullable(builder.alternateText);
        this.url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
        this.version = builder.version;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Image)) {
            return false;
        }
        final Image that = (Image)o;
        
        // Primitives are boxed before comparing, so aspectRatio goes through Float.equals, which
        // compares bit patterns: NaN equals NaN, while 0.0f and -0.0f are not equal.
        return Objects.equal(this.size, that.size) && Objects.equal(Boolean.valueOf(this.gradientRequired), Boolean.valueOf(that.gradientRequired)) && Objects.equal(Float.valueOf(this.aspectRatio), Float.valueOf(that.aspectRatio)) && Objects.equal(this.renderingConfig, that.renderingConfig) && Objects.equal(this.alternateText, that.alternateText) && Objects.equal(this.url, that.url) && Objects.equal(Integer.valueOf(this.version), Integer.valueOf(that.version));
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, in a fixed order, which keeps the two
        // consistent.
        return Arrays.hashCode(new Object[] {size, Boolean.valueOf(gradientRequired), Float.valueOf(aspectRatio), renderingConfig, alternateText, url, Integer.valueOf(version)});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helpa = MoreObjects.toStringHelper(this);
        helpa.add("size", size);
        helpa.add("gradientRequired", gradientRequired);
        helpa.add("aspectRatio", aspectRatio);
        helpa.add("renderingConfig", renderingConfig);
        helpa.add("alternateText", alternateText);
        helpa.add("url", url);
        helpa.add("version", version);
        return helpa.toString();
    }

    /** Parser for {@link Image}. */
    public static class Parser extends JacksonJsonParserBase<Image> {
        private final ImageRenderingConfig.Parser mImageRenderingConfigParser;
        private final SimpleParsers.StringParser mStringParser;
        private final ImageSize.Parser mImageSizeParser;

        /**
         * One ObjectMapper is handed to the base class and to both nested object parsers; the
         * string parser is a shared singleton instance.
         */
        public Parser(final ObjectMapper resultCache) {
            super(resultCache);
            mImageRenderingConfigParser = new ImageRenderingConfig.Parser(resultCache);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mImageSizeParser = new ImageSize.Parser(resultCache);
        }

        @Override
        public Image parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends whether the parse returns or throws.
            Object token = proxy.beginTrace("Image:ParseTree");
            try {
                return this.parseInternal(jsonNode);
            } finally {
                proxy.endTrace(token);
            }
        }

        private Image parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "Image");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode value = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                      case "size":
                        // A null size leaves the built Image's size absent rather than failing the
                        // parse.
                        builder.size = (!value.isNull()) ? mImageSizeParser.parse(value) : null;
                        break;
                      case "gradientRequired":
                        // An explicit null for a primitive throws here and is caught below, so the
                        // field keeps its default; for example, "gradientRequired": null yields
                        // false plus one logged exception.
                        if (value.isNull()) {
                            throw new JsonContractException("primitive field gradientRequired can't be null");
                        }
                        builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(value);
                        break;
                      case "aspectRatio":
                        if (value.isNull()) {
                            throw new JsonContractException("primitive field aspectRatio can't be null");
                        }
                        Preconditions.checkNotNull(value, "jsonNode");
                        // doubleValue is narrowed to float, so extra double precision is lost;
                        // Jackson returns 0.0 for a non-numeric node, so a string value gives 0.0f
                        // without any error.
                        builder.aspectRatio = (float) value.doubleValue();
                        break;
                      case "renderingConfig":
                        builder.renderingConfig = (!value.isNull()) ? mImageRenderingConfigParser.parse(value) : null;
                        break;
                      case "alternateText":
                        builder.alternateText = (!value.isNull()) ? mStringParser.parse(value) : null;
                        break;
                      case "url":
                        // Unlike the other string field, url is required; a null here makes the
                        // check after the loop fail.
                        builder.url = (!value.isNull()) ? mStringParser.parse(value) : null;
                        break;
                      case "version":
                        if (value.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        // The same null rule as gradientRequired applies: "version": null is
                        // logged and leaves version at 0.
                        builder.version = SimpleParsers.parsePrimitiveInt(value);
                        break;
                      default:
                        break;
                    }
                } catch (JsonContractException pe) {
                      // Only the failing field is dropped; the remaining fields are still read and
                      // the required checks below decide whether the Image can be built.
                      ServiceTypesProxy.SingletonHolder.INSTANCE.exception(pe, fieldName + " failed to parse when parsing Image so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs once every field has been seen, so a url that was missing, null or unparseable
            // all ends up here.
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new Image(builder);
        }

        @Override
        public Image parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = proxy.beginTrace("Image:Parse");
            try {
                return this.parseInternal(jsonParser);
            } finally {
                proxy.endTrace(token);
            }
        }

        private Image parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be on START_OBJECT; each loop pass then advances by one
            // token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Steps from the field name to its value, so the null checks and sub-parsers
                    // see the value token.
                    jsonParser.nextToken();
                    final JsonToken currentToken = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                           case "size":
                            builder.size = (currentToken != JsonToken.VALUE_NULL) ? mImageSizeParser.parse(jsonParser) : null;
                            break;
                           case "gradientRequired":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                            break;
                           case "aspectRatio":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field aspectRatio can't be null");
                            }
                            Preconditions.checkNotNull(jsonParser, "parser");
                            // In streaming mode the float comes straight from the current token;
                            // unlike the tree path, Jackson raises an error for a non-numeric
                            // token instead of yielding zero, and that error is not the
                            // JsonContractException caught below.
                            builder.aspectRatio = jsonParser.getFloatValue();
                            break;
                           case "renderingConfig":
                            builder.renderingConfig = (currentToken != JsonToken.VALUE_NULL) ? mImageRenderingConfigParser.parse(jsonParser) : null;
                            break;
                           case "alternateText":
                            builder.alternateText = (currentToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null;
                            break;
                           case "url":
                            builder.url = (currentToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null;
                            break;
                           case "version":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                            break;
                           // Skips a whole nested object or array of an unknown field, so the loop
                           // resumes at the next field name; a scalar needs no skipping.
                           default: jsonParser.skipChildren();
                        }
                    } catch (JsonContractException pe) {
                          // The catch sits inside the loop, so one bad field is logged and the
                          // next field is still read.
                          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(pe, fieldName + " failed to parse when parsing Image so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new Image(builder);
        }

    }

    /** Builder for {@link Image}. */
    public static class Builder {
        /**
         * Builder fields start at Java defaults (null, false, 0.0f, 0), which become the Image's
         * values for anything the JSON omits.
         */
        public ImageSize size;

        public boolean gradientRequired;

        public float aspectRatio;

        public ImageRenderingConfig renderingConfig;

        public String alternateText;

        public String url;

        public int version;
    }
}
