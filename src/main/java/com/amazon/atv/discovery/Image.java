/*
 * Holds one image reference and reads it from JSON: a URL with optional alternate text and size,
 * plus a version and a gradient flag. The immutable Image is built from a mutable Builder, which
 * its Parser fills field by field from either a streaming JsonParser or a JsonNode tree. Both
 * parse paths are traced, report and skip fields that break the contract, and check version and
 * url before constructing. The constructor then turns missing optional values into
 * Optional.absent() and refuses a null url.
 */
package com.amazon.atv.discovery;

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

import javax.annotation.Nonnull;

public class Image {
    public final int version;
    @Nonnull
    public final Optional<String> alternateText;
    @Nonnull
    public final String url;

    @Nonnull
    public final Optional<ImageSize> size;

    /**
     * Not wrapped in Optional: when the JSON gives no usable value, it holds the builder's default
     * of false.
     */
    public final boolean gradientRequired;

    Image(@Nonnull Builder builder) {
        this.version = builder.version;
        // fromNullable maps a null builder value to Optional.absent(), so alternateText and size
        // are never null on a built Image.
        this.alternateText = Optional.fromNullable(builder.alternateText);
        // A null url throws NullPointerException with this message, so every constructed Image has
        // a URL.
        this.url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
        this.size = Optional.fromNullable(builder.size);
        this.gradientRequired = builder.gradientRequired;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Image)) {
            return false;
        }

        Image other = (Image) obj;

        // All five fields take part. Objects.equal boxes the primitives and compares the Optionals
        // by content, so two images that both lack a size still match.
        if (!Objects.equal(this.version, other.version) ||
                !Objects.equal(this.alternateText, other.alternateText) ||
                !Objects.equal(this.url, other.url) ||
                !Objects.equal(this.size, other.size) ||
                !Objects.equal(this.gradientRequired, other.gradientRequired)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping equal images at equal hashes.
        return Arrays.hashCode(new Object[] {
                this.version, this.alternateText, this.url, this.size, this.gradientRequired
        });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Optional fields print in their Optional form, so a missing size shows as
        // Optional.absent().
        helper.add("version", this.version);
        helper.add("alternateText", this.alternateText);
        helper.add("url", this.url);
        helper.add("size", this.size);
        helper.add("gradientRequired", this.gradientRequired);
        return helper.toString();
    }

    public static class Builder {
        /**
         * The primitive fields start at 0 and false; a missing or rejected version or
         * gradientRequired leaves these defaults in place.
         */
        public int version;
        public String alternateText;
        public String url;
        public ImageSize size;
        public boolean gradientRequired;

    }

    public static class Parser extends JacksonJsonParserBase<Image> {
        /**
         * Created once per Parser and reused for every size value; the shared string parser serves
         * both alternateText and url.
         */
        private final ImageSize.Parser mImageSizeParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mImageSizeParser = new ImageSize.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Image parse(@Nonnull final JsonParser p) throws IOException, JsonParseException,
                JsonContractException {
            // The trace is closed in finally, so it ends whether parsing returns or throws.
            Object _traceContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Image:Parse");
            try {
                return parseInternal(p);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_traceContext);
            }
        }

        @Override
        @Nonnull
        public Image parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Same tracing for the tree path, under its own label.
            Object _traceContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Image:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_traceContext);
            }
        }

        @Nonnull
        private Image parseInternal(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: p must already sit on the object's opening token, or the validator
            // rejects it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            while (true) {
                final JsonToken _token = p.nextToken();
                // Stops once the validator reports that the token has left this object; non-name
                // tokens inside it are skipped just below.
                if (!JsonValidator.isInsideObject(_token)) {
                    break;
                }
                if (_token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String field = p.getCurrentName();
                // Advances to the field's value, where the sub-parsers expect to begin.
                p.nextToken();
                final JsonToken fieldToken = p.getCurrentToken();
                try {
                    switch (field) {
                        case "version":
                                // An explicit null for version is rejected, and the catch reports
                                // it; a repeated version key overwrites the earlier value instead.
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(p);
                            break;
                        case "alternateText":
                                // An explicit null is accepted here and later becomes
                                // Optional.absent().
                                builder.alternateText = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(p) : null;
                            break;
                        case "url":
                                // A null url is stored without complaint at this point; it is
                                // caught by the checks after the loop and by the constructor.
                                builder.url = fieldToken != JsonToken.VALUE_NULL ? mStringParser.parse(p) : null;
                            break;
                        case "size":
                                builder.size = fieldToken != JsonToken.VALUE_NULL ? mImageSizeParser.parse(p) : null;
                            break;
                        case "gradientRequired":
                                // Null is rejected for the primitive flag; after the error is
                                // reported, gradientRequired stays at its earlier value, false by
                                // default.
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field gradientRequired can't be null");
                                }
                                builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(p);
                            break;
                        default:
                            // Skips the whole value of an unknown key, including any nested object
                            // or array, so its contents are not read as Image fields.
                            p.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            field +
                            " failed to parse when parsing Image so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // version and url are the required fields; they are checked once the object has been
            // fully read.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            return new Image(builder);
        }

        @Nonnull
        private Image parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before reading any field.
            JsonParsingUtils.throwIfNotObject(node, "Image");
            final Builder builder = new Builder();
            // Walks the tree's field names; keys not matched by the switch are ignored, since no
            // default branch exists and nothing needs skipping.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String field = it.next();
                final JsonNode fieldNode = node.get(field);
                try {
                    switch (field) {
                        case "version":
                                // Same null rule as the streaming path, tested with isNull on the
                                // node.
                                if (fieldNode.isNull()) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "alternateText":
                                builder.alternateText = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "url":
                                builder.url = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "size":
                                builder.size = !fieldNode.isNull() ? mImageSizeParser.parse(fieldNode) : null;
                            break;
                        case "gradientRequired":
                                // Null is rejected for gradientRequired on this path too, leaving
                                // the default false.
                                if (fieldNode.isNull()) {
                                    throw new JsonContractException("primitive field gradientRequired can't be null");
                                }
                                builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reported and skipped exactly as in the streaming path.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            field +
                            " failed to parse when parsing Image so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the streaming path, so both inputs produce matching
            // results.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            return new Image(builder);
        }
    }
}
