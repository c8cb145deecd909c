/*
 * Holds a LinkItem that adds an image string, a text string, a flag and three optional parts (an
 * ImageSize, alternate text and a background Image), and builds it from JSON. Because it extends
 * LinkItem, its Builder also carries the inherited link, type, version, analytics, selected,
 * debugAttributes and metadata fields, and both parsers fill those too. The streaming and tree
 * parsers follow one pattern. Each field is dispatched into the Builder, and nested parsers handle
 * ImageSize, Image, NavigationalAction and Analytics. Per-field contract failures are logged and
 * skipped. Required-field checks run before construction. The constructor turns nullable fields
 * into Guava Optionals and insists on image and text.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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

public class ImageTextLink extends LinkItem {

    /**
     * Required: the constructor throws if it is null, and both parsers check it as well.
     */
    public final String image;

    /**
     * Absent when the JSON omitted imageSize, gave null for it, or its nested parse failed with a
     * contract error.
     */
    public final Optional<ImageSize> imageSize;

    public final Optional<String> alternateText;

    public final Optional<Image> backgroundImage;

    public final String text;

    /**
     * Primitive, so a missing or rejected value leaves the Builder default of false.
     */
    public final boolean gradientRequired;

    /**
     * Lets LinkItem take its fields from the same Builder first, then copies this class's fields.
     * Image and text must be non-null or Guava throws NullPointerException. The three optional
     * fields are wrapped with Optional.fromNullable so null becomes absent, and gradientRequired
     * is copied as is.
     */
    public ImageTextLink(final ImageTextLink.Builder builder) {
        super(builder);
        this.image = Preconditions.checkNotNull(builder.image, "Unexpected null field: image");
        this.imageSize = Optional.fromNullable(builder.imageSize);
        this.alternateText = Optional.fromNullable(builder.alternateText);
        this.backgroundImage = Optional.fromNullable(builder.backgroundImage);
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        this.gradientRequired = builder.gradientRequired;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ImageTextLink)) {
            return false;
        }

        final ImageTextLink other = (ImageTextLink)o;
        // Starts with LinkItem's equality so inherited fields count too, then compares this
        // class's fields; two Optionals are equal when both are absent or both hold equal values.
        return super.equals(o)
               && Objects.equal(this.image, other.image)
               && Objects.equal(this.imageSize, other.imageSize)
               && Objects.equal(this.alternateText, other.alternateText)
               && Objects.equal(this.backgroundImage, other.backgroundImage)
               && Objects.equal(this.text, other.text)
               && Objects.equal(this.gradientRequired, other.gradientRequired);
    }

    @Override
    public int hashCode() {
        // Folds in super.hashCode() first so the hash covers the inherited state that equals also
        // checks.
        return Arrays.hashCode(new Object[] { super.hashCode(),
                                              image,
                                              imageSize,
                                              alternateText,
                                              backgroundImage,
                                              text,
                                              gradientRequired });
    }

    @Override
    public String toString() {
        // Lists only the fields declared here; inherited fields such as link and type do not
        // appear in the string.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("image", image);
        helper.add("imageSize", imageSize);
        helper.add("alternateText", alternateText);
        helper.add("backgroundImage", backgroundImage);
        helper.add("text", text);
        helper.add("gradientRequired", gradientRequired);
        return helper.toString();
    }

    /**
     * Extends LinkItem.Builder so one object carries both inherited and own fields into the
     * constructor; gradientRequired starts false and the reference fields start null.
     */
    public static class Builder extends LinkItem.Builder {

        public String image;

        public ImageSize imageSize;

        public String alternateText;

        public Image backgroundImage;

        public String text;

        public boolean gradientRequired;
    }

    public static class Parser extends JacksonJsonParserBase<ImageTextLink> {

        private final ImageSize.Parser mImageSizeParser;
        private final Image.Parser mImageParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<>(ItemType.class);
        private final Analytics.Parser mAnalyticsParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final MapParser<String, String> mStringMapParser;

        /**
         * Builds the object-valued nested parsers from the same ObjectMapper. The string parser
         * and the string map parser use the shared StringParser instance, the map parser using it
         * for both keys and values.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mImageParser = new Image.Parser(mapper);
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mImageSizeParser = new ImageSize.Parser(mapper);
            this.mNavigationalActionParser = new NavigationalAction.Parser(mapper);
        }

        /**
         * Entry point for token streams; the caller must leave the parser on this object's
         * START_OBJECT. The trace is ended in finally, so it closes on both normal return and a
         * thrown exception.
         */
        @Override
        public ImageTextLink parse(final JsonParser inputStream)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
	        final Object _trace = serviceTypes.beginTrace("ImageTextLink:Parse");

            try {
                return parseInternal(inputStream);
            } finally {
                serviceTypes.endTrace(_trace);
            }
        }

        private ImageTextLink parseInternal(final JsonParser inputStream)
            throws IOException, JsonParseException, JsonContractException {

            final ImageTextLink.Builder builder = new ImageTextLink.Builder();

            // Nested parsers such as ImageSize.Parser make this same check on their own object,
            // which is why the loop advances onto a field's value before delegating.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, inputStream.getCurrentToken(), inputStream);

            while (JsonValidator.isInsideObject(inputStream.nextToken())) {
                if (inputStream.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = inputStream.getCurrentName();
                // Positions the stream on the value, so for an object-valued field the nested
                // parser starts on START_OBJECT as it requires, and for a scalar the simple
                // parsers read the current token.
                inputStream.nextToken();
                final JsonToken fieldToken = inputStream.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "image": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.image = null;
                            } else {
                                builder.image = mStringParser.parse(inputStream);
                            }
                            break;
                        }
                        case "imageSize": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.imageSize = null;
                            } else {
                                // Delegates the nested object to ImageSize.Parser, which opens its
                                // own trace. If it throws JsonContractException, the catch below
                                // logs it and imageSize keeps its earlier value, normally null, so
                                // the link is still built with the size absent.
                                builder.imageSize = mImageSizeParser.parse(inputStream);
                            }
                            break;
                        }
                        case "alternateText": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.alternateText = null;
                            } else {
                                builder.alternateText = mStringParser.parse(inputStream);
                            }
                            break;
                        }
                        case "backgroundImage": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.backgroundImage = null;
                            } else {
                                builder.backgroundImage = mImageParser.parse(inputStream);
                            }
                            break;
                        }
                        case "text": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.text = null;
                            } else {
                                builder.text = mStringParser.parse(inputStream);
                            }
                            break;
                        }
                        case "gradientRequired": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                // A null cannot be stored in the primitive, so it is turned into a
                                // contract failure; the catch below logs it and gradientRequired
                                // keeps its default of false, so {"gradientRequired":null} ends up
                                // like an omitted field.
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            } else {
                                builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(inputStream);
                            }
                            break;
                        }
                        // From here on the cases fill fields inherited from LinkItem.Builder;
                        // link, type and version are among those checked after the loop.
                        case "link": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.link = null;
                            } else {
                                builder.link = mNavigationalActionParser.parse(inputStream);
                            }
                            break;
                        }
                        case "debugAttributes": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.debugAttributes = null;
                            } else {
                                builder.debugAttributes = mStringParser.parse(inputStream);
                            }
                            break;
                        }
                        case "type": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.type = null;
                            } else {
                                builder.type = mItemTypeParser.parse(inputStream);
                            }
                            break;
                        }
                        case "version": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                // Version is primitive too, so null becomes a logged contract
                                // failure and the field keeps its Builder default.
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(inputStream);
                            }
                            break;
                        }
                        case "analytics": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.analytics = null;
                            } else {
                                builder.analytics = mAnalyticsParser.parse(inputStream);
                            }
                            break;
                        }
                        case "selected": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field selected can't be null");
                            } else {
                                builder.selected = SimpleParsers.parsePrimitiveBoolean(inputStream);
                            }
                            break;
                        }
                        case "metadata": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.metadata = null;
                            } else {
                                // Reads the value as a map with string keys and string values.
                                builder.metadata = mStringMapParser.parse(inputStream);
                            }
                            break;
                        }
                        default: {
                            // Skips the whole subtree of an unknown field's object or array value
                            // so the next pass starts on the following name; for a scalar it does
                            // nothing, since the value is one token.
                            inputStream.skipChildren();
                        }
                    }
                } catch (final JsonContractException ex) {
                    // Any JsonContractException from one field is logged with the field name and
                    // swallowed so later fields still parse. This includes the primitive-null ones
                    // thrown above and those from nested parsers. IOException and
                    // JsonParseException pass through and end the parse.
                    final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
	                serviceTypes.exception(ex, fieldName + " failed to parse when parsing ImageTextLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs after every field is read because JSON fields come in any order; image and text
            // are checked here and again in the constructor. gradientRequired, selected,
            // debugAttributes, analytics, metadata and the three optional fields are not checked.
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            return new ImageTextLink(builder);

        }

        /**
         * Entry point for an already-read JsonNode; the trace is closed in finally as in the
         * streaming path.
         */
        @Override
        public ImageTextLink parse(final JsonNode inputStream)
            throws IOException, JsonContractException {
	        final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
	        final Object _trace = serviceTypes.beginTrace("ImageTextLink:ParseTree");

            try {
                return parseInternal(inputStream);
            } finally {
                serviceTypes.endTrace(_trace);
            }
        }

        private ImageTextLink parseInternal(final JsonNode inputStream)
            throws IOException, JsonContractException {
            // Rejects a node that is not an object before fieldNames and get are used on it.
            JsonParsingUtils.throwIfNotObject(inputStream, "ImageTextLink");

            final ImageTextLink.Builder builder = new ImageTextLink.Builder();

            // Each value is looked up by name and handed whole to the matching parser, so nothing
            // needs skipping and field order doesn't matter.
            Iterator<String> fieldsIter = inputStream.fieldNames();
            while (fieldsIter.hasNext()) {
                final String fieldName = fieldsIter.next();
                final JsonNode node = inputStream.get(fieldName);

                try {
                    switch (fieldName) {
                        case "image": {
                            if (node.isNull()) {
                                builder.image = null;
                            } else {
                                builder.image = mStringParser.parse(node);
                            }
                            break;
                        }
                        case "imageSize": {
                            if (node.isNull()) {
                                builder.imageSize = null;
                            } else {
                                // The nested ImageSize parser receives the subtree node directly
                                // and applies its own object and required-field checks.
                                builder.imageSize = mImageSizeParser.parse(node);
                            }
                            break;
                        }
                        case "alternateText": {
                            if (node.isNull()) {
                                builder.alternateText = null;
                            } else {
                                builder.alternateText = mStringParser.parse(node);
                            }
                            break;
                        }
                        case "backgroundImage": {
                            if (node.isNull()) {
                                builder.backgroundImage = null;
                            } else {
                                builder.backgroundImage = mImageParser.parse(node);
                            }
                            break;
                        }
                        case "text": {
                            if (node.isNull()) {
                                builder.text = null;
                            } else {
                                builder.text = mStringParser.parse(node);
                            }
                            break;
                        }
                        case "gradientRequired": {
                            if (node.isNull()) {
                                // As in the streaming path, null in a primitive field becomes a
                                // logged contract failure and the field keeps its default.
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            } else {
                                builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(node);
                            }
                            break;
                        }
                        case "link": {
                            if (node.isNull()) {
                                builder.link = null;
                            } else {
                                builder.link = mNavigationalActionParser.parse(node);
                            }
                            break;
                        }
                        case "debugAttributes": {
                            if (node.isNull()) {
                                builder.debugAttributes = null;
                            } else {
                                builder.debugAttributes = mStringParser.parse(node);
                            }
                            break;
                        }
                        case "type": {
                            if (node.isNull()) {
                                builder.type = null;
                            } else {
                                builder.type = mItemTypeParser.parse(node);
                            }
                            break;
                        }
                        case "version": {
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(node);
                            }
                            break;
                        }
                        case "analytics": {
                            if (node.isNull()) {
                                builder.analytics = null;
                            } else {
                                builder.analytics = mAnalyticsParser.parse(node);
                            }
                            break;
                        }
                        case "selected": {
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field selected can't be null");
                            } else {
                                builder.selected = SimpleParsers.parsePrimitiveBoolean(node);
                            }
                            break;
                        }
                        case "metadata": {
                            if (node.isNull()) {
                                builder.metadata = null;
                            } else {
                                builder.metadata = mStringMapParser.parse(node);
                            }
                            break;
                        }
                        // Nothing needs consuming here, since reading the tree by name leaves no
                        // stream position to move past.
                        default: {
                            // Skip fields we don't care about
                        }
                    }
                } catch (final JsonContractException ex) {
                    // Same reporting as the streaming path: the field name goes into the message
                    // and the loop resumes with the next name.
                    final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
	                serviceTypes.exception(ex, fieldName + " failed to parse when parsing ImageTextLink so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks, in the same order, as the streaming path.
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            // Builds through the constructor, which repeats the non-null checks for image and text
            // and wraps the optional fields.
            return new ImageTextLink(builder);

        }
    }
}
