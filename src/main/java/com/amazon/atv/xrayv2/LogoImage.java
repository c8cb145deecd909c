/*
 * Reads a logo image from JSON, either by streaming tokens or from a parsed tree, into an
 * immutable value made of an image string, a version string and an ImageSize. Both paths fill a
 * mutable Builder and pass the size object to ImageSize.Parser. They log and skip any field whose
 * parse throws a contract exception, then check that all three fields are set before constructing.
 * The constructor rejects any null field with a NullPointerException, so every LogoImage holds
 * three non-null values, and equals and hashCode compare all of them.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This class contains information for an image
 */
public class LogoImage
{
    /**
     * Keeps one string parser and one ImageSize parser per instance; each parse call uses its own
     * Builder, so the instance carries no state between calls.
     */
    public static class Parser extends JacksonJsonParserBase<LogoImage> {
        private final SimpleParsers.StringParser mStringParser;
        private final ImageSize.Parser mImageSizeParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mImageSizeParser = new ImageSize.Parser(objectMapper);
        }

        @Override
        public LogoImage parse( JsonParser parser )
                throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in the finally block, so it closes even when parsing throws.
            Object __id = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "LogoImage:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__id);
            }
        }

        @Override
        public LogoImage parse( JsonNode jsonNode )
                throws IOException, JsonContractException {
            Object __id = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "LogoImage:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__id);
            }
        }

        /**
         * Here version is a string, so a JSON null stores null instead of raising a contract
         * exception, and only the required-field check below catches it.
         */
        private LogoImage parseInternal( JsonParser parser )
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // Requires the parser to sit on the object's START_OBJECT token on entry.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken fieldKeyToken;
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldKey = parser.getCurrentName();
                    // Moves to the value token so the null test and the sub-parsers see the value,
                    // not the key.
                    parser.nextToken();
                    fieldKeyToken = parser.getCurrentToken();
                    try {
                        switch(fieldKey)
                        {
                            case "image":
                                // A null value sets the field to null; if a key repeats, the last
                                // occurrence wins.
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.image = mStringParser.parse(parser);
                                } else {
                                    builder.image = null;
                                }
                                break;
                            case "version":
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    builder.version = mStringParser.parse(parser);
                                } else {
                                    builder.version = null;
                                }
                                break;
                            case "imageSize":
                                if (fieldKeyToken != JsonToken.VALUE_NULL) {
                                    // The nested size object is parsed by ImageSize.Parser,
                                    // starting from the value token reached above.
                                    builder.imageSize = mImageSizeParser.parse(parser);
                                } else {
                                    builder.imageSize = null;
                                }
                                break;
                            default:
                                // Unknown keys are skipped whole, including any nested object or
                                // array, so the loop resumes at this object's next key.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException exception) {
                        // Logged per field, e.g. an imageSize that fails its own contract is
                        // reported as "imageSize failed to parse ..." and parsing carries on; the
                        // field keeps its previous value, null unless an earlier duplicate key set
                        // it.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldKey
                                + " failed to parse when parsing LogoImage so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // All three fields are checked, so for {"image":"a","version":"1"} with no imageSize,
            // the field reaches this check as null and the constructor's Preconditions check
            // rejects it in any case.
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.imageSize, this, "imageSize");
            return new LogoImage(builder);
        }

        /**
         * Tree form: visits each key of the object node and applies the same null and
         * required-field rules; unknown keys match no case and are ignored.
         */
        private LogoImage parseInternal( JsonNode tree )
                throws IOException, JsonContractException {
            // Rejects a tree that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "LogoImage");
            LogoImage.Builder builder = new LogoImage.Builder();

            Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldKey = fieldNames.next();
                JsonNode fieldTree = tree.get(fieldKey);
                try {
                    switch(fieldKey)
                    {
                        case "image":
                            if (!fieldTree.isNull()) {
                                builder.image = mStringParser.parse(fieldTree);
                            } else {
                                builder.image = null;
                            }
                            break;
                        case "version":
                            if (!fieldTree.isNull()) {
                                builder.version = mStringParser.parse(fieldTree);
                            } else {
                                builder.version = null;
                            }
                            break;
                        case "imageSize":
                            if (!fieldTree.isNull()) {
                                builder.imageSize = mImageSizeParser.parse(fieldTree);
                            } else {
                                builder.imageSize = null;
                            }
                            break;
                    }
                } catch (JsonContractException exception) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, fieldKey
                            + " failed to parse when parsing LogoImage so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the streaming path, in the same order.
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.imageSize, this, "imageSize");
            return new LogoImage(builder);
        }

    }

    public final String image;
    public final String version;
    /**
     * The image size
     */
    public final ImageSize imageSize;

    /**
     * Checks the fields in the order image, version, imageSize; the first null throws a
     * NullPointerException whose message names that field.
     */
    public LogoImage(Builder builder) {
        this.image = builder.image;
        Preconditions.checkNotNull(this.image, "Unexpected null field: image");
        this.version = builder.version;
        Preconditions.checkNotNull(this.version, "Unexpected null field: version");
        this.imageSize = builder.imageSize;
        Preconditions.checkNotNull(this.imageSize, "Unexpected null field: imageSize");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LogoImage)) {
            return false;
        } else {
            LogoImage that = (LogoImage)o;
            // Equal only when image, version and imageSize all match.
            return Objects.equal(this.image, that.image) && Objects.equal(this.version, that.version) && Objects.equal(this.imageSize, that.imageSize);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        Object[] __fieldsToHash = {this.image, this.version, this.imageSize};
        return Arrays.hashCode(__fieldsToHash);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("image", this.image).add("version", this.version).add("imageSize", this.imageSize).toString();
    }

    /**
     * Mutable, unchecked holder; its fields may be null until it is passed to the LogoImage
     * constructor.
     */
    public static class Builder {
        public String image;
        public String version;
        public ImageSize imageSize;

        public Builder() {
        }
    }
}
