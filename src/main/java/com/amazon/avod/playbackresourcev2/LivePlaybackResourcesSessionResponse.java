/*
 * Holds the session section of the live playback resources response, which carries only an
 * optional token string, and parses it from either a Jackson tree or a streaming parser. Both
 * paths set the Builder's one field and pass the Builder to the constructor, which wraps the token
 * in an Optional. A missing key, a JSON null, or a JsonContractException from the string parser
 * leaves the token absent; a failure is reported and parsing continues with the next key.
 */
package com.amazon.avod.playbackresourcev2;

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
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Session response field definitions.
 * Will be used by {@link LivePlaybackResourcesResponse}
 * to parse out individual fields' data corresponding to that json node.
 */
public class LivePlaybackResourcesSessionResponse {

    /**
     * Absent when the "token" key was missing, its value was JSON null, or it failed to parse as a
     * string.
     */
    public final Optional<String> mToken;

    /**
     * The builder must be non-null; reading its field from a null builder throws
     * NullPointerException.
     */
    public LivePlaybackResourcesSessionResponse(@Nonnull final LivePlaybackResourcesSessionResponse.Builder builder) {
        mToken = Optional.fromNullable(builder.mToken);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("token", mToken)
                .toString();
    }

    /**
     * Builder for {@link LivePlaybackResourcesSessionResponse}
     */
    @NotThreadSafe
    public static class Builder {

        public String mToken;

    }

    /**
     * Parser to convert {@link com.fasterxml.jackson.databind.JsonNode} to {@link LivePlaybackResourcesSessionResponse}
     */
    public static class Parser extends PlaybackResourcesParserBase<LivePlaybackResourcesSessionResponse> {
        private static final String TOKEN_KEY = "token";

        /**
         * A shared singleton string parser, used by both parse paths.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, LivePlaybackResourcesSessionResponse.class);
        }

        @Override
        public LivePlaybackResourcesSessionResponse parseInternal(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException {
            // A session value that is not an object fails here, outside the per-field try. When
            // this is called from LivePlaybackResourcesResponse, that parser catches the
            // JsonContractException and leaves the session section absent.
            JsonParsingUtils.throwIfNotObject(rootNode, LivePlaybackResourcesSessionResponse.class.getSimpleName());

            final Builder livePlaybackResourcesSessionResponseBuilder = new Builder();

            // Iterate through all fields and parse if expected. Ignore unknown fields.
            final Iterator<String> fieldNamesIter = rootNode.fieldNames();
            while (fieldNamesIter.hasNext()) {
                final String property = fieldNamesIter.next();

                final JsonNode fieldNode = rootNode.get(property);
                try {
                    // Only "token" is read; any other key is ignored without error.
                    if (property.equals(TOKEN_KEY)) {
                        livePlaybackResourcesSessionResponseBuilder.mToken = fieldNode.isNull()
                                ? null
                                : mStringParser.parse(fieldNode);
                    }
                } catch (final JsonContractException parseException) {
                    // If optional field parse failure, log and allow rest of the fields to be
                    // fully populated.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException,  property
                            + " failed to parse LivePlaybackResourcesSessionResponse"
                            + "so we may drop this from the response (if field was required)."
                            + "Will try to continue parsing.");
                }
            }
            return new LivePlaybackResourcesSessionResponse(livePlaybackResourcesSessionResponseBuilder);
        }

        @Override
        public LivePlaybackResourcesSessionResponse parseInternal(@Nonnull final JsonParser parser)
                throws IOException {
            final Builder livePlaybackResourcesSessionResponseBuilder = new Builder();

            // The caller must already have moved the parser onto the value's START_OBJECT, as
            // LivePlaybackResourcesResponse does before it delegates.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken token = parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    String property = parser.getCurrentName();
                    // Moves onto the value so a JSON null can be caught before the string parser
                    // is called.
                    JsonToken valueToken = parser.nextToken();
                    try {
                        if (property.equals(TOKEN_KEY)) {
                            livePlaybackResourcesSessionResponseBuilder.mToken
                                    = (valueToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mStringParser.parse(parser);
                        } else {
                            // Skips nested objects or arrays under unknown keys so their contents
                            // are not read as session fields.
                            parser.skipChildren();
                        }
                    } catch (final JsonContractException parseException) {
                        // If optional field parse failure, log and allow rest of the fields to be
                        // fully populated.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(parseException, property
                                + " failed to parse LivePlaybackResourcesSessionResponse"
                                + "so we may drop this from the response (if field was required)."
                                + "Will try to continue parsing.");
                    }
                }
                // Continues until JsonValidator.isInsideObject reports that the session object has
                // ended, leaving the outer parser to advance past it.
                token = parser.nextToken();
            }
            return new LivePlaybackResourcesSessionResponse(livePlaybackResourcesSessionResponseBuilder);
        }
    }
}
