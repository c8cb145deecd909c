/*
 * Holds an optional ads tracking endpoint and an optional manifest URL read from a JSON object,
 * and parses that object either from a streaming Jackson parser or from an already built JsonNode
 * tree. Both parse paths fill a mutable Builder field by field, then hand it to the private
 * constructor, which turns each null into an absent Optional. Each public parse call is wrapped in
 * a begin/end trace pair. A field whose value breaks its contract is logged and left unset instead
 * of failing the whole object.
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

/**
 * Wrapper class which aggregates the different URLs that will be returned by the urlvending
 * service.
 */
public class Urls {

    /**
     * Absent when the key is missing, when its value is JSON null, or when its string value failed
     * to parse.
     */
    public final Optional<String> adsTrackingEndpoint;

    public final Optional<ManifestUrl> manifest;

    /**
     * Optional.fromNullable maps a null builder field to absent, so callers of the public fields
     * never see null.
     */
    private Urls(final Builder builder) {
        adsTrackingEndpoint = Optional.fromNullable(builder.adsTrackingEndpoint);
        manifest = Optional.fromNullable(builder.manifest);
    }

    /**
     * Builds one ManifestUrl parser and reuses the shared string parser, so a Parser holds no
     * per-parse state between calls.
     */
    public static class Parser extends JacksonJsonParserBase<Urls> {
        private final ManifestUrl.Parser mManifestUrlParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mManifestUrlParser = new ManifestUrl.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public Urls parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace handle is ended in finally, so the trace closes even when parsing throws.
            Object handle = proxy.beginTrace("Urls:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Override
        public Urls parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object handle = proxy.beginTrace("Urls:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(handle);
            }
        }

        /**
         * Precondition: the parser must already sit on the object's START_OBJECT token, and
         * checkEqual rejects anything else. For each FIELD_NAME the parser is moved onto the
         * value, and the matching value parser consumes it. The loop's next nextToken then moves
         * on to the following field.
         */
        private Urls parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Urls.Builder builder = new Urls.Builder();

            // 1: Check token and move to first element
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // 2: Parse each field
            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String key = parser.getCurrentName();

                    // Steps from the field name onto its value, so valToken and the nested parsers
                    // see the value itself.
                    parser.nextToken();
                    final JsonToken valToken = parser.getCurrentToken();

                    try {
                        switch (key) {
                            case "adsTrackingEndpoint":
                                // A JSON null stores null, which later becomes absent. A repeated
                                // key overwrites the earlier one: two adsTrackingEndpoint keys,
                                // "a" then "b", leave "b".
                                builder.adsTrackingEndpoint = valToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);

                                break;
                            case "manifest":
                                builder.manifest = valToken == JsonToken.VALUE_NULL ? null : mManifestUrlParser.parse(parser);
                                break;
                            default:
                                // skipChildren consumes a nested object or array whole, so the
                                // following nextToken lands on the next field instead of inside
                                // the skipped value.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // A single field failing to parse does not fail the whole parse; the field is dropped
                        // and parsing continues.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing Urls "
                                + "so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }

            // Build final type
            return new Urls(builder);
        }

        /**
         * Tree form of the streaming parse. It rejects a non-object node up front, then looks up
         * each field's child by name. Unknown keys need no skipping here because nothing is being
         * consumed from a stream.
         */
        private Urls parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "Urls");

            Urls.Builder builder = new Urls.Builder();
            Iterator<String> fields = jsonNode.fieldNames();

            while (fields.hasNext()) {
                String key = fields.next();
                JsonNode childNode = jsonNode.get(key);
                try {
                    switch (key) {
                        case "adsTrackingEndpoint":
                            String adsTrackingEndpoint = childNode.isNull() ? null : mStringParser.parse(childNode);
                            builder.adsTrackingEndpoint = adsTrackingEndpoint;

                            break;
                        case "manifest":
                            ManifestUrl manifest = childNode.isNull() ? null : mManifestUrlParser.parse(childNode);
                            builder.manifest = manifest;
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Only JsonContractException is caught, and the builder field stays null, so
                    // the result reports that field absent. IOException still escapes and fails
                    // the whole call.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing Urls "
                            + "so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");                }
            }

            return new Urls(builder);
        }
    }

    /**
     * Builder class for the Urls class.
     */
    public static class Builder {
        public String adsTrackingEndpoint;

        public ManifestUrl manifest;

    }

    //
    // Pojo methods
    //

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Urls)) {
            return false;
        }

        final Urls rhs = (Urls) obj;

        // Optional equality compares the wrapped values, so two instances with equal endpoint
        // strings and equal manifests are equal, and two absent fields also match.
        return Objects.equal(adsTrackingEndpoint, rhs.adsTrackingEndpoint)
                && Objects.equal(manifest, rhs.manifest);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[]{ adsTrackingEndpoint, manifest });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("adsTrackingEndpoint", adsTrackingEndpoint)
            .add("manifest", manifest)
            .toString();
    }
    
}
