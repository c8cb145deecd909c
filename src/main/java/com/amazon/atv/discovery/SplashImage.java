/*
 * Holds one splash screen image: an optional description, a required identifier and a required map
 * of image entries, on top of the fields it inherits from Item. Both parse methods fill a Builder
 * from JSON, either token by token from a streaming JsonParser or from a JsonNode tree. They then
 * pass it to the private constructor, which wraps the description in an Optional and rejects a
 * null identifier or image map. Fields that break the JSON contract are reported through the
 * shared ServiceTypesProxy instance, and parsing continues. Type, version, identifier and images
 * are then checked before the object is built. Each parse runs inside a trace that is closed in a
 * finally block.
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Representation of an image to show on the splash screen
 */
public class SplashImage extends Item
{
    /**
     * Absent when the JSON had no imageDescription or had it as null; the Optional itself is never
     * null.
     */
    public final Optional<String> imageDescription;
    /**
     * Required; the constructor throws NullPointerException when the Builder's identifier is null.
     */
    public final String identifier;
    /**
     * Required string-to-string map, read by the same map parser as the inherited metadata field.
     */
    public final ImmutableMap<String, String> images;

    /**
     * super(builder) builds the inherited part first. Example: a Builder with imageDescription
     * null, identifier "a" and an empty images map yields an absent description. The empty map
     * passes, because only null is rejected.
     */
    private SplashImage(Builder builder)
    {
        super(builder);
        this.imageDescription = Optional.fromNullable(builder.imageDescription);
        this.identifier = Preconditions.checkNotNull(builder.identifier, "Unexpected null field: identifier");;
        this.images = Preconditions.checkNotNull(builder.images, "Unexpected null field: images");;
    }

    /**
     * Compares the inherited part, then each of the three fields with Guava's null-safe
     * Objects.equal. Two Optional values are equal when both are absent or both hold equal
     * strings.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if ( obj == this )
        {
            return true;
        }

        if ( !( obj instanceof SplashImage ) )
        {
            return false;
        }

        final SplashImage other = (SplashImage) obj;
        return super.equals(other)
            && Objects.equal(imageDescription, other.imageDescription)
            && Objects.equal(identifier, other.identifier)
            && Objects.equal(images, other.images);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same values that equals compares, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{super.hashCode(), imageDescription, identifier, images});
    }

    /**
     * Only the three fields of this class appear; inherited fields are left out.
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("imageDescription", imageDescription);
        helper.add("identifier", identifier);
        helper.add("images", images);
        return helper.toString();
    }

    /**
     * Mutable and unchecked. type, version, metadata, analytics and debugAttributes come from
     * Item.Builder and are also set by the Parser.
     */
    public static class Builder extends Item.Builder
    {
        public String imageDescription;
        public String identifier;
        public ImmutableMap<String, String> images;
    }

    public static class Parser extends JacksonJsonParserBase<SplashImage>
    {
        private final Analytics.Parser mAnalyticsParser;
        /**
         * Parses a JSON object of string values into a map. It serves both metadata and images,
         * since both have that shape.
         */
        private final MapParser<String, String> mStringMapParser;
        /**
         * Turns the type value into an ItemType constant.
         */
        private final EnumParser<ItemType> mItemTypeParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // The shared StringParser instance reads both the keys and the values of the map.
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mItemTypeParser = new EnumParser<>(ItemType.class);
            mAnalyticsParser = new Analytics.Parser(mapper);
        }

        @Override
        public SplashImage parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = instance.beginTrace("SplashImage:Parse");
            try
            {
                final Builder builder = new Builder();
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                String _currentFieldName = null;
                while (JsonValidator.isInsideObject(parser.nextToken()))
                {
                    if (parser.getCurrentToken() == JsonToken.FIELD_NAME)
                    {
                        final String currentFieldName = parser.getCurrentName();
                        _currentFieldName = currentFieldName;
                        parser.nextToken();
                        final JsonToken currentToken = parser.getCurrentToken();

                        try
                        {
                            final char fieldIndex;
                            // Maps the name to an index from 0 to 8; any name not listed gets 8
                            // and is skipped.
                            switch ( currentFieldName )
                            {
                                case "type": fieldIndex = 0; break;
                                case "version": fieldIndex = 1; break;
                                case "imageDescription": fieldIndex = 2; break;
                                case "identifier": fieldIndex = 3; break;
                                case "metadata": fieldIndex = 4; break;
                                case "analytics": fieldIndex = 5; break;
                                case "images": fieldIndex = 6; break;
                                case "debugAttributes": fieldIndex = 7; break;
                                default: fieldIndex = 8;
                            }
                            switch ( fieldIndex )
                            {
                                case 0:
                                    // A null type is stored as null and then caught by the
                                    // required-field check after the loop.
                                    builder.type = currentToken == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(parser);
                                    break;

                                case 1:
                                    // version is read as a primitive, so a null is raised as a
                                    // contract error instead of being stored. The catch reports it
                                    // and moves on.
                                    if (currentToken == JsonToken.VALUE_NULL) { throw new JsonContractException("primitive field version can't be null"); }
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                    break;

                                case 2:
                                    // Optional field: null or absence leaves it null, which the
                                    // constructor turns into an absent Optional.
                                    builder.imageDescription = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                    break;

                                case 3:
                                    builder.identifier = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                    break;

                                case 4:
                                    // metadata is not among the checks after the loop, so a null
                                    // here passes this parser.
                                    builder.metadata = currentToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(parser);
                                    break;

                                case 5:
                                    builder.analytics = currentToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                                    break;

                                case 6:
                                    builder.images = currentToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(parser);
                                    break;

                                case 7:
                                    builder.debugAttributes = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                    break;

                                default:
                                    // Consumes a nested object or array in full, so the loop
                                    // resumes at the next field. A scalar value needs no skipping.
                                    parser.skipChildren();
                                    break;
                            }
                        }
                        catch (JsonContractException jpe)
                        {
                            // Logs the failure with the field name and continues. A required field
                            // lost this way is caught by the checks after the loop.
                            instance.exception(jpe, _currentFieldName + " failed to parse when parsing SplashImage so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }

                // Only these four fields are checked; imageDescription, metadata, analytics and
                // debugAttributes may stay null.
                JsonParsingUtils.checkNotNull(builder.type, this, "type");
                JsonParsingUtils.checkNotNull(builder.version, this, "version");
                JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
                JsonParsingUtils.checkNotNull(builder.images, this, "images");
                return new SplashImage(builder);
            }
            finally
            {
                // Closes the trace opened above, whether parsing returns or throws.
                instance.endTrace(traceToken);
            }
        }

        @Override
        public SplashImage parse(final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = instance.beginTrace("SplashImage:ParseTree");
            try
            {
                JsonParsingUtils.throwIfNotObject(node, "SplashImage");
                final Builder builder = new Builder();
                String _currentFieldName = null;
                final Iterator<String> fieldNames = node.fieldNames();
                while (fieldNames.hasNext())
                {
                    final String currentFieldName = fieldNames.next();
                    _currentFieldName = currentFieldName;
                    final JsonNode currentToken = node.get(currentFieldName);
                    try
                    {
                        final char fieldIndex;
                        switch ( currentFieldName )
                        {
                            case "type": fieldIndex = 0; break;
                            case "version": fieldIndex = 1; break;
                            case "imageDescription": fieldIndex = 2; break;
                            case "identifier": fieldIndex = 3; break;
                            case "metadata": fieldIndex = 4; break;
                            case "analytics": fieldIndex = 5; break;
                            case "images": fieldIndex = 6; break;
                            case "debugAttributes": fieldIndex = 7; break;
                            default: fieldIndex = 8;
                        }
                        switch ( fieldIndex )
                        {
                            case 0:
                                builder.type = currentToken.isNull() ? null : mItemTypeParser.parse(currentToken);
                                break;

                            case 1:
                                // Here too, a null version is a contract error, reported by the
                                // catch below with parsing continuing.
                                if (currentToken.isNull()) { throw new JsonContractException("primitive field version can't be null"); }
                                builder.version = SimpleParsers.parsePrimitiveInt(currentToken);
                                break;

                            case 2:
                                builder.imageDescription = currentToken.isNull() ? null : mStringParser.parse(currentToken);
                                break;

                            case 3:
                                builder.identifier = currentToken.isNull() ? null : mStringParser.parse(currentToken);
                                break;

                            case 4:
                                builder.metadata = currentToken.isNull() ? null : mStringMapParser.parse(currentToken);
                                break;

                            case 5:
                                builder.analytics = currentToken.isNull() ? null : mAnalyticsParser.parse(currentToken);
                                break;

                            case 6:
                                builder.images = currentToken.isNull() ? null : mStringMapParser.parse(currentToken);
                                break;

                            case 7:
                                builder.debugAttributes = currentToken.isNull() ? null : mStringParser.parse(currentToken);
                                break;

                        }
                    }
                    catch (JsonContractException jpe)
                    {
                        instance.exception(jpe, _currentFieldName + " failed to parse when parsing SplashImage so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // The same four fields are checked as in the streaming parse.
                JsonParsingUtils.checkNotNull(builder.type, this, "type");
                JsonParsingUtils.checkNotNull(builder.version, this, "version");
                JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
                JsonParsingUtils.checkNotNull(builder.images, this, "images");
                return new SplashImage(builder);
            }
            finally
            {
                instance.endTrace(traceToken);
            }
        }
    }
}
