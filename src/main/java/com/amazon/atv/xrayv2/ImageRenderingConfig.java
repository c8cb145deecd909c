/*
 * Holds how an image is to be rendered: a transparency flag plus an optional aspect ratio, aspect
 * fit and placeholder item. Parser builds it from JSON either by streaming over a JsonParser or by
 * walking a JsonNode tree. Both paths fill a Builder and pass it to the constructor, which wraps
 * the nullable values in Optional. No field is required, so an empty JSON object yields
 * transparency false and all three Optionals absent.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.EnumParser;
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

public class ImageRenderingConfig {

    /**
     * False when the JSON omits it, gives null, or its value raises a JsonContractException,
     * because the builder field is a primitive boolean that starts false.
     */
    public final boolean transparency;

    /**
     * Absent when the field is missing or null; otherwise holds the ImageAspectRatio constant that
     * the EnumParser produced.
     */
    public final Optional<ImageAspectRatio> aspectRatio;

    public final Optional<ImageAspectFit> aspectFit;

    public final Optional<String> placeholderItem;

    /**
     * Performs no validation, so any combination of builder values is accepted, including one
     * where every nullable field is null.
     */
    public ImageRenderingConfig(final Builder builder) {
        this.transparency = builder.transparency;
        this.aspectRatio = Optional.fromNullable(builder.aspectRatio);
        this.aspectFit = Optional.fromNullable(builder.aspectFit);
        this.placeholderItem = Optional.fromNullable(builder.placeholderItem);
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof ImageRenderingConfig)) {
            return false;
        }
        ImageRenderingConfig other = (ImageRenderingConfig) object;
        if (!Objects.equal(this.transparency, other.transparency)) {
            return false;
        }
        if (!Objects.equal(this.aspectRatio, other.aspectRatio)) {
            return false;
        }
        if (!Objects.equal(this.aspectFit, other.aspectFit)) {
            return false;
        }
        if (!Objects.equal(this.placeholderItem, other.placeholderItem)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal configs hash alike; the
        // boolean is boxed into the array.
        return Arrays.hashCode(new Object[] {
            this.transparency,
            this.aspectRatio,
            this.aspectFit,
            this.placeholderItem,
        });
    }

    @Override
    public String toString() {
        // Reports all four fields, with absent Optionals shown as such.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("transparency", this.transparency);
        helper.add("aspectRatio", this.aspectRatio);
        helper.add("aspectFit", this.aspectFit);
        helper.add("placeholderItem", this.placeholderItem);
        return helper.toString();
    }

    /**
     * Enum fields each get an EnumParser for their own enum type, and strings use the shared
     * singleton parser. Unlike ImageLink.Parser, this parser builds no nested object parsers, and
     * the ObjectMapper only goes to the base class.
     */
    public static class Parser extends JacksonJsonParserBase<ImageRenderingConfig> {

        private final EnumParser<ImageAspectRatio> mImageAspectRatioParser = new EnumParser<>(ImageAspectRatio.class);

        private final EnumParser<ImageAspectFit> mImageAspectFitParser = new EnumParser<>(ImageAspectFit.class);

        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public ImageRenderingConfig parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy __traceSession__ = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            final java.lang.Object __traceToken__ = __traceSession__.beginTrace("ImageRenderingConfig:Parse");
            try {
                com.amazon.atv.xrayv2.ImageRenderingConfig.Builder builder = new ImageRenderingConfig.Builder();
                JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
                JsonToken currentToken;
                while (JsonValidator.isInsideObject(currentToken = p.nextToken())) {
                    // Tokens other than field names at this level are passed over, so only named
                    // fields reach the switch.
                    if (currentToken != JsonToken.FIELD_NAME) {
                        continue;
                    }
                    final String fieldName = p.getCurrentName();
                    // Steps from the field name onto its value before the switch inspects it.
                    p.nextToken();
                    JsonToken currentFieldToken = p.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "transparency":
                                // A null transparency throws here and is caught below, leaving the
                                // builder at false. For example,
                                // {"transparency":null,"aspectFit":null} gives transparency false
                                // and aspectFit absent.
                                if (currentFieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field transparency can't be null");
                                }
                                builder.transparency = SimpleParsers.parsePrimitiveBoolean(p);
                                break;
                            case "aspectRatio":
                                builder.aspectRatio = (currentFieldToken != JsonToken.VALUE_NULL) ? mImageAspectRatioParser.parse(p) : null;
                                break;
                            case "aspectFit":
                                builder.aspectFit = (currentFieldToken != JsonToken.VALUE_NULL) ? mImageAspectFitParser.parse(p) : null;
                                break;
                            case "placeholderItem":
                                builder.placeholderItem = (currentFieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(p) : null;
                                break;
                            // skipChildren steps over a nested object or array belonging to an
                            // unknown field, so the loop stays aligned on field names.
                            default:
                                // Skip unknown fields
                                p.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Failures are logged per field and the loop continues, so one bad field
                        // does not discard the rest of the config.
                        __traceSession__.exception(e, fieldName + " failed to parse when parsing ImageRenderingConfig so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // There are no required-field checks, so whatever the loop gathered becomes the
                // result.
                return new ImageRenderingConfig(builder);
            } finally {
                __traceSession__.endTrace(__traceToken__);
            }
        }

        @Override
        public ImageRenderingConfig parse(final JsonNode node) throws IOException, JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy __traceSession__ = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            final java.lang.Object __traceToken__ = __traceSession__.beginTrace("ImageRenderingConfig:ParseTree");
            try {
                JsonParsingUtils.throwIfNotObject(node, "ImageRenderingConfig");
                com.amazon.atv.xrayv2.ImageRenderingConfig.Builder builder = new ImageRenderingConfig.Builder();
                final Iterator<String> it = node.fieldNames();
                String fieldName;
                JsonNode fieldValue;
                while (it.hasNext()) {
                    fieldName = it.next();
                    fieldValue = node.get(fieldName);
                    try {
                        // With no default case, unknown field names match nothing and are ignored,
                        // since a tree needs no skipping.
                        switch(fieldName) {
                            case "transparency":
                                if (fieldValue.isNull()) {
                                    throw new JsonContractException("primitive field transparency can't be null");
                                }
                                builder.transparency = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                                break;
                            case "aspectRatio":
                                builder.aspectRatio = (!fieldValue.isNull()) ? mImageAspectRatioParser.parse(fieldValue) : null;
                                break;
                            case "aspectFit":
                                builder.aspectFit = (!fieldValue.isNull()) ? mImageAspectFitParser.parse(fieldValue) : null;
                                break;
                            case "placeholderItem":
                                builder.placeholderItem = (!fieldValue.isNull()) ? mStringParser.parse(fieldValue) : null;
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Same per-field recovery as the streaming path: the failure is logged and
                        // the builder keeps its prior value.
                        __traceSession__.exception(e, fieldName + " failed to parse when parsing ImageRenderingConfig so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                return new ImageRenderingConfig(builder);
            } finally {
                __traceSession__.endTrace(__traceToken__);
            }
        }
    }

    /**
     * Public mutable fields that the parser fills. Unset fields keep their Java defaults, false
     * for transparency and null for the rest.
     */
    public static class Builder {

        public boolean transparency;

        public ImageAspectRatio aspectRatio;

        public ImageAspectFit aspectFit;

        public String placeholderItem;
    }
}
