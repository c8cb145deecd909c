/*
 * Holds a logo's version, imageSize and image, all three non-null once built, and parses them from
 * JSON. The Parser fills a mutable Builder either token by token from a JsonParser or node by node
 * from a JsonNode. It hands imageSize to ImageSize.Parser and both strings to the shared
 * StringParser. A contract failure in one field is logged and parsing continues. Afterwards all
 * three fields are checked, and the constructor checks them again. Each public parse wraps its
 * work in a trace that is always ended.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Bean class corresponding to the JSON type LogoImage.
 */
public class LogoImage {

    public final String version;
    public final ImageSize imageSize;
    public final String image;

    /**
     * Private constructor - called from the Parser with a filled-in Builder.
     */
    private LogoImage(final Builder builder) {
        // Throws NullPointerException naming the first null field, in the order version,
        // imageSize, image.
        version = Preconditions.checkNotNull(
                builder.version,
                "Unexpected null field: version");
        imageSize = Preconditions.checkNotNull(
                builder.imageSize,
                "Unexpected null field: imageSize");
        image = Preconditions.checkNotNull(
                builder.image,
                "Unexpected null field: image");
    }

    /**
     * Mutable holder of the field values, filled in while parsing.
     */
    public static class Builder {
        /**
         * Any field absent from the JSON stays null here and reaches the null checks at the end of
         * parsing.
         */
        public String version;
        public ImageSize imageSize;
        public String image;
    }

    /**
     * Equal when all three fields match under Objects.equal. Because the test is instanceof, a
     * subclass instance can be equal too.
     */
    @Override
    public boolean equals(final Object other) {
        if(other == this) {
            return true;
        }

        if(!(other instanceof LogoImage)) {
            return false;
        }

        final LogoImage otherBean = (LogoImage) other;
        return Objects.equal(this.version, otherBean.version) &&
                Objects.equal(this.imageSize, otherBean.imageSize) &&
                Objects.equal(this.image, otherBean.image);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, in the same order.
        return Arrays.hashCode(new Object[] {
                version,
                imageSize,
                image
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("version", version);
        helper.add("imageSize", imageSize);
        helper.add("image", image);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<LogoImage> {

        private final ImageSize.Parser mImageSizeParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * The StringParser is a shared singleton used for both version and image.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mImageSizeParser = new ImageSize.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private LogoImage parseInternal(final JsonParser in) throws IOException, JsonParseException, JsonContractException {
            final com.amazon.atv.discovery.LogoImage.Builder bean = new com.amazon.atv.discovery.LogoImage.Builder();

            // The stream must already sit on the object's opening brace, or this check fails
            // before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, in.getCurrentToken(), in);

            for(JsonToken t = in.nextToken(); JsonValidator.isInsideObject(t); t = in.nextToken()) {
                if(t != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = in.getCurrentName();
                // Advances to the value so t shows whether it is JSON null; the chosen parser then
                // reads from this position.
                t = in.nextToken();

                try {
                    switch (fieldName) {
                        case "version":
                            bean.version = (t == JsonToken.VALUE_NULL) ? null : mStringParser.parse(in);
                            break;
                        case "imageSize":
                            bean.imageSize = (t == JsonToken.VALUE_NULL) ? null : mImageSizeParser.parse(in);
                            break;
                        case "image":
                            bean.image = (t == JsonToken.VALUE_NULL) ? null : mStringParser.parse(in);
                            break;
                        default:
                            // Skips an unknown object or array to its end, so its inner field
                            // names are not mistaken for this object's own. A scalar needs nothing
                            // skipped.
                            in.skipChildren();
                            break;
                    }
                } catch(final JsonContractException jce) {
                    // Only JsonContractException is caught; the field keeps its earlier value and
                    // the loop continues to the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing LogoImage so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // All three fields are required. A field that was missing, sent as null or failed to
            // parse is still null at this point.
            JsonParsingUtils.checkNotNull(bean.version, this, "version");
            JsonParsingUtils.checkNotNull(bean.imageSize, this, "imageSize");
            JsonParsingUtils.checkNotNull(bean.image, this, "image");

            return new LogoImage(bean);
        }

        @Override
        public LogoImage parse(final JsonParser in) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace on both return and throw.
            final Object tracer = proxy.beginTrace("LogoImage:Parse");

            try {
                return parseInternal(in);
            } finally {
                proxy.endTrace(tracer);
            }
        }

        private LogoImage parseInternal(final JsonNode in) throws IOException, JsonContractException {
            // The node must be an object; this is checked before any field is read.
            JsonParsingUtils.throwIfNotObject(in, "LogoImage");

            final com.amazon.atv.discovery.LogoImage.Builder bean = new com.amazon.atv.discovery.LogoImage.Builder();

            for(Iterator<String> it = in.fieldNames(); it.hasNext(); /* intentionally empty */) {
                final String fieldName = it.next();
                final JsonNode t = in.get(fieldName);

                try {
                    // With no default branch, fields other than these three are ignored.
                    switch (fieldName) {
                        case "version":
                            bean.version = t.isNull() ? null : mStringParser.parse(t);
                            break;
                        case "imageSize":
                            bean.imageSize = t.isNull() ? null : mImageSizeParser.parse(t);
                            break;
                        case "image":
                            bean.image = t.isNull() ? null : mStringParser.parse(t);
                            break;
                    }
                } catch(final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing LogoImage so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(bean.version, this, "version");
            JsonParsingUtils.checkNotNull(bean.imageSize, this, "imageSize");
            JsonParsingUtils.checkNotNull(bean.image, this, "image");

            return new LogoImage(bean);
        }

        @Override
        public LogoImage parse(final JsonNode in) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // ParseTree marks the tree path in traces, as Parse marks the stream path.
            final Object tracer = proxy.beginTrace("LogoImage:ParseTree");

            try {
                return parseInternal(in);
            } finally {
                proxy.endTrace(tracer);
            }

        }
    }
}
