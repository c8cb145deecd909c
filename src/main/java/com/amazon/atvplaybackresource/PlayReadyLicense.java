/*
 * Holds one DRM license reply as three optional parts, a deprecated asinResponse, response
 * metadata and an encoded license string, and reads it from JSON. The Builder collects nullable
 * values, and the protected constructor wraps each one in Optional.fromNullable, so a missing or
 * null JSON field becomes Optional.absent(). Parser hands the two nested objects to their own
 * parsers, which it creates once with the same ObjectMapper. It offers streaming and tree entry
 * points; both trace their work and keep going past a field that fails to parse.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.playready.AsinResponse;
import com.amazon.atvplaybackresource.playready.PlayReadyResponseMetadata;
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

/**
 * This class represents a PlayReady-specific drm license
 */
public class PlayReadyLicense {
    /**
     * Still parsed, compared and printed despite the deprecation, so removing it changes equals,
     * hashCode and toString results.
     */
    @Deprecated public final Optional<AsinResponse> asinResponse;

    public final Optional<PlayReadyResponseMetadata> metadata;

    /**
     * Kept exactly as the string read from JSON; nothing in this class decodes it.
     */
    public final Optional<String> encodedLicenseResponse;

    /**
     * Any builder field may be null. fromNullable maps null to absent instead of throwing, which
     * Optional.of would do.
     */
    protected PlayReadyLicense(final Builder builder) {
        this.asinResponse = Optional.fromNullable(builder.asinResponse);
        this.metadata = Optional.fromNullable(builder.metadata);
        this.encodedLicenseResponse = Optional.fromNullable(builder.encodedLicenseResponse);
    }

    /**
     * Has no build method; the Parser, nested in this class, calls the protected constructor
     * directly. Fields start null, and the constructor turns them into absent.
     */
    public static class Builder {
        @Deprecated public AsinResponse asinResponse;

        public PlayReadyResponseMetadata metadata;

        public String encodedLicenseResponse;

        public Builder() {
        }
    }

    /**
     * Compares the Optional wrappers, so two licenses that both lack metadata are equal, while one
     * with metadata absent and one with it present never are.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof PlayReadyLicense)) { return false; }

        PlayReadyLicense other = (PlayReadyLicense) obj;
        return Objects.equal(this.asinResponse, other.asinResponse)
            && Objects.equal(this.metadata, other.metadata)
            && Objects.equal(this.encodedLicenseResponse, other.encodedLicenseResponse);
    }

    /**
     * Hashes the same three fields that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {asinResponse, metadata, encodedLicenseResponse});
    }

    /**
     * Prints the Optional wrappers, for example metadata=Optional.absent(), and includes the full
     * encoded license string.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        helper.add("asinResponse", asinResponse);

        helper.add("metadata", metadata);

        helper.add("encodedLicenseResponse", encodedLicenseResponse);

        return helper.toString();
    }

    /**
     * Creates the nested parsers once in the constructor and reuses them for every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<PlayReadyLicense> {
        private final AsinResponse.Parser mAsinResponseParser;
        private final PlayReadyResponseMetadata.Parser mPlayReadyResponseMetadataParser;
        private final SimpleParsers.StringParser mencodedLicenseResponseParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.mAsinResponseParser = new AsinResponse.Parser(mapper);
            this.mPlayReadyResponseMetadataParser = new PlayReadyResponseMetadata.Parser(mapper);
            this.mencodedLicenseResponseParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public PlayReadyLicense parse(JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Object _localTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlayReadyLicense:Parse");
            try {
                return parseInternal(p);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_localTrace);
            }
        }

        @Override
        public PlayReadyLicense parse(JsonNode jsonNode) throws IOException, JsonContractException {
            final Object _localTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlayReadyLicense:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(_localTrace);
            }
        }

        private PlayReadyLicense parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // A non-object node, such as a JSON array, is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PlayReadyLicense");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                final String nodeName = fieldNames.next();
                final JsonNode node = jsonNode.get(nodeName);
                try {
                    switch (nodeName) {
                        case "asinResponse":
                            // A JSON null skips the nested parser and leaves the field null, which
                            // becomes absent after construction.
                            final AsinResponse _local_asinResponse = node.isNull() ? null : mAsinResponseParser.parse(node);
                            builder.asinResponse = _local_asinResponse;
                            break;
                        case "metadata":
                            final PlayReadyResponseMetadata _local_metadata = node.isNull() ? null : mPlayReadyResponseMetadataParser.parse(node);
                            builder.metadata = _local_metadata;
                            break;
                        case "encodedLicenseResponse":
                            final String _local_encodedLicenseResponse = node.isNull() ? null : mencodedLicenseResponseParser.parse(node);
                            builder.encodedLicenseResponse = _local_encodedLicenseResponse;
                            break;
                        // Unknown keys are ignored.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nodeName + " failed to parse when parsing PlayReadyLicense so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new PlayReadyLicense(builder);
        }

        private PlayReadyLicense parseInternal(JsonParser p) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The parser must already be on START_OBJECT; the check does not advance it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            JsonToken tok;
            while (JsonValidator.isInsideObject(tok = p.nextToken())) {
                if (tok != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = p.getCurrentName();
                // Moves to the value token, so nested parsers begin at their own START_OBJECT and
                // nulls are caught here.
                tok = p.nextToken();
                try {
                    switch (fieldName) {
                        case "asinResponse":
                            final AsinResponse _local_asinResponse = tok == JsonToken.VALUE_NULL ? null : mAsinResponseParser.parse(p);
                            builder.asinResponse = _local_asinResponse;
                            break;
                        case "metadata":
                            final PlayReadyResponseMetadata _local_metadata = tok == JsonToken.VALUE_NULL ? null : mPlayReadyResponseMetadataParser.parse(p);
                            builder.metadata = _local_metadata;
                            break;
                        case "encodedLicenseResponse":
                            final String _local_encodedLicenseResponse = tok == JsonToken.VALUE_NULL ? null : mencodedLicenseResponseParser.parse(p);
                            builder.encodedLicenseResponse = _local_encodedLicenseResponse;
                            break;
                        default:
                            // Skips a whole nested value under an unknown key, so its inner fields
                            // are not read as this object's.
                            p.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PlayReadyLicense so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // As in the tree path, the constructor is called directly; a key repeated in the
            // stream keeps its last value.
            return new PlayReadyLicense(builder);
        }
    }
}
