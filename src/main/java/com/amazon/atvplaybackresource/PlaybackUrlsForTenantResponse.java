/*
 * Holds a response that may carry an error, a list of playback URL sets, both or neither, and
 * reads it from JSON. The nested Parser accepts either a Jackson tree node or a streaming parser,
 * fills a mutable Builder one field at a time, and passes it to the private constructor, which
 * wraps each value in a Guava Optional. If a field's value breaks the JSON contract, the failure
 * is reported and the field is left unset, so the rest of the response is still built. Unknown
 * fields are ignored.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.urlvending.PlaybackUrls;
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

public class PlaybackUrlsForTenantResponse {
    /**
     * Absent when the JSON has no "error" key, sets it to null, or its value fails to parse.
     */
    public final Optional<PRSException> error;

    /**
     * List of PlaybackUrls
     */
    public final Optional<ImmutableList<PlaybackUrls>> playbackUrlsList;

    /**
     * Nulls in the builder become absent Optionals, so parsing {} gives two absent fields rather
     * than nulls. The builder is read only here, so assigning its fields later does not change the
     * built object.
     */
    private PlaybackUrlsForTenantResponse(final Builder builder) {
        this.error = Optional.fromNullable(builder.error);
        this.playbackUrlsList = Optional.fromNullable(builder.playbackUrlsList);
    }

    /**
     * Builder for {@code {@link PlaybackUrlsForTenantResponse}}.
     */
    public static class Builder {
        /**
         * Public and mutable; null means unset.
         */
        public PRSException error;

        public ImmutableList<PlaybackUrls> playbackUrlsList;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PlaybackUrlsForTenantResponse)) {
            return false;
        }

        final PlaybackUrlsForTenantResponse other = (PlaybackUrlsForTenantResponse) obj;
        // Guava Optional equality compares the wrapped values. Two responses are equal when each
        // field is absent in both or holds equal values in both.
        return Objects.equal(error, other.error)
                && Objects.equal(playbackUrlsList, other.playbackUrlsList);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[] {
                error,
                playbackUrlsList
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("error", error);
        helper.add("playbackUrlsList", playbackUrlsList);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<PlaybackUrlsForTenantResponse> {
        /**
         * Built from a PlaybackUrls.Parser, which handles the elements of the JSON array.
         */
        private final ListParser<PlaybackUrls> mPlaybackUrlsListParser;
        private final PRSException.Parser mPRSExceptionParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPlaybackUrlsListParser = ListParser.<PlaybackUrls>newParser(new PlaybackUrls.Parser(objectMapper));
            this.mPRSExceptionParser = new PRSException.Parser(objectMapper);
        }

        private PlaybackUrlsForTenantResponse parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // A root that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "PlaybackUrlsForTenantResponse");
            final Builder builder = new Builder();

            final Iterator<String> rootNodeItr = rootNode.fieldNames();
            while (rootNodeItr.hasNext()) {
                final String currentField = rootNodeItr.next();
                final JsonNode fieldNode = rootNode.get(currentField);

                try {
                    switch (currentField) {
                        case "error":
                            // An explicit JSON null is treated the same as a missing key and is
                            // never passed to the sub-parser.
                            builder.error = fieldNode.isNull() ? null : this.mPRSExceptionParser.parse(fieldNode);
                            break;
                        case "playbackUrlsList":
                            builder.playbackUrlsList = fieldNode.isNull() ? null : this.mPlaybackUrlsListParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught. It is reported through
                    // ServiceTypesProxy and the field keeps its prior value, so a malformed
                    // "error" still lets "playbackUrlsList" come back. IOException propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            currentField + " failed to parse when parsing PlaybackUrlsForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PlaybackUrlsForTenantResponse(builder);
        }

        @Override
        public PlaybackUrlsForTenantResponse parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace even when parsing throws, so every beginTrace has a
            // matching endTrace.
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "PlaybackUrlsForTenantResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Override
        public PlaybackUrlsForTenantResponse parse(final JsonNode rootNode)
                throws IOException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace(
                    "PlaybackUrlsForTenantResponse:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        private PlaybackUrlsForTenantResponse parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller has already positioned the parser on the START_OBJECT token
            // of this response.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass advances one token until JsonValidator reports the object has closed; only
            // FIELD_NAME tokens are acted on.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken tokenType = jp.getCurrentToken();

                if (tokenType == JsonToken.FIELD_NAME) {
                    final String currentField = jp.getCurrentName();
                    // Steps from the field name to its value, so the null test and the sub-parsers
                    // see the value token.
                    jp.nextToken();

                    try {
                        switch (currentField) {
                            case "error":
                                builder.error = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : this.mPRSExceptionParser.parse(jp);
                                break;
                            case "playbackUrlsList":
                                builder.playbackUrlsList = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : this.mPlaybackUrlsListParser.parse(jp);
                                break;
                            default:
                                // For an unknown field holding an object or array, skipChildren
                                // jumps to its closing token, so the next nextToken lands on the
                                // following field name. For a scalar it does nothing.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                currentField + " failed to parse when parsing PlaybackUrlsForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return new PlaybackUrlsForTenantResponse(builder);
        }
    }
}
