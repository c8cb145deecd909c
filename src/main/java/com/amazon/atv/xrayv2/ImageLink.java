/*
 * Models a link item that carries a required image string plus an optional size, text, background
 * image and alternate text, on top of the state it inherits from LinkItem. Parser turns JSON into
 * an instance, either by streaming over a JsonParser or by walking an already built JsonNode tree.
 * Both paths fill a fresh mutable Builder field by field and then hand it to the constructor,
 * which wraps nullable values in Optional. Fields the parser sets but this class does not declare,
 * such as version, link, type and analytics, belong to LinkItem.Builder and are consumed by the
 * superclass constructor.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Every field is final, and each optional value is exposed as an Optional rather than as null.
 */
public class ImageLink extends LinkItem {

    /**
     * Never null in a built instance, because the constructor rejects a null builder value.
     */
    public final String image;

    /**
     * Absent when the JSON omitted the field or gave it as null; the same holds for the other
     * Optional fields below.
     */
    public final Optional<ImageSize> imageSize;

    /**
     * False when the JSON omits the field or gives null, because the builder field is a primitive
     * boolean that starts false.
     */
    public final boolean gradientRequired;

    public final Optional<String> text;

    public final Optional<Image> backgroundImage;

    public final Optional<String> alternateText;

    /**
     * super(builder) runs first, so the inherited fields come from the same builder. Then image
     * goes through Preconditions.checkNotNull, which throws NullPointerException with the given
     * message. Every other nullable field is wrapped with Optional.fromNullable.
     */
    public ImageLink(final Builder builder) {
        super(builder);
        this.image = Preconditions.checkNotNull(builder.image, "Unexpected null field: image");
        this.imageSize = Optional.fromNullable(builder.imageSize);
        this.gradientRequired = builder.gradientRequired;
        this.text = Optional.fromNullable(builder.text);
        this.backgroundImage = Optional.fromNullable(builder.backgroundImage);
        this.alternateText = Optional.fromNullable(builder.alternateText);
    }

    /**
     * Checks identity, then type, then the superclass state, before comparing each field declared
     * here. Two Optional fields match when both are absent or both hold equal values.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof ImageLink)) {
            return false;
        }
        ImageLink other = (ImageLink) object;
        if (!super.equals(object)) {
            return false;
        }
        if (!Objects.equal(this.image, other.image)) {
            return false;
        }
        if (!Objects.equal(this.imageSize, other.imageSize)) {
            return false;
        }
        // The boolean is boxed for Objects.equal, so this amounts to a plain boolean comparison.
        if (!Objects.equal(this.gradientRequired, other.gradientRequired)) {
            return false;
        }
        if (!Objects.equal(this.text, other.text)) {
            return false;
        }
        if (!Objects.equal(this.backgroundImage, other.backgroundImage)) {
            return false;
        }
        if (!Objects.equal(this.alternateText, other.alternateText)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash together with the same six fields that equals compares, so
        // equal instances yield equal hashes.
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            this.image,
            this.imageSize,
            this.gradientRequired,
            this.text,
            this.backgroundImage,
            this.alternateText,
        });
    }

    @Override
    public String toString() {
        // Lists only the six fields declared in this class; the inherited LinkItem state does not
        // appear in the output.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("image", this.image);
        helper.add("imageSize", this.imageSize);
        helper.add("gradientRequired", this.gradientRequired);
        helper.add("text", this.text);
        helper.add("backgroundImage", this.backgroundImage);
        helper.add("alternateText", this.alternateText);
        return helper.toString();
    }

    /**
     * One Parser holds a child parser for each nested type, all built from the same ObjectMapper,
     * and reuses them across calls to both parse methods.
     */
    public static class Parser extends JacksonJsonParserBase<ImageLink> {

        private final MapParser<String, String> mStringMapParser;

        private final Image.Parser mImageParser;

        private final ImageSize.Parser mImageSizeParser;

        private final Analytics.Parser mAnalyticsParser;

        private final NavigationalAction.Parser mNavigationalActionParser;

        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<>(ItemType.class);

        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Metadata is a map whose keys and values both go through the shared string parser.
            this.mStringMapParser = MapParser.newParser(this.mStringParser, this.mStringParser);
            this.mImageParser = new Image.Parser(objectMapper);
            this.mAnalyticsParser = new Analytics.Parser(objectMapper);
            this.mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            this.mImageSizeParser = new ImageSize.Parser(objectMapper);
        }

        @Override
        public ImageLink parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy __traceSession__ = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace opened here is closed in the finally block, whether parsing returns or
            // throws.
            final java.lang.Object __traceToken__ = __traceSession__.beginTrace("ImageLink:Parse");
            try {
                com.amazon.atv.xrayv2.ImageLink.Builder builder = new ImageLink.Builder();
                JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
                JsonToken currentToken;
                while (JsonValidator.isInsideObject(currentToken = p.nextToken())) {
                    // Only field names drive the loop; any other token met at this level is passed
                    // over.
                    if (currentToken != JsonToken.FIELD_NAME) {
                        continue;
                    }
                    final String fieldName = p.getCurrentName();
                    // Moves from the field name to its value, so each case below starts on the
                    // value token.
                    p.nextToken();
                    JsonToken currentFieldToken = p.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "version":
                                // Primitive fields reject JSON null by throwing. The catch below
                                // logs the failure, and the builder keeps whatever it already held
                                // for that field.
                                if (currentFieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(p);
                                break;
                            case "image":
                                // Object and string fields map JSON null to a null builder value.
                                // The constructor later turns that into an absent Optional, except
                                // for image, which must be present.
                                builder.image = (currentFieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(p) : null;
                                break;
                            case "imageSize":
                                builder.imageSize = (currentFieldToken != JsonToken.VALUE_NULL) ? mImageSizeParser.parse(p) : null;
                                break;
                            case "gradientRequired":
                                if (currentFieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field gradientRequired can't be null");
                                }
                                builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(p);
                                break;
                            case "metadata":
                                builder.metadata = (currentFieldToken != JsonToken.VALUE_NULL) ? mStringMapParser.parse(p) : null;
                                break;
                            case "text":
                                builder.text = (currentFieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(p) : null;
                                break;
                            case "type":
                                builder.type = (currentFieldToken != JsonToken.VALUE_NULL) ? mItemTypeParser.parse(p) : null;
                                break;
                            case "backgroundImage":
                                builder.backgroundImage = (currentFieldToken != JsonToken.VALUE_NULL) ? mImageParser.parse(p) : null;
                                break;
                            case "link":
                                builder.link = (currentFieldToken != JsonToken.VALUE_NULL) ? mNavigationalActionParser.parse(p) : null;
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = (currentFieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(p) : null;
                                break;
                            case "alternateText":
                                builder.alternateText = (currentFieldToken != JsonToken.VALUE_NULL) ? mStringParser.parse(p) : null;
                                break;
                            case "analytics":
                                builder.analytics = (currentFieldToken != JsonToken.VALUE_NULL) ? mAnalyticsParser.parse(p) : null;
                                break;
                            case "selected":
                                if (currentFieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field selected can't be null");
                                }
                                builder.selected = SimpleParsers.parsePrimitiveBoolean(p);
                                break;
                            // skipChildren consumes a nested object or array whole, so the next
                            // nextToken lands on the following field name. For a scalar value it
                            // does nothing, and nothing more is needed.
                            default:
                                // Skip unknown fields
                                p.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A JsonContractException from one field is logged and parsing goes on.
                        // For example, an object with "gradientRequired": null keeps its other
                        // fields and leaves gradientRequired false. Duplicate field names are not
                        // rejected; the later value overwrites the earlier one.
                        __traceSession__.exception(e, fieldName + " failed to parse when parsing ImageLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Required fields are checked only after the whole object has been read and
                // outside the per-field catch, so a required field counts wherever it appears in
                // the object.
                JsonParsingUtils.checkNotNull(builder.image, this, "image");
                JsonParsingUtils.checkNotNull(builder.link, this, "link");
                JsonParsingUtils.checkNotNull(builder.type, this, "type");
                JsonParsingUtils.checkNotNull(builder.version, this, "version");
                return new ImageLink(builder);
            } finally {
                __traceSession__.endTrace(__traceToken__);
            }
        }

        @Override
        public ImageLink parse(final JsonNode node) throws IOException, JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy __traceSession__ = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            final java.lang.Object __traceToken__ = __traceSession__.beginTrace("ImageLink:ParseTree");
            try {
                // Rejects a node that is not a JSON object before any field is read.
                JsonParsingUtils.throwIfNotObject(node, "ImageLink");
                com.amazon.atv.xrayv2.ImageLink.Builder builder = new ImageLink.Builder();
                final Iterator<String> it = node.fieldNames();
                String fieldName;
                JsonNode fieldValue;
                while (it.hasNext()) {
                    fieldName = it.next();
                    fieldValue = node.get(fieldName);
                    try {
                        // There is no default case here. Unknown field names simply match nothing,
                        // because a tree needs no skipping to stay aligned.
                        switch(fieldName) {
                            case "version":
                                if (fieldValue.isNull()) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                                break;
                            case "image":
                                builder.image = (!fieldValue.isNull()) ? mStringParser.parse(fieldValue) : null;
                                break;
                            case "imageSize":
                                builder.imageSize = (!fieldValue.isNull()) ? mImageSizeParser.parse(fieldValue) : null;
                                break;
                            case "gradientRequired":
                                if (fieldValue.isNull()) {
                                    throw new JsonContractException("primitive field gradientRequired can't be null");
                                }
                                builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                                break;
                            case "metadata":
                                builder.metadata = (!fieldValue.isNull()) ? mStringMapParser.parse(fieldValue) : null;
                                break;
                            case "text":
                                builder.text = (!fieldValue.isNull()) ? mStringParser.parse(fieldValue) : null;
                                break;
                            case "type":
                                builder.type = (!fieldValue.isNull()) ? mItemTypeParser.parse(fieldValue) : null;
                                break;
                            case "backgroundImage":
                                builder.backgroundImage = (!fieldValue.isNull()) ? mImageParser.parse(fieldValue) : null;
                                break;
                            case "link":
                                builder.link = (!fieldValue.isNull()) ? mNavigationalActionParser.parse(fieldValue) : null;
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = (!fieldValue.isNull()) ? mStringParser.parse(fieldValue) : null;
                                break;
                            case "alternateText":
                                builder.alternateText = (!fieldValue.isNull()) ? mStringParser.parse(fieldValue) : null;
                                break;
                            case "analytics":
                                builder.analytics = (!fieldValue.isNull()) ? mAnalyticsParser.parse(fieldValue) : null;
                                break;
                            case "selected":
                                if (fieldValue.isNull()) {
                                    throw new JsonContractException("primitive field selected can't be null");
                                }
                                builder.selected = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Same recovery as the streaming path: the failing field is logged and
                        // left at its builder value.
                        __traceSession__.exception(e, fieldName + " failed to parse when parsing ImageLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                JsonParsingUtils.checkNotNull(builder.image, this, "image");
                JsonParsingUtils.checkNotNull(builder.link, this, "link");
                JsonParsingUtils.checkNotNull(builder.type, this, "type");
                JsonParsingUtils.checkNotNull(builder.version, this, "version");
                return new ImageLink(builder);
            } finally {
                __traceSession__.endTrace(__traceToken__);
            }
        }
    }

    /**
     * Mutable holder that the parser fills, and each parse call creates a fresh one. It adds the
     * image-specific fields to those inherited from LinkItem.Builder.
     */
    public static class Builder extends LinkItem.Builder {

        public String image;

        public ImageSize imageSize;

        /**
         * Primitive, so it starts false rather than null and needs no required check.
         */
        public boolean gradientRequired;

        public String text;

        public Image backgroundImage;

        public String alternateText;
    }
}
