/*
 * Holds artwork settings read from a JSON object: two required boolean flags, hideArtwork and
 * applyLock, plus an optional Rating, an optional list of string tags and an optional url. The
 * nested Parser reads these into a mutable Builder, either from a Jackson tree or from a streaming
 * JsonParser, and the constructor turns each null reference into an absent Optional. Nested values
 * go to a Rating parser, a string list parser and the shared string parser, all set up once per
 * Parser instance. A JsonContractException on one field is reported to the ServiceTypesProxy
 * singleton and parsing carries on with the next field, and each public parse call runs inside a
 * trace closed in a finally block.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ArtworkObfuscation {

    /**
     * Absent when certificateBadgeRating is missing, is JSON null, or is rejected by the Rating
     * parser with a JsonContractException.
     */
    public final Optional<Rating> certificateBadgeRating;
    /**
     * Both flags stay false unless the JSON gives them a non-null value that parsePrimitiveBoolean
     * accepts.
     */
    public final boolean hideArtwork;
    public final boolean applyLock;
    /**
     * Absent when tags is missing or null; otherwise holds the list the string list parser built.
     */
    public final Optional<ImmutableList<String>> tags;
    public final Optional<String> url;

    public ArtworkObfuscation(Builder builder) {
        // fromNullable maps a null builder field to Optional.absent(), so none of the three
        // Optional fields is ever null itself.
        certificateBadgeRating = Optional.fromNullable(builder.certificateBadgeRating);
        hideArtwork = builder.hideArtwork;
        applyLock = builder.applyLock;
        tags = Optional.fromNullable(builder.tags);
        url = Optional.fromNullable(builder.url);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ArtworkObfuscation)) {
            return false;
        }
        final ArtworkObfuscation other = (ArtworkObfuscation) obj;
        // Optionals compare by content: two absent fields are equal, and two present ones are
        // equal when their contents are.
        return Objects.equal(certificateBadgeRating, other.certificateBadgeRating)
            && Objects.equal(hideArtwork, other.hideArtwork)
            && Objects.equal(applyLock, other.applyLock)
            && Objects.equal(tags, other.tags)
            && Objects.equal(url, other.url);
    }

    @Override
    public int hashCode() {
        // The order of entries in this array determines the hash, so reordering them changes every
        // hash code.
        return Arrays.hashCode(new Object[] {
            certificateBadgeRating,
            hideArtwork,
            applyLock,
            tags,
            url
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("certificateBadgeRating", certificateBadgeRating);
        toStringHelper.add("hideArtwork", hideArtwork);
        toStringHelper.add("applyLock", applyLock);
        toStringHelper.add("tags", tags);
        toStringHelper.add("url", url);
        return toStringHelper.toString();
    }

    /**
     * Builder object for constructing instances of ArtworkObfuscation.
     */
    public static class Builder {
        /**
         * Reference fields stay null until a non-null JSON value is parsed into them, and the
         * constructor then turns null into absent.
         */
        public Rating certificateBadgeRating;
        public boolean hideArtwork;
        public boolean applyLock;
        public ImmutableList<String> tags;
        public String url;
    }

    /**
     * A parser for {@link ArtworkObfuscation}.
     */
    public static class Parser extends JacksonJsonParserBase<ArtworkObfuscation> {
        /**
         * Built once in the constructor and reused by every parse call on this Parser.
         */
        private final Rating.Parser mRatingParser;
        private final ListParser<String> mStringListParser;
        /**
         * Handles url values; it is the same StringParser singleton that the tags list parser
         * wraps.
         */
        private final SimpleParsers.StringParser murlParser;

        /**
         * Constructs a Parser with the given ObjectMapper.
         * @param mapper The ObjectMapper to create nodes from.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mRatingParser = new Rating.Parser(mapper);
            murlParser = SimpleParsers.StringParser.INSTANCE;
            // Wraps the string parser so each element of a tags array is parsed as a String.
            mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        }

        private ArtworkObfuscation parseInternal(final JsonNode json)
            throws IOException, JsonContractException {
            // Non-object input is turned away before any field is read.
            JsonParsingUtils.throwIfNotObject(json, "ArtworkObfuscation");

            final Builder arg = new Builder();
            Iterator<String> it = json.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode value = json.get(fieldName);
                try {
                    switch (fieldName) {
                        // A non-null value is handed to the Rating parser as a subtree, while JSON
                        // null sets the field to null, which ends up absent.
                        case "certificateBadgeRating":
                            if (value.isNull()) {
                                arg.certificateBadgeRating = null;
                            } else {
                                arg.certificateBadgeRating = mRatingParser.parse(value);
                            }
                            break;
                        // Example: {"hideArtwork": null, "applyLock": true} reports hideArtwork
                        // and leaves it false, yet still sets applyLock to true.
                        case "hideArtwork":
                            if (value.isNull()) {
                                throw new JsonContractException(
                                    "primitive field hideArtwork can't be null");
                            }
                            arg.hideArtwork = SimpleParsers.parsePrimitiveBoolean(value);
                            break;
                        case "applyLock":
                            if (value.isNull()) {
                                throw new JsonContractException(
                                    "primitive field applyLock can't be null");
                            }
                            arg.applyLock = SimpleParsers.parsePrimitiveBoolean(value);
                            break;
                        // Unlike the two boolean fields, a null tags value just clears the field
                        // and reports nothing.
                        case "tags":
                            if (value.isNull()) {
                                arg.tags = null;
                            } else {
                                arg.tags = mStringListParser.parse(value);
                            }
                            break;
                        case "url":
                            if (value.isNull()) {
                                arg.url = null;
                            } else {
                                arg.url = murlParser.parse(value);
                            }
                            break;
                        // Names other than the five above are ignored.
                        default: break;
                    }
                } catch (final JsonContractException ex) {
                    // Only JsonContractException is handled per field; the field is left as it was
                    // and the next name is processed, while an IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse "
                        + "when parsing ArtworkObfuscation so we may drop this from the response "
                        + "(if field was required). Will try to continue parsing.");
                }
            }

            return new ArtworkObfuscation(arg);
        }

        @Override
        public ArtworkObfuscation parse(final JsonNode json)
            throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ensures endTrace gets this token back even when parsing throws.
            final Object token = proxy.beginTrace("ArtworkObfuscation:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(token);
            }
        }

        private ArtworkObfuscation parseInternal(JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            JsonToken startToken = JsonToken.START_OBJECT;
            final JsonToken token = parser.getCurrentToken();
            // The parser must already be on this object's START_OBJECT token, which JsonValidator
            // checks.
            JsonValidator.checkEqual(startToken, token, parser);

            final Builder arg = new Builder();

            // Advances one token per pass until isInsideObject reports that the object has ended.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value token before the switch inspects it.
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "certificateBadgeRating":
                            if (value == JsonToken.VALUE_NULL) {
                                arg.certificateBadgeRating = null;
                            } else {
                                // The Rating parser receives the same stream, positioned on the
                                // value's first token.
                                arg.certificateBadgeRating = mRatingParser.parse(parser);
                            }
                            break;
                        case "hideArtwork":
                            if (value == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                    "primitive field hideArtwork can't be null");
                            }
                            arg.hideArtwork = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "applyLock":
                            if (value == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                    "primitive field applyLock can't be null");
                            }
                            arg.applyLock = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "tags":
                            if (value == JsonToken.VALUE_NULL) {
                                arg.tags = null;
                            } else {
                                arg.tags = mStringListParser.parse(parser);
                            }
                            break;
                        case "url":
                            if (value == JsonToken.VALUE_NULL) {
                                // On the streaming path, a later occurrence of a name overwrites
                                // the earlier one, so {"url": "a", "url": null} ends with url
                                // absent.
                                arg.url = null;
                            } else {
                                arg.url = murlParser.parse(parser);
                            }
                            break;
                        // skipChildren jumps over a nested object or array of an unknown field so
                        // the loop resumes at this object's next field; on a scalar it does
                        // nothing.
                        default: parser.skipChildren(); break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse "
                        + "when parsing ArtworkObfuscation so we may drop this from the response "
                        + "(if field was required). Will try to continue parsing.");
                }
            }

            return new ArtworkObfuscation(arg);
        }

        @Override
        public ArtworkObfuscation parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Traced as Parse for the streaming path, versus ParseTree for the tree path.
            final Object token = proxy.beginTrace("ArtworkObfuscation:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
