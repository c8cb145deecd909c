/*
 * Holds the optional manifest URL read from a JSON object, and parses that object from either a
 * streaming Jackson parser or a JsonNode tree. Both paths read only the manifest key into a
 * mutable Builder, then build the immutable result through the private constructor. Any other key,
 * including adsTrackingEndpoint, is skipped. Each public parse is traced with a begin/end pair,
 * and a manifest that breaks its contract is logged and left absent instead of failing the object.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import java.util.Iterator;

/**
 * Wrapper class which aggregates the different URLs that will be
 * returned by the urlvending service.
 */
public class UrlsV2 {
    /**
     * It could be absent in some scenario.
     */
    public final Optional<ManifestUrlV2> manifest;

    private UrlsV2(final Builder builder) {
        // A null builder value, from a missing key, a JSON null or a failed parse, becomes an
        // absent Optional here.
        manifest = Optional.fromNullable(builder.manifest);
    }

    /**
     * Creates a single ManifestUrlV2 parser and reuses it for every call on this instance.
     */
    public static class Parser extends JacksonJsonParserBase<UrlsV2> {
        private final ManifestUrlV2.Parser mManifestUrlV2Parser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mManifestUrlV2Parser = new ManifestUrlV2.Parser(objectMapper);
        }

        @Override
        public UrlsV2 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally keeps begin and end paired even when parseInternal
            // throws.
            Object handle = proxy.beginTrace("UrlsV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Override
        public UrlsV2 parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = proxy.beginTrace("UrlsV2:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(handle);
            }
        }

        /**
         * The caller must leave the parser on START_OBJECT, and checkEqual rejects any other
         * token. Each field's value is consumed in place, so the loop's nextToken then lands on
         * the next field name or on the object's end.
         */
        private UrlsV2 parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final UrlsV2.Builder builder = new UrlsV2.Builder();

            // 1: Check token and move to first element
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // 2: Parse each field
            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String key = parser.getCurrentName();

                    // Moves from the field name onto its value before the value's token is
                    // inspected.
                    parser.nextToken();
                    final JsonToken valToken = parser.getCurrentToken();

                    try {
                        switch (key) {
                            case "manifest":
                                // A repeated manifest key overwrites the earlier one, so the last
                                // value wins. JSON null leaves the field null.
                                builder.manifest = valToken == JsonToken.VALUE_NULL ? null : mManifestUrlV2Parser.parse(parser);
                                break;
                            default:
                                // Unrecognised values are skipped whole with skipChildren, so
                                // nested content cannot be mistaken for further fields of this
                                // object.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // A single field failing to parse does not fail the whole parse; the field is dropped
                        // and parsing continues.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing UrlsV2 so "
                                                                     + "we may drop this from the response (if field was "
                                                                     + "required). Will try to continue parsing.");
                    }
                }
            }

            // Build final type
            return new UrlsV2(builder);
        }
        /**
         * Tree form of the streaming parse. It throws for a non-object node, then visits each
         * field name once and ignores every key except manifest.
         */
        private UrlsV2 parseInternal(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "UrlsV2");

            UrlsV2.Builder builder = new UrlsV2.Builder();
            Iterator<String> fields = jsonNode.fieldNames();

            while (fields.hasNext()) {
                String key = fields.next();
                JsonNode childNode = jsonNode.get(key);
                try {
                    switch (key) {
                        case "manifest":
                            ManifestUrlV2 manifest = childNode.isNull() ? null : mManifestUrlV2Parser.parse(childNode);
                            builder.manifest = manifest;
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only contract failures are logged and swallowed, so the manifest stays
                    // absent. IOException still propagates and fails the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing UrlsV2 so we "
                                                                 + "may drop this from the response (if field was required). "
                                                                 + "Will try to continue parsing.");
                }
            }

            return new UrlsV2(builder);
        }
    }

    /**
     * Builder class for the UrlsV2 class.
     */
    public static class Builder {
        public ManifestUrlV2 manifest;
    }

    //
    // Pojo methods
    //

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof UrlsV2)) {
            return false;
        }

        final UrlsV2 rhs = (UrlsV2) obj;

        // Optional equality compares the wrapped manifests, so two instances that both lack a
        // manifest are equal.
        return Objects.equal(manifest, rhs.manifest);
    }

    @Override
    public int hashCode() {
        // Hashes the one field that equals compares, which keeps the two consistent.
        return Arrays.hashCode(new Object[]{manifest});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("manifest", manifest)
                          .toString();
    }
}
