/*
 * Turns a JSON object into an immutable SyeUrlsResponseData holding an optional syeFulfillment
 * string and an optional nested SyeUrls. Its Parser follows the same pattern as SyeUrls.Parser:
 * tree and streaming entry points each wrap a private parseInternal in a trace, fill a Builder,
 * and build the result with every value wrapped in Optional. The syeUrls value is passed to a
 * SyeUrls.Parser made with the same ObjectMapper, which absorbs failures of its own fields; a
 * JsonContractException from the nested parse as a whole is caught here and leaves syeUrls absent.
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

public class SyeUrlsResponseData {
    /**
     * Absent when the key was missing, was JSON null, or was rejected by its parser.
     */
    public final Optional<String> syeFulfillment;
    public final Optional<SyeUrls> syeUrls;

    /** Don't use directly: use {@link Builder} */
    private SyeUrlsResponseData(Builder builder) {
        // Null builder values become Optional.absent(), so an untouched Builder gives both fields
        // absent.
        this.syeFulfillment = Optional.fromNullable(builder.syeFulfillment);
        this.syeUrls = Optional.fromNullable(builder.syeUrls);
    }

    /**
     * Mutable staging area; fields start as null and a later value for the same key replaces an
     * earlier one.
     */
    public static class Builder {
        public String syeFulfillment;
        public SyeUrls syeUrls;
    }

    public static class Parser extends JacksonJsonParserBase<SyeUrlsResponseData> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // One nested SyeUrls.Parser is kept for the life of this parser and reused on every
            // call.
            mSyeUrlsParser = new SyeUrls.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private final SyeUrls.Parser mSyeUrlsParser;

        private final SimpleParsers.StringParser mStringParser;

        /**
         * Tree path; unknown keys are ignored without any skipping, since the tree is already
         * built.
         */
        private SyeUrlsResponseData parseInternal(final JsonNode rootNode)
            throws IOException, JsonContractException {
            // A root that is not an object fails the whole parse, as this check sits outside the
            // per-field try block.
            JsonParsingUtils.throwIfNotObject(rootNode, "SyeUrlsResponseData");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case "syeFulfillment":
                        builder.syeFulfillment = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "syeUrls":
                        // The nested tree parse opens its own "SyeUrls:ParseTree" trace inside
                        // this one, and a JsonContractException from it lands in the catch below,
                        // leaving syeUrls unset.
                        builder.syeUrls = fieldNode.isNull() ? null : mSyeUrlsParser.parse(fieldNode);
                        break;
                    default:
                        // just ignore unknown fields
                    }
                } catch (final JsonContractException e) {
                    // catch exceptions for each field so that we can still construct some form of the object if a single field type does
                    // not match its schema (if it's required, things will be messed up anyway but we don't want to fail the whole parsing
                    // process because of one error).
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed " +
                            "to parse when parsing SyeUrlsResponseData so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            return new SyeUrlsResponseData(builder);
        }

        @Override
        public SyeUrlsResponseData parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace ends in the finally block, covering both a normal return and any
            // exception.
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SyeUrlsResponseData:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Override
        public SyeUrlsResponseData parse(final JsonNode rootNode) throws IOException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SyeUrlsResponseData:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        private SyeUrlsResponseData parseInternal(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on START_OBJECT; otherwise the whole parse fails
            // before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken inToken; JsonValidator.isInsideObject(inToken = jp.nextToken());) {
                if (inToken != JsonToken.FIELD_NAME) {
                    continue; // not a field name, this is not expected since we're handling one struct
                }
                final String fieldName = jp.getCurrentName();
                // Moves onto the value; for syeUrls this is the nested START_OBJECT, which
                // SyeUrls.Parser requires as its current token.
                jp.nextToken(); // field name consumed
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "syeFulfillment":
                        builder.syeFulfillment = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                        break;
                    case "syeUrls":
                        builder.syeUrls = currentToken == JsonToken.VALUE_NULL ? null : mSyeUrlsParser.parse(jp);
                        break;
                    default:
                        // just ignore unknown fields
                        jp.skipChildren();
                    }
                }  catch (final JsonContractException e) {
                    // catch exceptions for each field so that we can still construct some form of the object if a single field type does
                    // not match its schema (if it's required, things will be messed up anyway but we don't want to fail the whole parsing
                    // process because of one error).
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed " +
                            "to parse when parsing SyeUrlsResponseData so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            // Built even when a field failed, so either field may be absent despite being present
            // in the input.
            return new SyeUrlsResponseData(builder);
        }
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
            .add("syeFulfillment", syeFulfillment)
            .add("syeUrls", syeUrls);
        return helper.toString();
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SyeUrlsResponseData)) {
            return false;
        }
        final SyeUrlsResponseData that = (SyeUrlsResponseData)object;
        // Equality goes through Optional equality, so nested SyeUrls values are compared with
        // SyeUrls.equals over all six of its fields.
        return Objects.equal(this.syeFulfillment, that.syeFulfillment) &&
                Objects.equal(this.syeUrls, that.syeUrls);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal objects share a hash code; the nested
        // SyeUrls contributes its own hashCode.
        return Arrays.hashCode(new Object[] {
                syeFulfillment,
                syeUrls
            });
    }
}
