/*
 * Represents an image's horizontal and vertical size together with the unit they are measured in,
 * and builds it from JSON. All three values are required. Parser reads either a Jackson tree or a
 * token stream into a Builder, checks that x, y and unit are set, then calls the private
 * constructor, which enforces the same rule again with Guava preconditions. Per-field contract
 * failures are logged through ServiceTypesProxy and parsing continues, so a bad field is caught by
 * the required-field checks rather than mid-loop.
 */
package com.amazon.atv.discovery;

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
 * A type represents the height and width of an image asset.
 */
public class ImageSize {
    /**
     * Horizontal size, in the given unit.
     */
    public final Integer x;

    /**
     * Vertical size, in the given unit.
     */
    public final Integer y;

    /**
     * The image sizing unit.
     */
    public final ImageSizeUnit unit;

    /**
     * Private, so only code inside ImageSize, such as the nested Parser, can create instances. Any
     * null builder value throws a NullPointerException whose message names that field.
     */
    private ImageSize(final Builder builder) {
        this.x = (Integer) Preconditions.checkNotNull(builder.x, "Unexpected null field: x");
        this.y = (Integer) Preconditions.checkNotNull(builder.y, "Unexpected null field: y");
        this.unit = (ImageSizeUnit) Preconditions.checkNotNull(builder.unit, "Unexpected null field: unit");

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ImageSize)) {
            return false;
        }
        final ImageSize other = (ImageSize) obj;

        // Objects.equal compares the Integers by value, not by reference, so an x of 300 from two
        // separate parses counts as equal.
        return Objects.equal(this.x, other.x)
               && Objects.equal(this.y, other.y)
               && Objects.equal(this.unit, other.unit);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[]{this.x, this.y, this.unit});

    }

    /**
     * Build an immutable instance of ImageSize
     */
    public static class Builder {
        /**
         * Default constructor.
         */
        public Builder() { }

        /**
         * Horizontal size, in the given unit.
         */
        public Integer x;

        /**
         * Vertical size, in the given unit.
         */
        public Integer y;

        /**
         * The image sizing unit.
         */
        public ImageSizeUnit unit;

    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("x", this.x);
        helper.add("y", this.y);
        helper.add("unit", this.unit);
        return helper.toString();

    }

    /**
     * Parses JSON input to instances of ImageSize
     */
    public static class Parser extends JacksonJsonParserBase<ImageSize> {
        /**
         * The enum parser for the unit and the shared Integer parser are created once per Parser
         * and reused for every object.
         */
        private final EnumParser<ImageSizeUnit> mImageSizeUnitParser = new EnumParser<>(ImageSizeUnit.class);
        private final SimpleParsers.IntegerParser mNullableIntegerParser = SimpleParsers.IntegerParser.INSTANCE;

        /**
         * Creates a parser using the given mapper.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);

        }

        /**
         * Tree route. Unlike ImageLink's primitive fields, a JSON null for x, y or unit is
         * accepted in the loop and stored as null. It is rejected only by the checks after the
         * loop. Names other than x, y and unit fall through the switch untouched.
         */
        private ImageSize parseInternal(final JsonNode jsonNode) throws
                                                                                 IOException,
                                                                                 JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "ImageSize");
            final ImageSize.Builder builder = new ImageSize.Builder();
            for (final Iterator<String> it = jsonNode.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldValueNode = jsonNode.get(fieldName);
                try {
                    switch(fieldName) {
                        case "x":
                            // A non-integer value makes the Integer parser throw a contract
                            // exception, which is logged. x stays null and is then caught by the
                            // required check below.
                            builder.x = fieldValueNode.isNull() ? null : mNullableIntegerParser.parse(fieldValueNode);
                            break;
                        case "y":
                            builder.y = fieldValueNode.isNull() ? null : mNullableIntegerParser.parse(fieldValueNode);
                            break;
                        case "unit":
                            builder.unit = fieldValueNode.isNull() ? null : mImageSizeUnitParser.parse(fieldValueNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Fields that fail to parse are reported and skipped; required fields are validated later
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImageSize so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }

            }
            // Checked after the loop because field order is free. For example, {"x": 16, "y": 9,
            // "unit": null} passes the loop with unit null and is flagged here.
            JsonParsingUtils.checkNotNull(builder.x, this, "x");
            JsonParsingUtils.checkNotNull(builder.y, this, "y");
            JsonParsingUtils.checkNotNull(builder.unit, this, "unit");
            return new ImageSize(builder);

        }

        /**
         * Streaming route: expects the parser on START_OBJECT. For each FIELD_NAME it steps once
         * onto the value, then hands the parser to the sub-parser positioned on that value.
         */
        private ImageSize parseInternal(final JsonParser parser) throws
                                                                                IOException,
                                                                                JsonParseException,
                                                                                JsonContractException {
            final ImageSize.Builder builder = new ImageSize.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                parser.nextToken();
                final JsonToken fieldToken = parser.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "x":
                            // A repeated x overwrites the earlier value, so the last occurrence
                            // wins.
                            builder.x = fieldToken == JsonToken.VALUE_NULL ? null : mNullableIntegerParser.parse(parser);
                            break;
                        case "y":
                            builder.y = fieldToken == JsonToken.VALUE_NULL ? null : mNullableIntegerParser.parse(parser);
                            break;
                        case "unit":
                            builder.unit = fieldToken == JsonToken.VALUE_NULL ? null : mImageSizeUnitParser.parse(parser);
                            break;
                        default:
                            // Unknown fields are skipped. skipChildren jumps over a nested object
                            // or array value and leaves scalar values alone, so the loop resumes
                            // at the next field name.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    // Fields that fail to parse are reported and skipped; required fields are validated later
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ImageSize so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }

            }
            // Same three required checks as the tree route.
            JsonParsingUtils.checkNotNull(builder.x, this, "x");
            JsonParsingUtils.checkNotNull(builder.y, this, "y");
            JsonParsingUtils.checkNotNull(builder.unit, this, "unit");
            return new ImageSize(builder);

        }

        /**
         * Traced as ImageSize:Parse. endTrace runs in finally, so the trace closes on success and
         * on any thrown exception.
         */
        @Override
        public ImageSize parse(final JsonParser rootNode) throws IOException, JsonParseException, JsonContractException {
            Object _transaction = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ImageSize:Parse");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_transaction);
            }

        }

        /**
         * Tree counterpart, traced as ImageSize:ParseTree with the same finally-based closing.
         */
        @Override
        public ImageSize parse(final JsonNode rootNode) throws IOException, JsonContractException {
            Object _transaction = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("ImageSize:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_transaction);
            }

        }

    }

}
