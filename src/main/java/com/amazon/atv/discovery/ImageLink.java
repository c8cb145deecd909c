/*
 * Holds a link item shown as an image, where text, alternate text, size and background image are
 * optional and the image reference is mandatory, and builds such items from JSON. The nested
 * Parser reads either a Jackson tree or a streaming token parser. Both routes fill an
 * ImageLink.Builder field by field, including the fields it inherits through LinkItem.Builder.
 * They then run required-field checks and pass the builder to the constructor, which copies the
 * values into final fields. Each public parse call runs inside a trace opened and closed on the
 * shared ServiceTypesProxy instance. A contract failure in one field is reported there instead of
 * stopping the whole object.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
 * A link item that is shown as an image.
 */
public class ImageLink extends LinkItem {
    /**
     * Text associated with the image link.
     */
    public final Optional<String> text;

    /**
     * Alternate text for the image.
     */
    public final Optional<String> alternateText;

    /**
     * Whether or not a gradient is required over the image.
     */
    public final boolean gradientRequired;

    /**
     * The size of the image.
     */
    public final Optional<ImageSize> imageSize;

    /**
     * Optional background image.
     */
    public final Optional<Image> backgroundImage;

    /**
     * The image reference.
     */
    public final String image;

    /**
     * Copies builder values into final fields. Fields that may be null in the builder are wrapped
     * with Optional.fromNullable, so a builder whose text is null gives an absent Optional rather
     * than a null reference.
     */
    public ImageLink(final Builder builder) {
        super(builder);

        this.text = Optional.fromNullable(builder.text);
        this.alternateText = Optional.fromNullable(builder.alternateText);
        // gradientRequired is a primitive in both the builder and this class, so a builder that
        // never set it produces false.
        this.gradientRequired = builder.gradientRequired;
        this.imageSize = Optional.fromNullable(builder.imageSize);
        this.backgroundImage = Optional.fromNullable(builder.backgroundImage);
        // The image reference is the one mandatory field declared here. A null builder.image makes
        // Guava's checkNotNull throw a NullPointerException carrying this message, so no instance
        // is built without an image, even from a builder filled by hand.
        this.image = (String) Preconditions.checkNotNull(builder.image, "Unexpected null field: image");

    }

    /**
     * Two link items are equal only when the superclass fields match as well as all six fields
     * declared here.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ImageLink)) {
            return false;
        }
        final ImageLink other = (ImageLink) obj;

        // Optionals compare by content, so two absent texts are equal. gradientRequired is
        // autoboxed so Objects.equal can compare it.
        return super.equals(obj) && Objects.equal(this.text, other.text)
               && Objects.equal(this.alternateText, other.alternateText)
               && Objects.equal(this.gradientRequired, other.gradientRequired)
               && Objects.equal(this.imageSize, other.imageSize)
               && Objects.equal(this.backgroundImage, other.backgroundImage)
               && Objects.equal(this.image, other.image);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the same six fields that equals compares, so the hash
        // follows the equality rule above. The boolean is autoboxed into the array.
        return Arrays.hashCode(new Object[]{super.hashCode(), this.text, this.alternateText,
                                            this.gradientRequired, this.imageSize,
                                            this.backgroundImage, this.image});

    }

    /**
     * Build an immutable instance of ImageLink
     */
    public static class Builder extends LinkItem.Builder {
        /**
         * Default constructor.
         */
        public Builder() { }

        /**
         * Text associated with the image link.
         */
        public String text;

        /**
         * Alternate text for the image.
         */
        public String alternateText;

        /**
         * Whether or not a gradient is required over the image.
         */
        public boolean gradientRequired;

        /**
         * The size of the image.
         */
        public ImageSize imageSize;

        /**
         * Optional background image.
         */
        public Image backgroundImage;

        /**
         * The image reference.
         */
        public String image;

    }

    @Override
    public String toString() {
        // Prints only the six fields declared in this class. Optional values print in Guava's
        // Optional form, for example Optional.absent() when no text was given.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("text", this.text);
        helper.add("alternateText", this.alternateText);
        helper.add("gradientRequired", this.gradientRequired);
        helper.add("imageSize", this.imageSize);
        helper.add("backgroundImage", this.backgroundImage);
        helper.add("image", this.image);
        return helper.toString();

    }

    /**
     * Parses JSON input to instances of ImageLink
     */
    public static class Parser extends JacksonJsonParserBase<ImageLink> {
        /**
         * One sub-parser per nested value type, created once in the constructor and reused for
         * every field of every object this Parser reads.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Image.Parser mImageParser;
        private final SimpleParsers.StringParser mStringParser;
        private final ImageSize.Parser mImageSizeParser;

        /**
         * Creates a parser using the given mapper.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemTypeParser = new EnumParser<>(ItemType.class);
            // Metadata is read as a map with string keys and string values, and both sides use the
            // shared StringParser singleton.
            mStringMapParser =
                    MapParser.newParser(
                            SimpleParsers.StringParser.INSTANCE,
                            SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mImageParser = new Image.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mImageSizeParser = new ImageSize.Parser(objectMapper);
        }

        /**
         * Tree route: walks the object's field names in document order and sends each known name
         * to its sub-parser. The switch has no default, so unknown names are ignored, and in a
         * tree nothing has to be consumed to move past them. A JSON null on a reference-typed
         * field stores null in the builder, and the checks after the loop or the constructor's
         * Optional wrapping then deal with it.
         */
        private ImageLink parseInternal(final JsonNode jsonNode) throws
                                                                              IOException,
                                                                              JsonContractException {
            // The input must be a JSON object, and this check runs before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "ImageLink");
            final ImageLink.Builder builder = new ImageLink.Builder();
            for (final Iterator<String> it = jsonNode.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldValueNode = jsonNode.get(fieldName);
                try {
                    switch(fieldName) {
                        case "text":
                            // If the string parser rejects the value, it throws a
                            // JsonContractException that the catch below logs, and text keeps its
                            // previous value, null unless set earlier.
                            builder.text = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        case "alternateText":
                            builder.alternateText = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        case "image":
                            builder.image = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                        case "link":
                            builder.link = fieldValueNode.isNull() ? null : mNavigationalActionParser.parse(fieldValueNode);
                            break;
                        case "type":
                            builder.type = fieldValueNode.isNull() ? null : mItemTypeParser.parse(fieldValueNode);
                            break;
                        // Primitive fields cannot hold null, so a JSON null here is turned into a
                        // contract exception and then logged by the catch. The builder keeps what
                        // it had: for example "gradientRequired": null leaves gradientRequired
                        // false, and a null version leaves version unset for the check after the
                        // loop.
                        case "version":
                            if (fieldValueNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                            break;
                        // Same null rule as version. A JSON null or an unparsable value leaves the
                        // flag at its default of false.
                        case "gradientRequired":
                            if (fieldValueNode.isNull()) {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(fieldValueNode);
                            break;
                        case "imageSize":
                            builder.imageSize = fieldValueNode.isNull() ? null : mImageSizeParser.parse(fieldValueNode);
                            break;
                        case "backgroundImage":
                            builder.backgroundImage = fieldValueNode.isNull() ? null : mImageParser.parse(fieldValueNode);
                            break;
                        // selected follows the same null rule as the other primitive fields.
                        case "selected":
                            if (fieldValueNode.isNull()) {
                                throw new JsonContractException("primitive field selected can't be null");
                            }
                            builder.selected = SimpleParsers.parsePrimitiveBoolean(fieldValueNode);
                            break;
                        case "metadata":
                            builder.metadata = fieldValueNode.isNull() ? null : mStringMapParser.parse(fieldValueNode);
                            break;
                        case "analytics":
                            builder.analytics = fieldValueNode.isNull() ? null : mAnalyticsParser.parse(fieldValueNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldValueNode.isNull() ? null : mStringParser.parse(fieldValueNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Fields that fail to parse are reported and skipped; required fields are validated later
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImageLink so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }

            }
            // Required fields are checked only after the loop, because JSON fields may come in any
            // order and one that failed to parse above is still unset. For input {} all four of
            // image, link, type and version are unset when these checks run.
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            // Optional fields still null at this point become absent Optionals in the constructor.
            return new ImageLink(builder);

        }

        /**
         * Streaming route: the caller must leave the parser on the object's START_OBJECT token,
         * and the first check enforces this. Each sub-parser is handed the parser while it sits on
         * the field's value token.
         */
        private ImageLink parseInternal(final JsonParser parser) throws
                                                                                IOException,
                                                                                JsonParseException,
                                                                                JsonContractException {
            final ImageLink.Builder builder = new ImageLink.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Tokens other than FIELD_NAME at this level are passed over. The loop keeps reading
            // tokens while isInsideObject accepts the current one.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps from the field name onto its value. fieldToken is the first token of that
                // value and is used to spot a JSON null without consuming anything.
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                        // If a field name appears twice, the later value overwrites the earlier
                        // one in the builder.
                        case "text":
                            builder.text = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "alternateText":
                            builder.alternateText = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "image":
                            builder.image = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "link":
                            builder.link = fieldToken == JsonToken.VALUE_NULL ? null : mNavigationalActionParser.parse(parser);
                            break;
                        case "type":
                            builder.type = fieldToken == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(parser);
                            break;
                        // A JSON null for this primitive raises a contract exception that the
                        // catch logs, exactly as in the tree route.
                        case "version":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "gradientRequired":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "imageSize":
                            builder.imageSize = fieldToken == JsonToken.VALUE_NULL ? null : mImageSizeParser.parse(parser);
                            break;
                        case "backgroundImage":
                            builder.backgroundImage = fieldToken == JsonToken.VALUE_NULL ? null : mImageParser.parse(parser);
                            break;
                        case "selected":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field selected can't be null");
                            }
                            builder.selected = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "metadata":
                            builder.metadata = fieldToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = fieldToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        // Unknown fields are skipped. For an object or array value, skipChildren
                        // moves to the matching end token so the next nextToken lands on the
                        // following field name. For a scalar value it leaves the parser where it
                        // is, which is already the end of that value.
                        default:
                            parser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    // Fields that fail to parse are reported and skipped; required fields are validated later
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImageLink so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }

            }
            // Same required-field checks as the tree route, run after the loop for the same
            // reason.
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new ImageLink(builder);

        }

        /**
         * Runs the streaming parse inside a trace named ImageLink:Parse. endTrace sits in finally,
         * so the trace closes even when parsing throws IOException, JsonParseException or
         * JsonContractException.
         */
        @Override
        public ImageLink parse(final JsonParser rootNode) throws IOException, JsonParseException, JsonContractException {
            Object _transaction = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ImageLink:Parse");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_transaction);
            }

        }

        /**
         * Tree counterpart, traced under its own name, ImageLink:ParseTree, with the same
         * finally-based closing.
         */
        @Override
        public ImageLink parse(final JsonNode rootNode) throws IOException, JsonContractException {
            Object _transaction = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ImageLink:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_transaction);
            }

        }

    }

}
