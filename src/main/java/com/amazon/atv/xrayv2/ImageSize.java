/*
 * Holds an immutable pair of integers with a unit, and builds it from JSON in two ways: a
 * streaming path that walks Jackson tokens and a tree path that walks an already-read JsonNode.
 * Both parsers fill a mutable Builder field by field. A field that fails is reported through
 * ServiceTypesProxy and parsing carries on. Required-field checks then run, and the Builder goes
 * to the constructor, which rejects any null still left. Each public parse wraps its work in a
 * begin/end trace pair that is closed even when parsing throws.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Struct that gives information about the dimension of an image.
 * It also has information about the unit of the two numbers.
 */
public class ImageSize {

    /**
     * Never null once built, since the constructor rejects a null unit; x and y below are likewise
     * boxed Integers but never null after construction.
     */
    public final ImageSizeUnit unit;

    public final Integer x;

    public final Integer y;

    /**
     * Reads the Builder's three fields without keeping the Builder, so later changes to it don't
     * affect this object. Guava's checkNotNull throws NullPointerException for the first null it
     * meets, checked in the order unit, x, y.
     */
    public ImageSize(final ImageSize.Builder builder) {
        this.unit = Preconditions.checkNotNull(builder.unit, "Unexpected null field: unit");
        this.x = Preconditions.checkNotNull(builder.x, "Unexpected null field: x");
        this.y = Preconditions.checkNotNull(builder.y, "Unexpected null field: y");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ImageSize)) {
            return false;
        }

        final ImageSize other = (ImageSize)o;
        // Compares with null-tolerant Objects.equal over the same three fields that hashCode uses.
        return Objects.equal(this.unit, other.unit)
               && Objects.equal(this.x, other.x)
               && Objects.equal(this.y, other.y);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal sizes give equal hash codes.
        return Arrays.hashCode(new Object[] { unit,
                                              x,
                                              y });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("unit", unit);
        helper.add("x", x);
        helper.add("y", y);
        return helper.toString();
    }

    /**
     * Mutable holder that the parsers fill one field at a time; every field starts null and
     * nothing is checked until the ImageSize constructor runs.
     */
    public static class Builder {

        public ImageSizeUnit unit;

        public Integer x;

        public Integer y;
    }

    public static class Parser extends JacksonJsonParserBase<ImageSize> {

        private final EnumParser<ImageSizeUnit> mImageSizeUnitParser = new EnumParser<>(ImageSizeUnit.class);
        private final SimpleParsers.IntegerParser mNullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Expects the stream positioned on this object's START_OBJECT; the trace begun here is
         * ended in finally whether parseInternal returns or throws.
         */
        @Override
        public ImageSize parse(final JsonParser inputStream)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
	        final Object _trace = serviceTypes.beginTrace("ImageSize:Parse");

            try {
                return parseInternal(inputStream);
            } finally {
                serviceTypes.endTrace(_trace);
            }
        }

        private ImageSize parseInternal(final JsonParser inputStream)
            throws IOException, JsonParseException, JsonContractException {

            final ImageSize.Builder builder = new ImageSize.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, inputStream.getCurrentToken(), inputStream);

            // Each pass advances one token, and only FIELD_NAME tokens start a field.
            while (JsonValidator.isInsideObject(inputStream.nextToken())) {
                if (inputStream.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = inputStream.getCurrentName();
                // Steps onto the value, so fieldToken and the sub-parsers see the value's first
                // token rather than the name.
                inputStream.nextToken();
                final JsonToken fieldToken = inputStream.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "unit": {
                            // An explicit null clears the field instead of being ignored, and a
                            // repeated key keeps its last value: {"x":5,"x":null} leaves x null,
                            // which the required check after the loop then reports.
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.unit = null;
                            } else {
                                builder.unit = mImageSizeUnitParser.parse(inputStream);
                            }
                            break;
                        }
                        case "x": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.x = null;
                            } else {
                                builder.x = mNullableIntegerParser.parse(inputStream);
                            }
                            break;
                        }
                        case "y": {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                builder.y = null;
                            } else {
                                builder.y = mNullableIntegerParser.parse(inputStream);
                            }
                            break;
                        }
                        default: {
                            // Skips an unknown field's object or array value in full, so the next
                            // pass lands on the following name. For a scalar, Jackson's
                            // skipChildren does nothing, which is enough since the value is one
                            // token. With {"extra":{"a":[1]},"x":5} the extra object is skipped
                            // and x is then read.
                            inputStream.skipChildren();
                        }
                    }
                } catch (final JsonContractException ex) {
                    // A contract failure in one field is reported with the field name and
                    // swallowed so the rest still parse; that field keeps its earlier value,
                    // normally null, for the checks below. IOException and JsonParseException are
                    // not caught and end the parse.
                    final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
	                serviceTypes.exception(ex, fieldName + " failed to parse when parsing ImageSize so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required checks run only after the loop because fields may arrive in any order.
            JsonParsingUtils.checkNotNull(builder.unit, this, "unit");
            JsonParsingUtils.checkNotNull(builder.x, this, "x");
            JsonParsingUtils.checkNotNull(builder.y, this, "y");

            return new ImageSize(builder);

        }

        @Override
        public ImageSize parse(final JsonNode inputStream)
            throws IOException, JsonContractException {
	        final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
	        final Object _trace = serviceTypes.beginTrace("ImageSize:ParseTree");

            try {
                return parseInternal(inputStream);
            } finally {
                serviceTypes.endTrace(_trace);
            }
        }

        private ImageSize parseInternal(final JsonNode inputStream)
            throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(inputStream, "ImageSize");

            final ImageSize.Builder builder = new ImageSize.Builder();

            // Fetches each value by name and parses it as its own node, so no token position is
            // tracked and unknown fields need no skipping.
            Iterator<String> fieldsIter = inputStream.fieldNames();
            while (fieldsIter.hasNext()) {
                final String fieldName = fieldsIter.next();
                final JsonNode node = inputStream.get(fieldName);

                try {
                    switch (fieldName) {
                        case "unit": {
                            if (node.isNull()) {
                                builder.unit = null;
                            } else {
                                builder.unit = mImageSizeUnitParser.parse(node);
                            }
                            break;
                        }
                        case "x": {
                            if (node.isNull()) {
                                builder.x = null;
                            } else {
                                builder.x = mNullableIntegerParser.parse(node);
                            }
                            break;
                        }
                        case "y": {
                            if (node.isNull()) {
                                builder.y = null;
                            } else {
                                builder.y = mNullableIntegerParser.parse(node);
                            }
                            break;
                        }
                        default: {
                            // Skip fields we don't care about
                        }
                    }
                } catch (final JsonContractException ex) {
                    final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
	                serviceTypes.exception(ex, fieldName + " failed to parse when parsing ImageSize so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.unit, this, "unit");
            JsonParsingUtils.checkNotNull(builder.x, this, "x");
            JsonParsingUtils.checkNotNull(builder.y, this, "y");

            return new ImageSize(builder);

        }
    }
}
