/*
 * Turns one JSON object into an immutable value holding four optional strings (cdn, cdnOrigin, url
 * and origin), reading either a JsonNode tree or a streaming JsonParser. Both parse methods run
 * inside a trace begun and ended on ServiceTypesProxy, write each recognised key into a mutable
 * Builder, and hand it to the private constructor, which wraps each slot in Optional. Unknown keys
 * are ignored and an explicit JSON null leaves a slot empty. A JsonContractException on one key is
 * reported to ServiceTypesProxy without stopping the rest of the parse.
 */
package com.amazon.urlvending;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/** Holds a manifest url, its cdn and its origins.  This class is immutable and thread-safe. */
public class ManifestUrlV2 {
    /**
     * Each is absent when the key was missing, was JSON null, or failed to parse as a string.
     */
    public final Optional<String> cdn;
    public final Optional<String> cdnOrigin;
    public final Optional<String> url;
    public final Optional<String> origin;

    /**
     * The builder's four values are read once here, so later writes to the builder leave this
     * object unchanged.
     */
    private ManifestUrlV2(Builder builder) {
        cdn = Optional.fromNullable(builder.cdn);
        cdnOrigin = Optional.fromNullable(builder.cdnOrigin);
        url = Optional.fromNullable(builder.url);
        origin = Optional.fromNullable(builder.origin);
    }


    /**
     * Equal when all four Optional fields are equal; for two instances with only url set, the
     * other three are both absent and the result depends on url alone.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ManifestUrlV2)) {
            return false;
        }
        final ManifestUrlV2 other = (ManifestUrlV2)obj;
        return Objects.equal(this.cdn, other.cdn) &&
                Objects.equal(this.cdnOrigin, other.cdnOrigin) &&
                Objects.equal(this.url, other.url) &&
                Objects.equal(this.origin, other.origin);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, keeping the hash codes of equal instances equal;
        // the trailing comma adds no element.
        return Arrays.hashCode(new Object[] {
                cdn,
                cdnOrigin,
                url,
                origin,
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("cdn", cdn)
                .add("cdnOrigin", cdnOrigin)
                .add("url", url)
                .add("origin", origin)
                .toString();
    }

    /** {@link ManifestUrlV2} parser.  This parser is thread-safe. */
    public static class Parser extends JacksonJsonParserBase<ManifestUrlV2> {
        /**
         * Both fields hold the same shared StringParser.INSTANCE, so cdn is parsed exactly like
         * the other three keys.
         */
        private final SimpleParsers.StringParser mCdnParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        @Override
        public ManifestUrlV2 parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The finally block ends the trace with the handle from beginTrace even when
            // parseInternal throws. The ":ParseTree" suffix tags the tree path and ":Parse" tags
            // the streaming path.
            final Object javaEventHandle =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                            ManifestUrlV2.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(javaEventHandle);
            }
        }

        @Nonnull
        @Override
        public ManifestUrlV2 parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Object javaEventHandle =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                            ManifestUrlV2.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(javaEventHandle);
            }
        }

        @Nonnull
        private ManifestUrlV2 parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Checks that the node is a JSON object before building anything.
            JsonParsingUtils.throwIfNotObject(node, ManifestUrlV2.class.getSimpleName());

            final Builder builder = new Builder();

            Iterator<String> fieldNameItr = node.fieldNames();
            while (fieldNameItr.hasNext()) {
                final String fieldName = fieldNameItr.next();
                final JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "cdn":
                            // JSON null becomes a null slot rather than going to the string
                            // parser. Example: {"url": "a", "cdn": null, "foo": [1, 2]} gives url
                            // present as "a" and cdn, cdnOrigin and origin absent, with foo
                            // ignored.
                            builder.cdn =
                                    fieldNode.isNull() ? null : mCdnParser
                                            .parse(fieldNode);
                            break;
                        case "cdnOrigin":
                            builder.cdnOrigin =
                                    fieldNode.isNull() ? null : mStringParser
                                            .parse(fieldNode);
                            break;
                        case "url":
                            builder.url =
                                    fieldNode.isNull() ? null : mStringParser
                                            .parse(fieldNode);
                            break;
                        case "origin":
                            builder.origin =
                                    fieldNode.isNull() ? null : mStringParser
                                            .parse(fieldNode);
                            break;
                        // Unknown keys need no skipping in the tree path, since the whole tree is
                        // already read.
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Catches only JsonContractException for this key: the slot keeps its earlier
                    // value, the error is reported, and the loop goes on; any other exception ends
                    // the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing " +
                                    ManifestUrlV2.class.getSimpleName() +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new ManifestUrlV2(builder);
        }

        @Nonnull
        private ManifestUrlV2 parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on this object's START_OBJECT token before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Advances from the key to its value so the null test and the string parser
                    // see the value token.
                    parser.nextToken();
                    final JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "cdn":
                                builder.cdn =
                                        (fieldValueToken == JsonToken.VALUE_NULL) ? null : mCdnParser
                                                .parse(parser);
                                break;
                            case "cdnOrigin":
                                builder.cdnOrigin =
                                        (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser
                                                .parse(parser);
                                break;
                            case "url":
                                builder.url =
                                        (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser
                                                .parse(parser);
                                break;
                            case "origin":
                                builder.origin =
                                        (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser
                                                .parse(parser);
                                break;
                            // skipChildren moves past a nested object or array under an unknown
                            // key to its matching end token, so its inner keys are not read as
                            // keys of this object; a scalar needs no skip.
                            default:
                                // Unexpected, just skip.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        // Same per-key recovery as the tree path; the slot stays unset.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                ex,
                                fieldName + " failed to parse when parsing " +
                                        ManifestUrlV2.class.getSimpleName() +
                                        " so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Steps past the current value; a VALUE_NULL needs only this step, because it is a
                // single token.
                token = parser.nextToken();
            }
            return new ManifestUrlV2(builder);
        }
    }

    public static class Builder {
        /**
         * Public slots written directly by the parsers, where null means not set.
         */
        public String cdn;
        public String cdnOrigin;
        public String url;
        public String origin;
    }
}
