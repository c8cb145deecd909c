/*
 * Holds one immutable link item: button text, an image reference, and optional alternate text,
 * background image and image size, plus a gradient flag, on top of the fields LinkItem supplies.
 * The nested Parser reads it from JSON, either as a Jackson token stream or as a tree, and fills a
 * mutable Builder one field at a time. It then passes the Builder to the package-private
 * constructor, which copies it into final fields. Both parse entry points run inside a trace
 * opened and closed on the ServiceTypesProxy singleton. A field that breaks its contract is
 * reported there and skipped, so it does not abort the whole object.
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
 * This is a class that represents image content and the ability for it to either
 * have a gradient background color or image background applied to it.
 */
public class ImageTextLink extends LinkItem {
    
    /**
     * The text of an image button.
     */
    public final String text;
    
    /**
     * The text description of the content.
     */
    public final Optional<String> alternateText;
    
    /**
     * If true, gradient background color is required.
     */
    public final boolean gradientRequired;
    
    /**
     * If not empty, the image to use as background.
     */
    public final Optional<Image> backgroundImage;
    
    /**
     * The UI class of the image.
     */
    public final Optional<ImageSize> imageSize;
    
    /**
     * The reference to the image asset.
     */
    public final String image;

    /**
     * The Builder is only read here and not kept, so later changes to the Builder's fields do not
     * reach this object.
     */
    ImageTextLink(final Builder builder) {
        super(builder);

        // text and image are required, and a null in either throws NullPointerException with the
        // given message. The three nullable fields become Optional.absent() instead, and
        // gradientRequired takes the builder's value, which is false if it was never set.
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        this.alternateText = Optional.fromNullable(builder.alternateText);
        this.gradientRequired = builder.gradientRequired;
        this.backgroundImage = Optional.fromNullable(builder.backgroundImage);
        this.imageSize = Optional.fromNullable(builder.imageSize);
        this.image = Preconditions.checkNotNull(builder.image, "Unexpected null field: image");
    }

    /**
     * @return
     *      True if both objects are equal and false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // Identity short-circuit. The instanceof check below also returns false for null.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ImageTextLink)) {
            return false;
        }
        final ImageTextLink otherImageTextLink = (ImageTextLink) obj;
        // Equality also requires the LinkItem part to match through super.equals, so two links
        // with identical image fields but different inherited fields are unequal. gradientRequired
        // is boxed to Boolean for Objects.equal.
        return super.equals(obj)
                && Objects.equal(this.text, otherImageTextLink.text)
                && Objects.equal(this.alternateText, otherImageTextLink.alternateText)
                && Objects.equal(this.gradientRequired, otherImageTextLink.gradientRequired)
                && Objects.equal(this.backgroundImage, otherImageTextLink.backgroundImage)
                && Objects.equal(this.imageSize, otherImageTextLink.imageSize)
                && Objects.equal(this.image, otherImageTextLink.image);
    }

    /**
     * @return The hash code for the object.
     */
    @Override
    public int hashCode() {
        // Combines the inherited hash with the six fields in a fixed order, matching the values
        // equals compares. Adding a field to one of the two methods means adding it to the other.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                this.text,
                this.alternateText,
                this.gradientRequired,
                this.backgroundImage,
                this.imageSize,
                this.image
        });
    }

    /**
     * @return A string representation of the object 
     *     (useful for debugging and printing out some string representation of the data stored in the object).
    */
    @Override
    public String toString() {
        // Prints only the six fields declared in this class, not the inherited LinkItem fields.
        // Optional fields appear as Optional.of(...) or Optional.absent().
        return MoreObjects.toStringHelper(this)
                .add("text", this.text)
                .add("alternateText", this.alternateText)
                .add("gradientRequired", this.gradientRequired)
                .add("backgroundImage", this.backgroundImage)
                .add("imageSize", this.imageSize)
                .add("image", this.image)
                .toString();
    }

    /**
     * Parser that will parse out a ImageTextLink
     */
    public static class Parser extends JacksonJsonParserBase<ImageTextLink> {
        
        /**
         * Sub-parsers are built once per Parser and reused for every object it parses. Those built
         * from the mapper share it with this parser.
         */
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Image.Parser mImageParser;
        private final SimpleParsers.StringParser mStringParser;
        private final ImageSize.Parser mImageSizeParser;

        /**
         * Constructs a parser object used to parse an ImageTextLink from JSON using Jackson.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            this.mItemTypeParser = new EnumParser<>(ItemType.class);
            // Parser for the metadata field, a map with string keys and string values.
            this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mImageParser = new Image.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mImageSizeParser = new ImageSize.Parser(mapper);
        }

        /**
         * Parses the data out of the provided JsonParser.
         *
         * @return
         *     a new ImageTextLink instance with data filled in.
         */
        @Override
        public ImageTextLink parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it is closed whether parsing returns normally or
            // throws.
            ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object parseTrace = stProxy.beginTrace("ImageTextLink:Parse");

            try {
                return parseInternal(jp);
            } finally {
                stProxy.endTrace(parseTrace);
            }
        }
        
        /**
         * Parses the data out of the provided JsonNode.
         *
         * @return
         *     a new ImageTextLink instance with data filled in.
         */
        @Override
        public ImageTextLink parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a different trace name from the streaming path, so the two ways of parsing can
            // be told apart.
            Object parseTrace = stProxy.beginTrace("ImageTextLink:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                stProxy.endTrace(parseTrace);
            }
        }

        /**
         * Tree-mode parsing visits every field of the object and dispatches on its name. Unknown
         * names fall to default and are ignored, with nothing to skip because the tree is already
         * fully built.
         */
        private ImageTextLink parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects anything that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ImageTextLink");

            final ImageTextLink.Builder builder = new ImageTextLink.Builder();
            Iterator<String> fieldNames = node.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = node.get(fieldName);

                // The try covers one field at a time. A JsonContractException from one value is
                // reported, the builder keeps whatever it held for that field, and the loop moves
                // on to the next name.
                try {
                    switch (fieldName) {
                        case "link":
                            // An explicit JSON null leaves the builder field null, the same as an
                            // absent field. The sub-parser is called only for non-null values.
                            builder.link =
                                fieldNode.isNull() ? null : this.mNavigationalActionParser.parse(fieldNode);
                            break;
                        case "text":
                            builder.text =
                                fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "type":
                            builder.type =
                                fieldNode.isNull() ? null : this.mItemTypeParser.parse(fieldNode);
                            break;
                        case "version":
                            // version, selected and gradientRequired are primitives with no null
                            // form, so a JSON null becomes a contract failure instead of a null
                            // assignment.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "selected":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field selected can't be null");
                            }
                            builder.selected = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "image":
                            builder.image =
                                fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "metadata":
                            builder.metadata =
                                fieldNode.isNull() ? null : this.mStringMapParser.parse(fieldNode);
                            break;
                        case "analytics":
                            builder.analytics =
                                fieldNode.isNull() ? null : this.mAnalyticsParser.parse(fieldNode);
                            break;
                        case "alternateText":
                            builder.alternateText =
                                fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        case "gradientRequired":
                            // For example, {"gradientRequired": null} throws here and is reported
                            // by the catch below. gradientRequired then stays false, the boolean
                            // field's default, which the constructor copies.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "backgroundImage":
                            builder.backgroundImage =
                                fieldNode.isNull() ? null : this.mImageParser.parse(fieldNode);
                            break;
                        case "imageSize":
                            builder.imageSize =
                                fieldNode.isNull() ? null : this.mImageSizeParser.parse(fieldNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =
                                fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failure with the field name and keeps parsing. Whether the
                    // object survives then depends on the required-field checks after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImageTextLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The required fields are link, text, type, version and image, and each is handed to
            // JsonParsingUtils.checkNotNull with this parser before construction. text and image
            // are checked again by the constructor's Preconditions.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");

            return new ImageTextLink(builder);
        }

        /**
         * Streaming-mode parsing. The JsonParser must already sit on this object's START_OBJECT
         * token, and the loop consumes tokens up to the end of the object.
         */
        private ImageTextLink parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ImageTextLink.Builder builder = new ImageTextLink.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // isInsideObject decides when the object has ended. Tokens other than FIELD_NAME are
            // passed over, so each handled iteration starts at a field name.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (JsonToken.FIELD_NAME != jp.getCurrentToken()) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves from the field name to its value, so each sub-parser starts on the value's
                // first token, and token holds the value's type for the null checks.
                jp.nextToken();
                JsonToken token = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "link":
                            // A VALUE_NULL token is a single scalar, so leaving it in place is
                            // fine: the loop's next nextToken call moves past it.
                            builder.link =
                                token == JsonToken.VALUE_NULL ? null : this.mNavigationalActionParser.parse(jp);
                            break;
                        case "text":
                            builder.text =
                                token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                            break;
                        case "type":
                            builder.type =
                                token == JsonToken.VALUE_NULL ? null : this.mItemTypeParser.parse(jp);
                            break;
                        case "version":
                            // Same primitive-null rule as in tree mode. The throw happens before
                            // any value is consumed, and the catch below reports it.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        case "selected":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field selected can't be null");
                            }
                            builder.selected = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        case "image":
                            builder.image =
                                token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                            break;
                        case "metadata":
                            builder.metadata =
                                token == JsonToken.VALUE_NULL ? null : this.mStringMapParser.parse(jp);
                            break;
                        case "analytics":
                            builder.analytics =
                                token == JsonToken.VALUE_NULL ? null : this.mAnalyticsParser.parse(jp);
                            break;
                        case "alternateText":
                            builder.alternateText =
                                token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                            break;
                        case "gradientRequired":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        case "backgroundImage":
                            builder.backgroundImage =
                                token == JsonToken.VALUE_NULL ? null : this.mImageParser.parse(jp);
                            break;
                        case "imageSize":
                            builder.imageSize =
                                token == JsonToken.VALUE_NULL ? null : this.mImageSizeParser.parse(jp);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =
                                token == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                            break;
                        default:
                            // skipChildren jumps past a whole nested object or array of an unknown
                            // field, so its inner field names are not read as fields of this
                            // object. For a scalar value it does nothing.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Same per-field reporting as tree mode: the failure is logged and the loop
                    // resumes with the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImageTextLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as tree mode. For example, input with link, text, type
            // and version but no image field leaves builder.image null, and that null is passed to
            // the check here.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.image, this, "image");

            return new ImageTextLink(builder);
        }
    }

    /**
     * A class used to construct an instance of the parent type.
     */
    public static class Builder extends LinkItem.Builder {
        
        /**
         * Public mutable fields that the Parser fills. text and image must be non-null before
         * construction, the other reference fields may stay null, and gradientRequired defaults to
         * false.
         */
        public String text;
        public String alternateText;
        public boolean gradientRequired;
        public Image backgroundImage;
        public ImageSize imageSize;
        public String image;
    }
}
