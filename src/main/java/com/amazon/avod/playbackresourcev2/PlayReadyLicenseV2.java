/*
 * Parses a PlayReady license JSON object into a PlayReadyLicenseV2, which holds the optional
 * response metadata and the string from the license key. The Parser reads either a tree node or a
 * streaming token parser, fills a Builder field by field, and passes it to the private
 * constructor, so only the Parser creates instances. Missing, JSON-null and unparseable fields all
 * end up as Optional.absent(). A contract failure on one field is reported through
 * ServiceTypesProxy and parsing carries on with the next field.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.atvplaybackresource.playready.PlayReadyResponseMetadata;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlayReadyLicenseV2 {
    public final Optional<PlayReadyResponseMetadata> mMetadata;
    /**
     * Holds the value of the JSON license key as the string parser returns it; nothing here
     * decodes it.
     */
    public final Optional<String> mEncodedLicenseResponse;

    /**
     * Private, so instances come only from the Parser; each builder field is read once and
     * wrapped, with null becoming absent.
     */
    private PlayReadyLicenseV2(@Nonnull final PlayReadyLicenseV2.Builder builder) {
        mMetadata = Optional.fromNullable(builder.metadata);
        mEncodedLicenseResponse = Optional.fromNullable(builder.encodedLicenseResponse);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("metadata", mMetadata);
        toStringHelper.add("encodedLicenseResponse", mEncodedLicenseResponse);
        return toStringHelper.toString();
    }

    public static class Parser extends PlaybackResourcesParserBase<PlayReadyLicenseV2> {
        private final PlayReadyResponseMetadata.Parser mPlayReadyResponseMetadataParser;
        private final SimpleParsers.StringParser mEncodedLicenseResponseParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, PlayReadyLicenseV2.class);
            // Both sub-parsers are set up once per Parser and reused across calls.
            mPlayReadyResponseMetadataParser = new PlayReadyResponseMetadata.Parser(objectMapper);
            mEncodedLicenseResponseParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        @Override
        public PlayReadyLicenseV2 parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final Builder builder = new Builder();
            // Input that is not an object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, PlayReadyLicenseV2.class.getSimpleName());
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    // Only metadata and license are read; any other key falls to the empty default
                    // and is dropped.
                    switch (fieldName) {
                        case "metadata":
                            builder.metadata = fieldNode.isNull() ? null : mPlayReadyResponseMetadataParser.parse(
                                    fieldNode);
                            break;
                        case "license":
                            // The JSON key license maps to encodedLicenseResponse; a JSON null
                            // leaves it null, so the built object reports it as absent.
                            builder.encodedLicenseResponse =
                                    fieldNode.isNull() ? null : mEncodedLicenseResponseParser.parse(
                                            fieldNode);
                            break;
                        default:
                    }
                } catch (final JsonContractException jce) {
                    // Reporting the failure and continuing means a malformed metadata object still
                    // leaves a well-formed license string in the result.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            fieldName + " failed to parse " +
                                    "when parsing PlayReadyLicenseV2 so we may drop this from the " +
                                    "response (if field was required). Will try to continue parsing.");
                }
            }
            return new PlayReadyLicenseV2(builder);
        }

        @Nonnull
        @Override
        public PlayReadyLicenseV2 parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException {
            final Builder builder = new Builder();
            // Requires the parser to sit on START_OBJECT; unlike LivePlaybackUrls, this path does
            // not unwrap a nested result object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for (@Nullable JsonToken currentToken = jsonParser.nextToken();
                    JsonValidator.isInsideObject(currentToken); currentToken = jsonParser.nextToken()) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = jsonParser.getCurrentName();
                // Advances from the field name to its value, so the VALUE_NULL check sees the
                // value token and not the name.
                jsonParser.nextToken();
                currentToken = jsonParser.getCurrentToken();
                try {
                    switch (currentName) {
                        case "metadata":
                            builder.metadata = currentToken == JsonToken.VALUE_NULL ? null : mPlayReadyResponseMetadataParser.parse(
                                    jsonParser);
                            break;
                        case "license":
                            builder.encodedLicenseResponse =
                                    currentToken == JsonToken.VALUE_NULL ? null : mEncodedLicenseResponseParser.parse(
                                            jsonParser);
                            break;
                        default:
                            // Skips the nested children of an unknown field so that the loop
                            // resumes at the next field name.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            currentName + " failed to parse " +
                                    "when parsing PlayReadyLicenseV2 so we may drop this from the " +
                                    "response (if field was required). Will try to continue parsing.");
                }
            }
            return new PlayReadyLicenseV2(builder);
        }
    }

    /**
     * Mutable holder used only to carry values from the Parser to the private constructor.
     */
    public static class Builder {
        public PlayReadyResponseMetadata metadata;
        public String encodedLicenseResponse;
    }
}
