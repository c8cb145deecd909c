/*
 * Models a batch request that holds an optional encrypted marketplace id and an optional list of
 * vcid strings, and reads it from JSON. Parser fills a mutable Builder field by field and passes
 * it to the private constructor, which wraps each value in Optional, so a missing key and a JSON
 * null both end up absent. There are two parsing paths: a streaming path over JsonParser tokens
 * and a tree path over JsonNode. Each path is wrapped in a trace begin/end pair. A field whose
 * value fails its contract is reported and left unset while parsing continues; I/O and syntax
 * errors still propagate to the caller.
 */
package com.amazon.atvtransitiontimecodeservice;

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

/**
 * Batch request carrying an encrypted marketplace id and a list of vcids.
 */
public class TTSBatchRequest {
    /**
     * Absent when the key was missing, was JSON null, or failed to parse; the Optional itself is
     * never null.
     */
    public final Optional<String> encryptedMarketplaceId;
    public final Optional<ImmutableList<String>> vcids;

    /**
     * The constructor is private and Builder has no build method, so in this code only Parser
     * creates instances.
     */
    private TTSBatchRequest(final Builder builder) {
        this.encryptedMarketplaceId = Optional.fromNullable(builder.encryptedMarketplaceId);
        this.vcids = Optional.fromNullable(builder.vcids);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof TTSBatchRequest)) {
            return false;
        }

        final TTSBatchRequest rhs = (TTSBatchRequest)obj;
        // Compares the Optional wrappers, so absent equals absent and present values compare by
        // content; a present empty list is not equal to absent.
        return Objects.equal(this.encryptedMarketplaceId, rhs.encryptedMarketplaceId) &&
                Objects.equal(this.vcids, rhs.vcids);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the two consistent; with
        // field hashes a and b the result is 31 * (31 + a) + b.
        return Arrays.hashCode(new Object[]{
                this.encryptedMarketplaceId,
                this.vcids,
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("encryptedMarketplaceId", this.encryptedMarketplaceId);
        toStringHelper.add("vcids", this.vcids);
        return toStringHelper.toString();
    }

    /**
     * Builder to aid with the creation of TTSBatchRequest. Refer
     * {@link com.amazon.atvtransitiontimecodeservice.TTSBatchRequest} for more information.
     */
    public static class Builder {

        /**
         * Public and mutable; null here becomes absent in the built object.
         */
        public String encryptedMarketplaceId;
        public ImmutableList<String> vcids;

        public Builder() {
        }
    }

    /**
     * Parses objects of type TTSBatchRequest.
     */
    public static class Parser extends JacksonJsonParserBase<TTSBatchRequest> {
        /**
         * Built once per Parser and reused on every call; it applies the shared string parser to
         * each list element.
         */
        private final ListParser<String> mvcidListParser;
        private final SimpleParsers.StringParser mencryptedMarketplaceIdParser;

        /**
         * @param mapper An object mapper used to parse JSON at the level of the fields inside the object of
         * TTSBatchRequest.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mvcidListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mencryptedMarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public TTSBatchRequest parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            // endTrace sits in finally, so the trace is closed even when parseInternal throws.
            final Object methodTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "TTSBatchRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTraceToken);
            }
        }

        @Override
        public TTSBatchRequest parse(final JsonNode root) throws IOException,
                JsonContractException {
            final Object methodTraceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "TTSBatchRequest:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(methodTraceToken);
            }
        }

        /**
         * Walks only the object's own keys, so nested keys are never visited; unknown keys hit
         * continue, which also bypasses the catch.
         */
        private TTSBatchRequest parseInternal(final JsonNode root) throws IOException,
                JsonContractException {
            // Rejects a non-object root before any builder is created.
            JsonParsingUtils.throwIfNotObject(root, "TTSBatchRequest");

            final TTSBatchRequest.Builder builder = new TTSBatchRequest.Builder();
            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "encryptedMarketplaceId":
                            // An explicit JSON null sets null, which gives an absent field rather
                            // than a parse error.
                            builder.encryptedMarketplaceId =
                                    fieldNode.isNull()
                                            ? null
                                            : mencryptedMarketplaceIdParser.parse(fieldNode);
                            break;
                        case "vcids":
                            builder.vcids =
                                    fieldNode.isNull()
                                            ? null
                                            : mvcidListParser.parse(fieldNode);
                            break;
                        default:
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // The assignment never ran, so the builder field keeps its earlier value (null
                    // unless set before), and the loop moves on to the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                            "when parsing TTSBatchRequest so we may drop this from the response (if field was " +
                            "required). Will try to continue parsing.");
                }
            }

            // A request such as {} returns with both fields absent.
            return new TTSBatchRequest(builder);
        }

        /**
         * Called by parse(JsonParser jp) to do the actual work of parsing underlying JSON.
         */
        private TTSBatchRequest parseInternal(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must have the parser positioned on the object's
            // START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            // Each pass starts on a token inside the object; only FIELD_NAME tokens are acted on,
            // and any other token is passed over.
            while (JsonValidator.isInsideObject(token))
            {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, which the switch then reads.
                    jp.nextToken();

                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "encryptedMarketplaceId":
                                builder.encryptedMarketplaceId = currentToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mencryptedMarketplaceIdParser.parse(jp);
                                break;
                            case "vcids":
                                // A key repeated in the stream is assigned again, so the last good
                                // occurrence wins; a later occurrence that fails leaves the
                                // earlier value in place.
                                builder.vcids = currentToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mvcidListParser.parse(jp);
                                break;
                            default:
                                // Skip down to our level so we don't accidentally parse a field that
                                // happens to have the same name as one of ours
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                                "when parsing TTSBatchRequest so we may drop this from the response (if field was " +
                                "required). Will try to continue parsing.");
                    }
                }
                // Steps past the value; this lands on the next field name only if the value parser
                // or skipChildren left the cursor on the value's last token.
                token = jp.nextToken();
            }

            return new TTSBatchRequest(builder);
        }
    }
}
