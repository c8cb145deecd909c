/*
 * Pairs a Widevine license blob with its metadata and parses the pair from JSON. Parser mirrors
 * the metadata parser: a tree path and a streaming path, each traced, fill a Builder. The metadata
 * object is handed to WidevineLicenseMetadata.Parser and the license value to the shared
 * BlobParser. Both fields are required, so the object is built only when each one was present,
 * non-null and parsed without a contract error.
 */
package com.amazon.atvplaybackresource.widevine;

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
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

public class WidevineLicenseResource
{
    public final WidevineLicenseMetadata metadata;
    /**
     * equals and hashCode rely on ByteBuffer equality, which compares only the bytes between
     * position and limit, so reading the buffer changes both results. For example, once 2 bytes of
     * a 10-byte buffer are consumed, it equals a buffer holding just its last 8 bytes.
     */
    public final ByteBuffer license;

    public WidevineLicenseResource(final Builder builder_) {
        // Both fields are required; a null in the Builder throws NullPointerException naming the
        // field.
        metadata = Preconditions.checkNotNull(builder_.metadata, "Unexpected null field: metadata");
        license = Preconditions.checkNotNull(builder_.license, "Unexpected null field: license");
    }

    @Override
    public boolean equals(final Object other_) {
        if (other_ == this) {
            return true;
        }
        if (!(other_ instanceof WidevineLicenseResource)) {
            return false;
        }

        final WidevineLicenseResource other = (WidevineLicenseResource) other_;
        // Equal only when both metadata and license match; metadata equality in turn compares its
        // own three fields.
        return !(!Objects.equal(metadata, other.metadata)
                || !Objects.equal(license, other.license)
        );
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so the position-dependence of license
        // carries over to the hash.
        return Arrays.hashCode(new Object[] {metadata, license});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("metadata", metadata);
        helper.add("license", license);
        return helper.toString();
    }

    // =================================================================================================================

    public static class Builder
    {
        /**
         * The parser fills these one at a time. A field stays null when it is missing, JSON null,
         * or fails to parse.
         */
        public WidevineLicenseMetadata metadata;
        public ByteBuffer license;
    }

    public static class Parser extends JacksonJsonParserBase<WidevineLicenseResource>
    {
        private final WidevineLicenseMetadata.Parser mWidevineLicenseMetadataParser;
        private final SimpleParsers.BlobParser mWidevineLicenseParser;

        /**
         * Creates a new JacksonJsonParserBase
         */
        public Parser(final ObjectMapper objectMapper_) {
            super(objectMapper_);
            // The nested metadata parser is created once here and reused across calls, while the
            // blob parser is the shared singleton instance.
            mWidevineLicenseMetadataParser = new WidevineLicenseMetadata.Parser(objectMapper_);
            mWidevineLicenseParser = SimpleParsers.BlobParser.INSTANCE;
        }

        @Override
        public WidevineLicenseResource parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy metric = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace sits in finally, so the trace closes even when parsing throws.
            Object traceId = metric.beginTrace("WidevineLicenseResource:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                metric.endTrace(traceId);
            }
        }

        private WidevineLicenseResource parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "WidevineLicenseResource");
            final WidevineLicenseResource.Builder builder = new WidevineLicenseResource.Builder();
            Iterator <String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                String fieldName = fieldNameIter.next();
                JsonNode subNode = node.get(fieldName);
                try {
                    // Unknown names are ignored. A JSON null stores null so that the
                    // required-field checks below report it.
                    switch (fieldName) {
                        case "metadata": {
                            builder.metadata = subNode.isNull() ? null : mWidevineLicenseMetadataParser.parse(subNode);
                            break;
                        }
                        case "license": {
                            builder.license = subNode.isNull() ? null : mWidevineLicenseParser.parse(subNode);
                            break;
                        }
                    }
                }
                catch(JsonContractException ex_) {
                    // Only JsonContractException is logged and swallowed, which leaves the field
                    // as it was; other IOExceptions end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex_, fieldName + " failed to parse when parsing WidevineLicenseResource so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These are checked after the loop, so field order in the JSON does not matter, and a
            // failure reported above still ends here if the field stayed null.
            JsonParsingUtils.checkNotNull(builder.metadata, this, "metadata");
            JsonParsingUtils.checkNotNull(builder.license, this, "license");

            return new WidevineLicenseResource(builder);
        }

        @Override
        public WidevineLicenseResource parse(JsonParser streamParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy metric = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceId = metric.beginTrace("WidevineLicenseResource:Parse");
            try {
                return parseInternal(streamParser);
            }
            finally {
                metric.endTrace(traceId);
            }
        }

        private WidevineLicenseResource parseInternal(JsonParser streamParser) throws IOException, JsonParseException, JsonContractException {
            final WidevineLicenseResource.Builder builder = new WidevineLicenseResource.Builder();

            // The caller must leave the parser on this object's START_OBJECT token; the loop then
            // runs while JsonValidator.isInsideObject accepts each next token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, streamParser.getCurrentToken(), streamParser);
            while (JsonValidator.isInsideObject(streamParser.nextToken())) {
                if (streamParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = streamParser.getCurrentName();
                    // Advances onto the value before dispatch, so each child parser sees the
                    // value's first token, such as START_OBJECT for metadata.
                    streamParser.nextToken();
                    final JsonToken token = streamParser.getCurrentToken();
                    try {
                        // A repeated name overwrites the earlier value in the builder, including
                        // with null.
                        switch (fieldName) {
                            case "metadata": {
                                builder.metadata = token == JsonToken.VALUE_NULL ? null : mWidevineLicenseMetadataParser.parse(streamParser);
                                break;
                            }
                            case "license": {
                                builder.license = token == JsonToken.VALUE_NULL ? null : mWidevineLicenseParser.parse(streamParser);
                                break;
                            }
                            default: {
                                // skipChildren consumes the nested object or array of an unknown
                                // field, so the following nextToken reaches the next field name
                                // instead of a token inside the skipped value.
                                streamParser.skipChildren();
                            }
                        }
                    }
                    catch(JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing WidevineLicenseResource so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // The same required-field rule as the tree path applies once the object is fully
            // consumed.
            JsonParsingUtils.checkNotNull(builder.metadata, this, "metadata");
            JsonParsingUtils.checkNotNull(builder.license, this, "license");

            return new WidevineLicenseResource(builder);
        }
    }
}
