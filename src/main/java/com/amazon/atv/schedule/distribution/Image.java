/*
 * Holds an image as an optional aspect ratio and an optional localized image, and reads it from
 * JSON. Neither field is required: the constructor wraps each in an Optional, and the parsers
 * never check for null. An empty object {} therefore gives an Image with both fields absent.
 * Parser sends the aspect ratio to an EnumParser over AspectRatio and the localized image to a
 * LocalizedImage.Parser that shares its ObjectMapper. It offers both a streaming route and a tree
 * route, and each is traced on the ServiceTypesProxy singleton.
 */
package com.amazon.atv.schedule.distribution;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;

public class Image {
    /**
     * Mutable staging area; null in either field becomes an absent Optional in the built Image.
     */
    public static class Builder
    {
        public AspectRatio aspectRatio;
        public LocalizedImage localizedImage;

    }

    public final Optional<AspectRatio> aspectRatio;
    public final Optional<LocalizedImage> localizedImage;

    /**
     * Never throws on null input, because both fields pass through Optional.fromNullable.
     */
    public Image(final Builder builder)
    {
        this.aspectRatio = Optional.fromNullable(builder.aspectRatio);
        this.localizedImage = Optional.fromNullable(builder.localizedImage);
    }

    @Override
    public boolean equals(final java.lang.Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof Image)) {
            return false;
        }

        final Image other = (Image)obj;
        // Equal only when both Optionals match by Objects.equal; two images with both fields
        // absent are equal.
        return !(!Objects.equal(aspectRatio, other.aspectRatio) ||
                 !Objects.equal(localizedImage, other.localizedImage));
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares.
        return Arrays.hashCode(new java.lang.Object[]{aspectRatio, localizedImage});
    }

    @Override
    public java.lang.String toString()
    {
        return MoreObjects.toStringHelper(this).add("aspectRatio", aspectRatio).add("localizedImage", localizedImage).toString();
    }

    public static class Parser extends JacksonJsonParserBase<Image>
    {
        /**
         * Built in the constructor so the nested parser uses the same ObjectMapper as this one.
         */
        private final LocalizedImage.Parser mLocalizedImageParser;
        private final EnumParser<AspectRatio> mAspectRatioParser;
        public Parser(final ObjectMapper aObjectMapper)
        {
            super(aObjectMapper);
            mLocalizedImageParser = new LocalizedImage.Parser(aObjectMapper);
            // The enum class is passed in so the parser can produce AspectRatio constants.
            mAspectRatioParser = new EnumParser<AspectRatio>(AspectRatio.class);
        }
        private Image parseInternal(final JsonNode contents) throws IOException, JsonContractException
        {
            // A non-object node is rejected before any field is read, even though every field is
            // optional.
            JsonParsingUtils.throwIfNotObject(contents, "Image");
            final Image.Builder builder = new Image.Builder();
            // Names other than aspectRatio and localizedImage are ignored, since this switch has
            // no default.
            for (final java.lang.String name : (Iterable<java.lang.String>)contents::fieldNames)
            {
                final JsonNode child = contents.get(name);
                try
                {
                    switch (name)
                    {
                        case "aspectRatio":
                        {
                            builder.aspectRatio = child.isNull() ? null : mAspectRatioParser.parse(child);
                            break;
                        }
                        case "localizedImage":
                        {
                            // JSON null or a missing key both leave localizedImage absent.
                            builder.localizedImage = child.isNull() ? null : mLocalizedImageParser.parse(child);
                            break;
                        }
                    }
                }
                catch (JsonContractException aException)
                {
                    // A field that breaks its contract is reported and simply left absent, so the
                    // Image is still built.
                    final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    lProxy.exception(aException, name + " failed to parse when parsing Image so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No required-field check is made; whatever the builder holds is built, including
            // nothing at all.
            return new Image(builder);
        }

        @Override
        public Image parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Streaming entry point; endTrace in finally closes the trace on any outcome.
            final Object lTrace = lProxy.beginTrace("Image:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally 
            { 
                lProxy.endTrace(lTrace);
            }
        }

        private Image parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Image.Builder builder = new Image.Builder();
            // The parser must be on START_OBJECT, and tokens are consumed until that object ends.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken()))
            {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME)
                {
                    final java.lang.String name = parser.getCurrentName();
                    // Advances from the field name to its value before the value parsers read it.
                    parser.nextToken();
                    JsonToken token = parser.getCurrentToken();
                    try
                    {
                        switch (name)
                        {
                            case "aspectRatio":
                            {
                                // A repeated aspectRatio key overwrites the earlier value, and a
                                // failing repeat keeps the earlier one.
                                builder.aspectRatio = (token == JsonToken.VALUE_NULL ? null : mAspectRatioParser.parse(parser));
                                break;
                            }
                            case "localizedImage":
                            {
                                builder.localizedImage = (token == JsonToken.VALUE_NULL ? null : mLocalizedImageParser.parse(parser));
                                break;
                            }
                            default:
                            {
                                // Skips an unknown key's value, nested content included, so the
                                // loop resumes at the next field name.
                                parser.skipChildren();
                                break;
                            }
                        }
                    }
                    catch (JsonContractException aException)
                    {
                        final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        lProxy.exception(aException, name + " failed to parse when parsing Image so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new Image(builder);
        }

        @Override
        public Image parse(final JsonNode contents) throws IOException, JsonContractException
        {
            final ServiceTypesProxy lProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate trace name tells tree parses apart from streaming ones.
            final Object lTrace = lProxy.beginTrace("Image:ParseTree");
            try
            {
                return parseInternal(contents);
            }
            finally 
            { 
                lProxy.endTrace(lTrace);
            }
        }
    }
}
