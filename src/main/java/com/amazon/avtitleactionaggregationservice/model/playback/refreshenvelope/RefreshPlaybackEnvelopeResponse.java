/*
 * Holds an immutable pair of optional values, a PlaybackExperience and a
 * RefreshPlaybackEnvelopeUnavailableReason enum value, and builds it from JSON. The nested Parser
 * reads either a streaming JsonParser or a JsonNode tree and fills a mutable Builder one field at
 * a time. It then hands the Builder to the private constructor, which wraps each value in an
 * Optional. Both public parse methods open a trace on the ServiceTypesProxy singleton and close it
 * in a finally block. A JsonContractException on one field is reported to the proxy and parsing
 * goes on, so a partly bad payload still yields a response with that field absent.
 */
package com.amazon.avtitleactionaggregationservice.model.playback.refreshenvelope;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avtitleactionaggregationservice.model.detailpage.playback.PlaybackExperience;
import com.amazon.avtitleactionaggregationservice.model.detailpage.playback.refreshenvelope.RefreshPlaybackEnvelopeUnavailableReason;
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

public class RefreshPlaybackEnvelopeResponse {
    public final Optional<PlaybackExperience> playbackExperience;
    public final Optional<RefreshPlaybackEnvelopeUnavailableReason> refreshPlaybackEnvelopeUnavailableReason;

    /**
     * A null Builder field becomes Optional.absent(), so neither public field is ever null.
     */
    private RefreshPlaybackEnvelopeResponse(final Builder builder) {
        playbackExperience = Optional.fromNullable(builder.playbackExperience);
        refreshPlaybackEnvelopeUnavailableReason = Optional.fromNullable(builder.refreshPlaybackEnvelopeUnavailableReason);
    }

    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof RefreshPlaybackEnvelopeResponse)) { return false; }

        final RefreshPlaybackEnvelopeResponse refreshPlaybackEnvelopeResponse = (RefreshPlaybackEnvelopeResponse) obj;
        // True only when both fields match; Optional equality compares the wrapped values, so two
        // absent fields count as equal.
        return !(!Objects.equal(playbackExperience, refreshPlaybackEnvelopeResponse.playbackExperience) ||
                !Objects.equal(refreshPlaybackEnvelopeUnavailableReason, refreshPlaybackEnvelopeResponse.refreshPlaybackEnvelopeUnavailableReason));
    }

    
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[]{playbackExperience, refreshPlaybackEnvelopeUnavailableReason});
    }

    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);

        stringHelper.add("playbackExperience", playbackExperience);
        stringHelper.add("refreshPlaybackEnvelopeUnavailableReason", refreshPlaybackEnvelopeUnavailableReason);

        return stringHelper.toString();
    }

    
    public static class Parser extends JacksonJsonParserBase<RefreshPlaybackEnvelopeResponse> {

        
        private final PlaybackExperience.Parser mPlaybackExperienceParser;
        /**
         * Turns a JSON value into a RefreshPlaybackEnvelopeUnavailableReason constant.
         */
        private final EnumParser<RefreshPlaybackEnvelopeUnavailableReason> mRefreshPlaybackEnvelopeUnavailableReasonParser;

        
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mPlaybackExperienceParser = new PlaybackExperience.Parser(mapper);
            this.mRefreshPlaybackEnvelopeUnavailableReasonParser = new EnumParser<>(RefreshPlaybackEnvelopeUnavailableReason.class);
        }

        
        private RefreshPlaybackEnvelopeResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must already have moved the parser onto the object's opening token; this
            // method does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass reads one token, and the loop ends once JsonValidator.isInsideObject
            // returns false for it.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Only field names start a field; any other token at this point is passed over.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = parser.getCurrentName();
                // Steps from the field name onto its value, so the null check and the sub-parser
                // both see the value token.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    final Object currentObject;
                    switch (currentName) {
                        case "playbackExperience":
                            // A JSON null leaves the Builder field null, which the constructor
                            // turns into absent. A repeated key overwrites the earlier value.
                            currentObject = currentToken == JsonToken.VALUE_NULL ? null : mPlaybackExperienceParser.parse(parser);
                            builder.playbackExperience = (PlaybackExperience) currentObject;
                            // The continue statement returns straight to the loop, so a known
                            // field never reaches the skipChildren call in the default branch.
                            continue;

                        case "refreshPlaybackEnvelopeUnavailableReason":
                            currentObject = currentToken == JsonToken.VALUE_NULL ? null : mRefreshPlaybackEnvelopeUnavailableReasonParser.parse(parser);
                            builder.refreshPlaybackEnvelopeUnavailableReason = (RefreshPlaybackEnvelopeUnavailableReason) currentObject;
                            continue;

                        default:
                            // For an unknown field holding an object or array, skipChildren passes
                            // over the whole value, so its inner names are not read as this
                            // object's fields. For {"x":{"playbackExperience":null}}, the nested
                            // key is skipped and playbackExperience stays absent.
                            parser.skipChildren();
                    }
                } catch (final JsonContractException ex) {
                    // The failing field keeps whatever the Builder already held, which is null
                    // unless the same key appeared earlier.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing RefreshPlaybackEnvelopeResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new RefreshPlaybackEnvelopeResponse(builder);
        }

        
        @Override
        public RefreshPlaybackEnvelopeResponse parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name ends in "ParseTree" here and in "Parse" for the streaming method, so
            // the two input paths can be told apart.
            final Object currentTrace = serviceTypesProxy.beginTrace("RefreshPlaybackEnvelopeResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(currentTrace);
            }
        }

        
        @Override
        public RefreshPlaybackEnvelopeResponse parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object currentTrace = serviceTypesProxy.beginTrace("RefreshPlaybackEnvelopeResponse:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(currentTrace);
            }
        }

        
        private RefreshPlaybackEnvelopeResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "RefreshPlaybackEnvelopeResponse");

            final Builder builder = new Builder();
            // Unlike the streaming path, an unknown name simply falls through the switch, because
            // the tree already holds each value separately and nothing has to be skipped.
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String currentName = iterator.next();
                final JsonNode currentNode = node.get(currentName);
                try {
                    final Object currentObject;
                    switch (currentName) {
                        case "playbackExperience":
                            // A JSON null leaves the field null, which becomes absent in the built
                            // response.
                            currentObject = currentNode.isNull() ? null : mPlaybackExperienceParser.parse(currentNode);
                            builder.playbackExperience = (PlaybackExperience) currentObject;
                            break;

                        case "refreshPlaybackEnvelopeUnavailableReason":
                            currentObject = currentNode.isNull() ? null : mRefreshPlaybackEnvelopeUnavailableReasonParser.parse(currentNode);
                            builder.refreshPlaybackEnvelopeUnavailableReason = (RefreshPlaybackEnvelopeUnavailableReason) currentObject;
                            break;

                    }
                } catch (final JsonContractException ex) {
                    // Same reporting as the streaming path: the field is dropped and the remaining
                    // names are still processed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentName + " failed to parse when parsing RefreshPlaybackEnvelopeResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new RefreshPlaybackEnvelopeResponse(builder);
        }
    }

    /**
     * A mutable holder where null means absent. The constructor reads its fields only once, so
     * changing a Builder after it has been used does not affect a response already built from it.
     */
    public static class Builder {

        
        public PlaybackExperience playbackExperience;
        public RefreshPlaybackEnvelopeUnavailableReason refreshPlaybackEnvelopeUnavailableReason;
    }
}
