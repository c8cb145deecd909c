/*
 * Holds one image component, made of a rendering config, a version number, an Image and an
 * optional ImageFormat, and builds it from JSON. Its Parser reads either a Jackson tree node or a
 * streaming token parser. Both paths fill a mutable Builder field by field, log and skip any field
 * whose sub-parse throws JsonContractException, and check renderData and image once every field
 * has been read. Only then do they call the private constructor, which checks those two fields
 * again with Guava preconditions and wraps type in an Optional.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ImageV2 {

    public final RenderingComponentConfig renderData;
    /**
     * Primitive, so a version that is missing or fails to parse leaves the Builder default of 0 in
     * place rather than failing the parse.
     */
    public final int version;
    public final Image image;
    /**
     * Absent when the JSON omits type, gives it as null, or its value fails to parse and the
     * failure is logged.
     */
    public final Optional<ImageFormat> type;

    /**
     * Private, so instances come from Parser or code in this class. Guava's checkNotNull throws
     * NullPointerException with the given message, so this constructor enforces the two required
     * fields again.
     */
    private ImageV2(final Builder builder) {
        renderData = Preconditions.checkNotNull(builder.renderData, "Unexpected null field: renderData");
        version = builder.version;
        image = Preconditions.checkNotNull(builder.image, "Unexpected null field: image");
        type = Optional.fromNullable(builder.type);
    }

    /**
     * Mutable holder that the parsers fill in whatever order the JSON keys arrive. Fields never
     * set stay null, or 0 for version, and are judged in the constructor.
     */
    public static class Builder {

        public RenderingComponentConfig renderData;
        public int version;
        public Image image;
        public ImageFormat type;
    }

    @Override
    public boolean equals(Object other) {
        // Compares all four fields. version is autoboxed for Objects.equal, and type is compared
        // as an Optional, so two instances with absent types count as equal.
        if (other == this) { return true; } else if (!(other instanceof ImageV2)) { return false; }
        ImageV2 that = (ImageV2)other;
        return Objects.equal(renderData, that.renderData)
            && Objects.equal(version, that.version)
            && Objects.equal(image, that.image)
            && Objects.equal(type, that.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances get equal hash
        // codes.
        return Arrays.hashCode(new Object[] { renderData, version, image, type });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("renderData", renderData);
        result.add("version", version);
        result.add("image", image);
        result.add("type", type);
        return result.toString();
    }

    /**
     * Parses instances of {@link ImageV2} from JSON.
     *
     * @see ImageV2
     */
    public static class Parser extends JacksonJsonParserBase<ImageV2> {

        private final RenderingComponentConfig.Parser mRenderingComponentConfigParser;
        private final Image.Parser mImageParser;
        /**
         * Built from the enum class alone, so unlike the two nested parsers it needs no
         * ObjectMapper.
         */
        private final EnumParser<ImageFormat> mImageFormatParser = new EnumParser<>(ImageFormat.class);

        /**
         * The nested parsers are created once here from the given mapper and reused by every parse
         * call on this Parser.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mImageParser = new Image.Parser(mapper);
            mRenderingComponentConfigParser = new RenderingComponentConfig.Parser(mapper);
        }

        @Override
        public ImageV2 parse(final JsonParser json) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace covers the whole parse. endTrace sits in finally so the trace is closed
            // even when parsing throws.
            Object handle = tracer.beginTrace("ImageV2:Parse");
            try {
                return parseInternal(json);
            } finally {
                tracer.endTrace(handle);
            }
        }

        @Override
        public ImageV2 parse(final JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate trace label tells tree-based parses apart from streaming ones.
            Object handle = tracer.beginTrace("ImageV2:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                tracer.endTrace(handle);
            }
        }

        private ImageV2 parseInternal(final JsonNode json) throws IOException, JsonContractException {
            // Rejects input that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(json, "ImageV2");
            ImageV2.Builder builder = new ImageV2.Builder();
            // Keys other than the four known ones fall to default and are ignored. No skipping is
            // needed because the tree already holds their values.
            final Iterator<String> fieldNameItr = json.fieldNames();
            while (fieldNameItr.hasNext()) {
                final String fieldName = fieldNameItr.next();
                final JsonNode value = json.get(fieldName);
                try {
                    switch(fieldName) {
                        case "renderData":
                            // A JSON null stores null here, which leaves renderData unset so the
                            // required check after the loop catches it.
                            builder.renderData = value.isNull() ? null : mRenderingComponentConfigParser.parse(value);
                            break;
                        case "version":
                            // version is a primitive and cannot hold null. The exception thrown
                            // here is caught below and logged, so version keeps its current value,
                            // 0 unless set earlier.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "image":
                            builder.image = value.isNull() ? null : mImageParser.parse(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? null : mImageFormatParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImageV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required checks run only after the loop, because JSON keys may appear in any order
            // and a required field can come last.
            JsonParsingUtils.checkNotNull(builder.renderData, this, "renderData");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            return new ImageV2(builder);
        }

        private ImageV2 parseInternal(final JsonParser json) throws IOException, JsonParseException, JsonContractException {
            ImageV2.Builder builder = new ImageV2.Builder();
            // Precondition: the parser must already sit on this object's START_OBJECT token. The
            // loop then reads the tokens that follow it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, json.getCurrentToken(), json);
            while (true) {
                final JsonToken token = json.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                switch (token) {
                    case FIELD_NAME: {
                        final String fieldName = json.getCurrentName();
                        // Moves onto the value, so the null test and the field parsers see the
                        // value token and not the field name.
                        json.nextToken();
                        final JsonToken type = json.getCurrentToken();
                        try {
                            switch(fieldName) {
                                case "renderData":
                                    builder.renderData = type == JsonToken.VALUE_NULL
                                        ? null
                                        : mRenderingComponentConfigParser.parse(json);
                                    break;
                                case "version":
                                    if (type == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    builder.version = SimpleParsers.parsePrimitiveInt(json);
                                    break;
                                case "image":
                                    builder.image = type == JsonToken.VALUE_NULL
                                        ? null
                                        : mImageParser.parse(json);
                                    break;
                                case "type":
                                    builder.type = type == JsonToken.VALUE_NULL
                                        ? null
                                        : mImageFormatParser.parse(json);
                                    break;
                                default:
                                    // Unknown fields are skipped whole. Jackson's skipChildren
                                    // jumps from a nested object or array to its matching end and
                                    // does nothing on a scalar, so keys inside that value are not
                                    // read as ImageV2 fields.
                                    json.skipChildren();
                                    break;
                            }
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImageV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        // Leaves only the token switch; the while loop goes on to the next token.
                        break;
                    }
                    // These tokens need no action. The isInsideObject test at the top of the loop
                    // decides when reading stops.
                    case END_OBJECT:
                    case START_OBJECT:
                    case END_ARRAY:
                    case START_ARRAY:
                    case NOT_AVAILABLE:
                    case VALUE_EMBEDDED_OBJECT:
                    case VALUE_TRUE:
                    case VALUE_FALSE:
                    case VALUE_NULL:
                    case VALUE_NUMBER_INT:
                    case VALUE_NUMBER_FLOAT:
                    case VALUE_STRING:
                    default:
                        break;
                }
            }
            // Same required checks as the tree path, so both input forms accept and reject the
            // same documents.
            JsonParsingUtils.checkNotNull(builder.renderData, this, "renderData");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            return new ImageV2(builder);
        }

    }

}
