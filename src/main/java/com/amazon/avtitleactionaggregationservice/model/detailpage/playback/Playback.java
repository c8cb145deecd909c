/*
 * Models an asset's playback information as five optional sub-objects: eligibility, entitlement
 * details, playback experience, metadata and bookmark. It parses them from JSON. The Builder
 * collects the parts and the private constructor freezes them into Optionals. The nested Parser
 * holds one sub-parser per part, all built from the same ObjectMapper, and hands each recognised
 * key's value to the matching sub-parser. It works either from a streaming JsonParser or from a
 * JsonNode tree. A part that fails to parse is reported and left absent while the other parts are
 * still read, so the result may be partial.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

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
import java.util.Iterator;

/**
 * Playback information of an asset.
 */
public class Playback {
    /**
     * Eligibility of the asset for playback.
     */
    public final Optional<Eligibility> eligibility;

    /**
     * Entitlement details of the asset.
     */
    public final Optional<EntitlementDetails> entitlementDetails;

    /**
     * Contains information about the playback experience for the customer.
     */
    public final Optional<PlaybackExperience> playbackExperience;

    /**
     * Contains metadata for this playback request.
     */
    public final Optional<PlaybackMetadata> playbackMetadata;

    /**
     * Bookmark details.
     */
    public final Optional<Bookmark> bookmarkDetails;

    /**
     * Builder for {@link Playback}.
     */
    public static class Builder {
        public Eligibility eligibility;
        public EntitlementDetails entitlementDetails;
        public PlaybackExperience playbackExperience;
        public PlaybackMetadata playbackMetadata;
        public Bookmark bookmarkDetails;
    }

    /**
     * Each builder field that is still null, because it was missing, was JSON null or failed to
     * parse, becomes Optional.absent() here.
     */
    private Playback(final Builder builder) {
        this.eligibility = Optional.fromNullable(builder.eligibility);
        this.entitlementDetails = Optional.fromNullable(builder.entitlementDetails);
        this.playbackExperience = Optional.fromNullable(builder.playbackExperience);
        this.playbackMetadata = Optional.fromNullable(builder.playbackMetadata);
        this.bookmarkDetails = Optional.fromNullable(builder.bookmarkDetails);
    }

    @Override
    public boolean equals(final Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof Playback)) {
            return false;
        }
        final Playback otherPlayback = (Playback)other;
        // Equality is field by field over all five Optionals. Two Playbacks that both lack, say, a
        // bookmark are equal on that field.
        return
            Objects.equal(this.eligibility, otherPlayback.eligibility) &&
            Objects.equal(this.entitlementDetails, otherPlayback.entitlementDetails) &&
            Objects.equal(this.playbackExperience, otherPlayback.playbackExperience) &&
            Objects.equal(this.playbackMetadata, otherPlayback.playbackMetadata) &&
            Objects.equal(this.bookmarkDetails, otherPlayback.bookmarkDetails);

    }

    @Override
    public int hashCode() {
        // Covers exactly the five fields used by equals, which keeps equal objects' hash codes
        // equal.
        return Objects.hashCode(
            this.eligibility, 
            this.entitlementDetails, 
            this.playbackExperience, 
            this.playbackMetadata, 
            this.bookmarkDetails
        );
    }

    @Override
    public String toString() {
        // Lists every field in declaration order with its Optional wrapper, for example
        // bookmarkDetails=Optional.absent() when no bookmark was parsed.
        final com.google.common.base.MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("eligibility", this.eligibility);
        result.add("entitlementDetails", this.entitlementDetails);
        result.add("playbackExperience", this.playbackExperience);
        result.add("playbackMetadata", this.playbackMetadata);
        result.add("bookmarkDetails", this.bookmarkDetails);
        return result.toString();
    }

    /**
     * Parser for {@link Playback}.
     */
    public static class Parser extends JacksonJsonParserBase<Playback> {
        /**
         * One sub-parser per nested part, created once in the constructor and reused for every
         * Playback parsed.
         */
        private final PlaybackExperience.Parser mPlaybackExperienceParser;
        private final EntitlementDetails.Parser mEntitlementDetailsParser;
        private final Bookmark.Parser mBookmarkParser;
        private final Eligibility.Parser mEligibilityParser;
        private final PlaybackMetadata.Parser mPlaybackMetadataParser;
        
        /**
         * Passes the same ObjectMapper to the base class and to all five sub-parsers, so the
         * nested parts are read with the same mapper configuration.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mPlaybackExperienceParser = new PlaybackExperience.Parser(objectMapper);
            mEntitlementDetailsParser = new EntitlementDetails.Parser(objectMapper);
            mBookmarkParser = new Bookmark.Parser(objectMapper);
            mEligibilityParser = new Eligibility.Parser(objectMapper);
            mPlaybackMetadataParser = new PlaybackMetadata.Parser(objectMapper);
        }

        private Playback parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node outright; that failure is thrown to the caller rather than
            // reported and skipped.
            JsonParsingUtils.throwIfNotObject(node, "Playback");
            final Playback.Builder builder = new Playback.Builder();

            // Fields are handled in whatever order the node lists them, and each one sets only its
            // own builder slot, so key order in the JSON does not change the result.
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentName = fieldNames.next();
                final JsonNode currentNode = node.get(currentName);
                try {
                    switch (currentName) {
                        case "eligibility":
                            // Null values skip the sub-parser and leave the slot null. A present
                            // object goes to the sub-parser's tree-based parse, which keeps the
                            // whole read in tree mode.
                            builder.eligibility = currentNode.isNull() ? null : mEligibilityParser.parse(currentNode);
                            break;
                        case "entitlementDetails":
                            builder.entitlementDetails = currentNode.isNull() ? null : mEntitlementDetailsParser.parse(currentNode);
                            break;
                        case "playbackExperience":
                            builder.playbackExperience = currentNode.isNull() ? null : mPlaybackExperienceParser.parse(currentNode);
                            break;
                        case "playbackMetadata":
                            builder.playbackMetadata = currentNode.isNull() ? null : mPlaybackMetadataParser.parse(currentNode);
                            break;
                        case "bookmarkDetails":
                            builder.bookmarkDetails = currentNode.isNull() ? null : mBookmarkParser.parse(currentNode);
                            break;
                        // Keys other than the five known ones are ignored.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing Playback so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Playback(builder);
        }

        @Override
        public Playback parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a span name different from the tree path ("Playback:Parse" against
            // "Playback:ParseTree"), so traces show which entry point ran. The span is closed in
            // finally.
            final Object traceContext = proxy.beginTrace("Playback:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceContext);
            }
        }

        @Override
        public Playback parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = proxy.beginTrace("Playback:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceContext);
            }
        }

        private Playback parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Playback.Builder builder = new Playback.Builder();

            // Precondition: the parser must be positioned on START_OBJECT when called, as it is
            // when a parent parser has just advanced onto this field's value.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                // Tokens that are not field names are passed over by the loop's own nextToken.
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = jp.getCurrentName();
                    // Moves onto the value, so the sub-parser starts on that value's first token.
                    token = jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "eligibility":
                                // The sub-parser is given the live JsonParser and reads the nested
                                // object in place, consuming its tokens before control returns to
                                // this loop.
                                builder.eligibility = currentToken == JsonToken.VALUE_NULL ? null : mEligibilityParser.parse(jp);
                                break;
                            case "entitlementDetails":
                                builder.entitlementDetails = currentToken == JsonToken.VALUE_NULL ? null : mEntitlementDetailsParser.parse(jp);
                                break;
                            case "playbackExperience":
                                builder.playbackExperience = currentToken == JsonToken.VALUE_NULL ? null : mPlaybackExperienceParser.parse(jp);
                                break;
                            case "playbackMetadata":
                                builder.playbackMetadata = currentToken == JsonToken.VALUE_NULL ? null : mPlaybackMetadataParser.parse(jp);
                                break;
                            case "bookmarkDetails":
                                builder.bookmarkDetails = currentToken == JsonToken.VALUE_NULL ? null : mBookmarkParser.parse(jp);
                                break;
                            // Unknown fields, including whole nested objects or arrays, are
                            // skipped in one step so the loop stays aligned on this object's field
                            // names.
                            default:
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing Playback so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Always returns a Playback, possibly with every part absent, unless the start check
            // or an uncaught exception stopped the parse.
            return new Playback(builder);
        }
    }
}
