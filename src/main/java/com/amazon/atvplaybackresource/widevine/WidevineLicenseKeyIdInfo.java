/*
 * Carries the Widevine key IDs for a license and reads them from JSON: a required list of content
 * key IDs and an optional HDCP test key ID. The nested Parser fills a mutable Builder from either
 * a streaming JsonParser or a JsonNode tree. It checks that contentKeyIds was set, then calls the
 * private constructor, which only code inside this class can reach. Each parse entry point opens a
 * trace span and closes it in a finally block. A field whose value fails to parse is reported and
 * skipped, so only a missing, null or failed contentKeyIds stops the parse.
 */
package com.amazon.atvplaybackresource.widevine;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Contains the KeyId information associated with the widevine PO.
 */
public class WidevineLicenseKeyIdInfo {
    /**
     * The keyId used for trouble shooting HDCP issues. If the optional is empty, then the hdcpTestKeyId does not
     * exist.
     */
    public final Optional<String> hdcpTestKeyId;

    /**
     * An array of widevine keyIds.
     */
    public final ImmutableList<String> contentKeyIds;

    /**
     * Constructs a new instance.
     */
    private WidevineLicenseKeyIdInfo(final Builder builder) {
        // A null hdcpTestKeyId becomes Optional.absent(), whether the field was absent or an
        // explicit JSON null. The list is only checked for null, so an empty list is accepted.
        this.hdcpTestKeyId = Optional.fromNullable(builder.hdcpTestKeyId);
        this.contentKeyIds = Preconditions.checkNotNull(builder.contentKeyIds, "Unexpected null field: contentKeyIds");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof WidevineLicenseKeyIdInfo)) {
            return false;
        }
        final WidevineLicenseKeyIdInfo other = (WidevineLicenseKeyIdInfo)o;
        // Both fields compare by contents. ImmutableList compares element by element in order, so
        // the same key IDs in a different order make two instances unequal.
        return Objects.equal(hdcpTestKeyId, other.hdcpTestKeyId)
               && Objects.equal(contentKeyIds, other.contentKeyIds)
                ;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping equal instances on equal hash codes.
        return Arrays.hashCode(new Object[] {
            hdcpTestKeyId
            , contentKeyIds
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("hdcpTestKeyId", hdcpTestKeyId);
        helper.add("contentKeyIds", contentKeyIds);
        return helper.toString();
    }

    /**
     * Both fields start null. contentKeyIds must be set before the constructor runs; hdcpTestKeyId
     * may stay null.
     */
    public static class Builder {
        public String hdcpTestKeyId;
        public ImmutableList<String> contentKeyIds;
    }

    /**
     * Parses the JSON representation of {@link WidevineLicenseKeyIdInfo}.
     */
    public static class Parser extends JacksonJsonParserBase<WidevineLicenseKeyIdInfo> {
        /**
         * {@link Parser} for the <code>contentKeyIds</code> collection.
         */
        private final ListParser<String> mWidevineKeyIdCollectionParser;

        /**
         * {@link Parser} for the <code>hdcpTestKeyId</code> field.
         */
        private final SimpleParsers.StringParser mWidevineKeyIdParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // One StringParser singleton serves two roles: the parser for hdcpTestKeyId and the
            // element parser wrapped by the ListParser. Every list element is therefore read the
            // same way as the single key ID.
            final SimpleParsers.StringParser parser = SimpleParsers.StringParser.INSTANCE;
            mWidevineKeyIdCollectionParser = ListParser.newParser(parser);
            mWidevineKeyIdParser = parser;
        }

        /**
         * Tree variant: visits each field name of the object node. Unrecognised names hit the
         * default branch and are ignored without any skipping.
         */
        private WidevineLicenseKeyIdInfo parseInternal(final JsonNode objectNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(objectNode, "WidevineLicenseKeyIdInfo");
            final Builder builder = new Builder();

            for (Iterator<String> it = objectNode.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldValueNode = objectNode.get(fieldName);

                try {
                    switch (fieldName) {
                    case "hdcpTestKeyId":
                        // An explicit null here gives the same result as leaving the field out.
                        builder.hdcpTestKeyId = fieldValueNode.isNull() ? null : mWidevineKeyIdParser.parse(fieldValueNode);
                        break;
                    case "contentKeyIds":
                        // An explicit null leaves contentKeyIds null, and the check after the loop
                        // rejects it.
                        builder.contentKeyIds = fieldValueNode.isNull() ? null : mWidevineKeyIdCollectionParser.parse(fieldValueNode);
                        break;
                    default:
                        break;
                    }

                } catch (final JsonContractException e) {
                    // The failure is reported and parsing continues. The builder field keeps its
                    // previous value, which is null unless it was set earlier.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing WidevineLicenseKeyIdInfo so we may drop this from the "
                                + "response (if field was required). Will try to continue parsing.");
                }
            }

            // Checked after the loop so that an absent, null or unparsable contentKeyIds is
            // reported by the parser before the constructor's Preconditions check is reached.
            JsonParsingUtils.checkNotNull(builder.contentKeyIds, this, "contentKeyIds");

            return new WidevineLicenseKeyIdInfo(builder);
        }

        @Override
        public WidevineLicenseKeyIdInfo parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            // endTrace sits in finally, so the span is closed even when parsing throws.
            Object tr = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("WidevineLicenseKeyIdInfo:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tr);
            }
        }

        /**
         * @see #parse(JsonParser)
         */
        @Override
        public WidevineLicenseKeyIdInfo parse(final JsonNode objectNode) throws IOException, JsonContractException
        {
            Object tr = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("WidevineLicenseKeyIdInfo:ParseTree");
            try
            {
                return parseInternal(objectNode);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tr);
            }
        }

        /**
         * Streaming variant: expects the current token to be START_OBJECT. It consumes tokens
         * until isInsideObject reports the end of that object.
         */
        private WidevineLicenseKeyIdInfo parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // We will never be invoked except on start of the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    // Only field names are handled here; anything else is skipped
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                parser.nextToken(); // Advance to the field value
                token = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "hdcpTestKeyId":
                        builder.hdcpTestKeyId = token == JsonToken.VALUE_NULL ? null : mWidevineKeyIdParser.parse(parser);
                        break;
                    case "contentKeyIds":
                        builder.contentKeyIds = token == JsonToken.VALUE_NULL ? null : mWidevineKeyIdCollectionParser.parse(parser);
                        break;
                    default:
                        // skipChildren jumps over a nested object or array under an unknown name,
                        // so the loop's next nextToken reaches the following field name. For a
                        // scalar value it is a no-op.
                        parser.skipChildren();
                        break;
                    }

                } catch (final JsonContractException e) {
                    // When a key repeats, a successful later value overwrites the earlier one. A
                    // failed later value leaves the earlier one in place.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing WidevineLicenseKeyIdInfo so we may drop this from the "
                                + "response (if field was required). Will try to continue parsing.");
                }
            }

            // The streaming path enforces the same requirement: contentKeyIds must be non-null
            // once the object ends.
            JsonParsingUtils.checkNotNull(builder.contentKeyIds, this, "contentKeyIds");

            return new WidevineLicenseKeyIdInfo(builder);
        }
    }
}
