/*
 * Builds an immutable playlist value from JSON. It has an optional CuepointFulfillmentMetadata and
 * three required fields: the CuepointPlaylistMetadata, the encoded manifest string and a
 * ManifestFormat enum. The Parser reads either a streaming JsonParser or a JsonNode tree, each
 * inside a ServiceTypesProxy trace, and sends each known key to its own sub-parser, including the
 * Parsers of the two nested types. A contract error on a single key is logged and skipped. Once
 * every key is read, the three required fields are checked, and the constructor rechecks them, so
 * no playlist is built with any of them null.
 */
package com.amazon.atv.cuepoint;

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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Contract class for a cuepoint playlist.
 */
public class CuepointPlaylist {
    /**
     * Absent when the key is missing, when its last value is JSON null, or when no occurrence
     * parsed without a JsonContractException.
     */
    @Nonnull
    public final Optional<CuepointFulfillmentMetadata> cuepointFulfillmentMetadata;
    /**
     * This field and the next two are required; the constructor throws NullPointerException with
     * an "Unexpected null field" message for whichever one is still null in the Builder.
     */
    @Nonnull
    public final CuepointPlaylistMetadata additionalMetadata;
    @Nonnull
    public final String encodedManifest;
    @Nonnull
    public final ManifestFormat format;


    private CuepointPlaylist(@Nonnull final Builder builder) {
        this.cuepointFulfillmentMetadata = Optional.fromNullable(builder.cuepointFulfillmentMetadata);
        this.additionalMetadata = Preconditions.checkNotNull(builder.additionalMetadata, "Unexpected null field: additionalMetadata");
        this.encodedManifest = Preconditions.checkNotNull(builder.encodedManifest, "Unexpected null field: encodedManifest");
        this.format = Preconditions.checkNotNull(builder.format, "Unexpected null field: format");

    }


    @Override
    public boolean equals(final Object object) {
        if(object == this) {
            return true;
        }

        if(!(object instanceof CuepointPlaylist)) {
            return false;
        }

        CuepointPlaylist one = (CuepointPlaylist)object;

        // All four fields must match; && stops at the first one that differs.
        return Objects.equal(this.cuepointFulfillmentMetadata, one.cuepointFulfillmentMetadata)
               && Objects.equal(this.additionalMetadata, one.additionalMetadata)
               && Objects.equal(this.encodedManifest, one.encodedManifest)
               && Objects.equal(this.format, one.format);

    }


    @Override
    public int hashCode() {
        // Hashes exactly the four fields that equals compares, so equal playlists hash equal.
        return Arrays.hashCode(new Object[]{this.cuepointFulfillmentMetadata, this.additionalMetadata, this.encodedManifest, this.format});
    }


    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = com.google.common.base.MoreObjects.toStringHelper(this);
        helper.add("cuepointFulfillmentMetadata", this.cuepointFulfillmentMetadata);
        helper.add("additionalMetadata", this.additionalMetadata);
        helper.add("encodedManifest", this.encodedManifest);
        helper.add("format", this.format);

        return helper.toString();
    }


    /**
     * Builder for {@link CuepointPlaylist}.
     */
    public static class Builder {
        public CuepointFulfillmentMetadata cuepointFulfillmentMetadata;
        public CuepointPlaylistMetadata additionalMetadata;
        public String encodedManifest;
        public ManifestFormat format;


        /**
         * Open to hand-built playlists as well as to the Parser. A required field left null
         * surfaces here as the constructor's NullPointerException.
         */
        public CuepointPlaylist build() {
            return new CuepointPlaylist(this);
        }
    }


    /**
     * Parser for {@link CuepointPlaylist}.
     */
    public static class Parser extends JacksonJsonParserBase<CuepointPlaylist> {
        private final CuepointPlaylistMetadata.Parser mCuepointPlaylistMetadataParser;
        private final EnumParser<ManifestFormat> mManifestFormatParser;
        private final CuepointFulfillmentMetadata.Parser mCuepointFulfillmentMetadataParser;
        private final SimpleParsers.StringParser mStringParser;


        /**
         * Sub-parsers are created once and reused for every call; the two nested Parsers share
         * this Parser's ObjectMapper.
         */
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mCuepointPlaylistMetadataParser = new CuepointPlaylistMetadata.Parser(objectMapper);
            // Maps the JSON value to a ManifestFormat constant; which inputs it rejects is up to
            // EnumParser.
            this.mManifestFormatParser = new EnumParser<>(ManifestFormat.class);
            this.mCuepointFulfillmentMetadataParser = new CuepointFulfillmentMetadata.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }


        @Override
        public CuepointPlaylist parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends this trace even when parseInternal throws.
            Object traceToken = serviceTypesProxy.beginTrace("CuepointPlaylist:Parse");

            CuepointPlaylist result;
            try {
                result = this.parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }

            return result;
        }


        @Override
        public CuepointPlaylist parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = serviceTypesProxy.beginTrace("CuepointPlaylist:ParseTree");

            CuepointPlaylist result;
            try {
                result = this.parseInternal(jn);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }

            return result;
        }


        private CuepointPlaylist parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: jp is already on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (true) {

                JsonToken jsonToken;
                do {
                    // Advance to the next field name, or finish at the end of the object.
                    do {
                        jsonToken = jp.nextToken();

                        // At the end of the object, the three required fields go through
                        // JsonParsingUtils.checkNotNull before build(). These checks sit outside
                        // the per-key catch, so whatever they throw reaches the caller of parse
                        // rather than being logged and skipped.
                        if (!JsonValidator.isInsideObject(jsonToken)) {
                            JsonParsingUtils.checkNotNull(builder.additionalMetadata, this, "additionalMetadata");
                            JsonParsingUtils.checkNotNull(builder.encodedManifest, this, "encodedManifest");
                            JsonParsingUtils.checkNotNull(builder.format, this, "format");
                            return builder.build();
                        }
                    } while (jsonToken != JsonToken.FIELD_NAME);

                    String currentName = jp.getCurrentName();
                    // Moves from the key onto the value's first token, which is where each
                    // sub-parser and skipChildren expect jp to be.
                    jp.nextToken();
                    JsonToken currentToken = jp.getCurrentToken();

                    try {
                        switch (currentName) {
                            case "cuepointFulfillmentMetadata": {
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    builder.cuepointFulfillmentMetadata = null;
                                } else {
                                    // The nested Parser starts on the START_OBJECT reached above
                                    // and returns once that object ends, so the next nextToken
                                    // here continues with the following key.
                                    builder.cuepointFulfillmentMetadata = this.mCuepointFulfillmentMetadataParser.parse(jp);
                                }
                            }
                            break;
                            case "additionalMetadata": {
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    // JSON null is accepted at this point even for a required
                                    // field; it only leaves the field null for the end check. For
                                    // example, an object with "additionalMetadata": null and valid
                                    // encodedManifest and format reads every key and then meets
                                    // the required-field check with additionalMetadata unset.
                                    builder.additionalMetadata = null;
                                } else {
                                    builder.additionalMetadata = this.mCuepointPlaylistMetadataParser.parse(jp);
                                }
                            }
                            break;
                            case "encodedManifest": {
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    builder.encodedManifest = null;
                                } else {
                                    builder.encodedManifest = this.mStringParser.parse(jp);
                                }
                            }
                            break;
                            case "format": {
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    builder.format = null;
                                } else {
                                    // A JsonContractException from the enum parser is logged below
                                    // and leaves format as it was, which is null if this is the
                                    // first occurrence, for the required-field check to meet.
                                    builder.format = this.mManifestFormatParser.parse(jp);
                                }
                            }
                            break;
                            default: {
                                // Skips an unknown object or array value up to its matching end; a
                                // scalar needs no skipping.
                                jp.skipChildren();
                            }
                        }
                    } catch (JsonContractException e) {
                        // The Builder field keeps its earlier value and parsing continues. For a
                        // required field this usually means it stays null and is caught by the
                        // end-of-object checks.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName
                                + " failed to parse when parsing CuepointPlaylist so we may drop this from the response "
                                + "(if field was required). Will try to continue parsing.");
                    }
                } while (true);
            }
        }


        private CuepointPlaylist parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // The tree must be a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jn, "CuepointPlaylist");
            final Builder builder = new Builder();
            Iterator<String> fieldNameIterator = jn.fieldNames();

            while (fieldNameIterator.hasNext()) {

                String fieldName = fieldNameIterator.next();
                // A name from fieldNames always maps to a node; JSON null appears as a node whose
                // isNull is true.
                JsonNode valueNode = jn.get(fieldName);

                try {
                    switch (fieldName) {
                        case "cuepointFulfillmentMetadata": {
                            if (valueNode.isNull()) {
                                builder.cuepointFulfillmentMetadata = null;
                            } else {
                                builder.cuepointFulfillmentMetadata = this.mCuepointFulfillmentMetadataParser.parse(valueNode);
                            }
                        }
                        break;
                        case "additionalMetadata": {
                            if (valueNode.isNull()) {
                                builder.additionalMetadata = null;
                            } else {
                                builder.additionalMetadata = this.mCuepointPlaylistMetadataParser.parse(valueNode);
                            }
                        }
                        break;
                        case "encodedManifest": {
                            if (valueNode.isNull()) {
                                builder.encodedManifest = null;
                            } else {
                                builder.encodedManifest = this.mStringParser.parse(valueNode);
                            }
                        }
                        break;
                        case "format": {
                            if (valueNode.isNull()) {
                                builder.format = null;
                            } else {
                                builder.format = this.mManifestFormatParser.parse(valueNode);
                            }
                        }
                        break;
                        // Unknown keys need no skipping on the tree path and are simply ignored.
                        default: {

                        }
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing CuepointPlaylist so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing.");
                }
            }

            // The same required-field checks as the streaming path, run after every key has been
            // visited; a required key absent from the tree is caught here.
            JsonParsingUtils.checkNotNull(builder.additionalMetadata, this, "additionalMetadata");
            JsonParsingUtils.checkNotNull(builder.encodedManifest, this, "encodedManifest");
            JsonParsingUtils.checkNotNull(builder.format, this, "format");
            return builder.build();
        }
    }
}
