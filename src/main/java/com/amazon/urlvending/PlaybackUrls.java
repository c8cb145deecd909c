/*
 * Holds the playback URL response as seven optional fields and builds it from JSON through the
 * nested Parser. Parser fills a mutable Builder, and the private constructor then wraps each
 * Builder field with Optional.fromNullable, so a missing key and an explicit JSON null both end up
 * absent. Parser has two entry points, one over a streaming JsonParser and one over an
 * already-read JsonNode tree. Each opens a trace, maps every known field name to an index, and
 * hands the value to the matching sub-parser. A field whose value breaks its contract is reported
 * and left unset while parsing goes on, so a result is still returned with that field absent.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable once constructed. equals, hashCode and toString all cover the same seven fields in the
 * same order, so two instances read from identical JSON compare equal and hash alike.
 */
public class PlaybackUrls {
    public final Optional<String> cacheKey;
    /**
     * Filled from the JSON string as given; the parser never checks that it matches an entry in
     * audioTracks.
     */
    public final Optional<String> defaultAudioTrackId;
    public final Optional<String> auxCacheKey;
    /**
     * Keyed by the JSON object's own member names, with each value read by PlaybackUrlSet.Parser
     * through mPlaybackUrlSetMapParser.
     */
    public final Optional<ImmutableMap<String, PlaybackUrlSet>> urlSets;
    /**
     * Like defaultAudioTrackId, this is not checked against the keys of urlSets, so a caller
     * looking it up must handle a miss.
     */
    public final Optional<String> defaultUrlSetId;
    public final Optional<VirtualProductPlacement> virtualProductPlacement;
    public final Optional<ImmutableList<AudioTrackMetadata>> audioTracks;

    /**
     * Private, so only code nested in this class can create instances; in this file that is
     * Parser, which passes its filled Builder once at the end of each parse.
     */
    private PlaybackUrls(Builder builder) {
        this.cacheKey = Optional.fromNullable(builder.cacheKey);
        this.defaultAudioTrackId = Optional.fromNullable(builder.defaultAudioTrackId);
        this.auxCacheKey = Optional.fromNullable(builder.auxCacheKey);
        this.urlSets = Optional.fromNullable(builder.urlSets);
        this.defaultUrlSetId = Optional.fromNullable(builder.defaultUrlSetId);
        this.virtualProductPlacement = Optional.fromNullable(builder.virtualProductPlacement);
        this.audioTracks = Optional.fromNullable(builder.audioTracks);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else {
            boolean result;
            // Optional equality treats two absent values as equal and otherwise compares the
            // contained values. The map and list fields therefore compare entry by entry, and the
            // first mismatch ends the chain with false.
            if (obj instanceof PlaybackUrls) {
                PlaybackUrls otherObj = (PlaybackUrls)obj;
                if (!Objects.equal(this.cacheKey, otherObj.cacheKey)) {
                    result = false;
                } else if (!Objects.equal(this.defaultAudioTrackId, otherObj.defaultAudioTrackId)) {
                    result = false;
                } else if (!Objects.equal(this.auxCacheKey, otherObj.auxCacheKey)) {
                    result = false;
                } else if (!Objects.equal(this.urlSets, otherObj.urlSets)) {
                    result = false;
                } else if (!Objects.equal(this.defaultUrlSetId, otherObj.defaultUrlSetId)) {
                    result = false;
                } else if (!Objects.equal(this.virtualProductPlacement, otherObj.virtualProductPlacement)) {
                    result = false;
                } else {
                    result = Objects.equal(this.audioTracks, otherObj.audioTracks);
                }
            } else {
                result = false;
            }
            return result;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same seven Optionals that equals compares, so objects that are equal always
        // get the same hash.
        return Arrays.hashCode(new Object[]{this.cacheKey, this.defaultAudioTrackId, this.auxCacheKey, this.urlSets, this.defaultUrlSetId, this.virtualProductPlacement, this.audioTracks});
    }

    @Override
    public String toString() {
        // Each field prints as its Optional wrapper, so absent fields show as absent rather than
        // being left out.
        com.google.common.base.MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("cacheKey", this.cacheKey);
        toStringHelper.add("defaultAudioTrackId", this.defaultAudioTrackId);
        toStringHelper.add("auxCacheKey", this.auxCacheKey);
        toStringHelper.add("urlSets", this.urlSets);
        toStringHelper.add("defaultUrlSetId", this.defaultUrlSetId);
        toStringHelper.add("virtualProductPlacement", this.virtualProductPlacement);
        toStringHelper.add("audioTracks", this.audioTracks);
        return toStringHelper.toString();
    }


    /**
     * Builds its sub-parsers once, in the constructor, and reuses them for every parse call,
     * passing the same ObjectMapper down to each child parser.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackUrls> {
        private final ListParser<AudioTrackMetadata> mAudioTrackMetadataListParser;
        private final MapParser<String, PlaybackUrlSet> mPlaybackUrlSetMapParser;
        private final VirtualProductPlacement.Parser mVirtualProductPlacementParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            // Wraps AudioTrackMetadata.Parser so that a JSON array becomes the ImmutableList
            // stored in audioTracks.
            this.mAudioTrackMetadataListParser = ListParser.newParser(new AudioTrackMetadata.Parser(mapper));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            // Needs mStringParser to be assigned first, because it is passed in as the key parser;
            // moving this line above the previous one would hand the map parser a null key parser.
            this.mPlaybackUrlSetMapParser = MapParser.newParser(this.mStringParser, new PlaybackUrlSet.Parser(mapper));
            this.mVirtualProductPlacementParser = new VirtualProductPlacement.Parser(mapper);
        }

        @Override
        public PlaybackUrls parse(JsonParser p) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in finally, so it ends even when parseInternal throws an
            // IOException or a contract failure for the whole object.
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("PlaybackUrls:Parse");

            PlaybackUrls result;
            try {
                result = this.parseInternal(p);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }

            return result;
        }

        @Override
        public PlaybackUrls parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("PlaybackUrls:ParseTree");

            PlaybackUrls result;
            try {
                result = this.parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }

            return result;
        }

        private PlaybackUrls parseInternal(JsonNode node) throws IOException, JsonContractException {
            // A non-object node is rejected here, before the per-field catch below. A
            // JsonContractException from this call therefore propagates to the caller instead of
            // being logged and skipped.
            JsonParsingUtils.throwIfNotObject(node, "PlaybackUrls");
            PlaybackUrls.Builder builder = new PlaybackUrls.Builder();
            String fieldName;
            // Walks the object's member names in node order. A name with no case leaves fieldIndex
            // at -1, matches nothing in the second switch, and is silently ignored.
            for(Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext(); ) {
                fieldName = fieldNames.next();
                JsonNode fieldValue = node.get(fieldName);

                try {
                    // Two steps: name to index, then index to assignment. For example, "urlSets"
                    // gives 3, which sends the value through mPlaybackUrlSetMapParser into
                    // builder.urlSets.
                    byte fieldIndex = -1;
                    switch(fieldName) {
                    case "defaultAudioTrackId":
                        fieldIndex = 1;
                        break;
                    case "virtualProductPlacement":
                        fieldIndex = 5;
                        break;
                    case "defaultUrlSetId":
                        fieldIndex = 4;
                        break;
                    case "cacheKey":
                        fieldIndex = 0;
                        break;
                    case "urlSets":
                        fieldIndex = 3;
                        break;
                    case "audioTracks":
                        fieldIndex = 6;
                        break;
                    case "auxCacheKey":
                        fieldIndex = 2;
                        break;
                    }

                    switch(fieldIndex) {
                    case 0:
                        // A JSON null is stored as null and so becomes absent, rather than being
                        // passed to the string parser; continue only moves on to the next member.
                        builder.cacheKey = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                        continue;
                    case 1:
                        builder.defaultAudioTrackId = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                        continue;
                    case 2:
                        builder.auxCacheKey = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                        continue;
                    case 3:
                        builder.urlSets = fieldValue.isNull() ? null : this.mPlaybackUrlSetMapParser.parse(fieldValue);
                        continue;
                    case 4:
                        builder.defaultUrlSetId = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                        continue;
                    case 5:
                        builder.virtualProductPlacement = fieldValue.isNull() ? null : this.mVirtualProductPlacementParser.parse(fieldValue);
                        continue;
                    case 6:
                        builder.audioTracks = fieldValue.isNull() ? null : this.mAudioTrackMetadataListParser.parse(fieldValue);
                        continue;
                    }
                } catch (JsonContractException e) {
                    // Only contract failures are caught; IOException still escapes. The failed
                    // field keeps its earlier Builder value, which here is null because an object
                    // node yields each member name once.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PlaybackUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PlaybackUrls(builder);
        }

        /**
         * Precondition: the parser must sit on START_OBJECT, which checkEqual enforces before the
         * loop. Each pass reads one token and stops once JsonValidator.isInsideObject rejects it.
         */
        private PlaybackUrls parseInternal(JsonParser p) throws IOException, JsonParseException, JsonContractException {
            PlaybackUrls.Builder builder = new PlaybackUrls.Builder();

            JsonToken firstToken;
            for(JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p); JsonValidator.isInsideObject(firstToken = p.nextToken()); ) {
                // Only FIELD_NAME tokens begin a member. After the name is read, nextToken moves
                // onto the value, so each sub-parser starts on the value's first token.
                if (firstToken == JsonToken.FIELD_NAME) {
                    String firstFieldName = p.getCurrentName();
                    p.nextToken();
                    JsonToken fieldValueToken = p.getCurrentToken();

                    try {
                        byte fieldIndex = -1;
                        switch(firstFieldName) {
                        case "defaultAudioTrackId":
                            fieldIndex = 1;
                            break;
                        case "virtualProductPlacement":
                            fieldIndex = 5;
                            break;
                        case "defaultUrlSetId":
                            fieldIndex = 4;
                            break;
                        case "cacheKey":
                            fieldIndex = 0;
                            break;
                        case "urlSets":
                            fieldIndex = 3;
                            break;
                        case "audioTracks":
                            fieldIndex = 6;
                            break;
                        case "auxCacheKey":
                            fieldIndex = 2;
                            break;
                        }

                        switch(fieldIndex) {
                        case 0:
                            // Checks the value token rather than a node; on VALUE_NULL the null
                            // token is already current and nothing more needs consuming.
                            builder.cacheKey = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(p);
                            break;
                        case 1:
                            builder.defaultAudioTrackId = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(p);
                            break;
                        case 2:
                            builder.auxCacheKey = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(p);
                            break;
                        case 3:
                            // The map parser consumes the whole nested object, leaving the parser
                            // on its closing token so the loop's next read lands on the following
                            // member.
                            builder.urlSets = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mPlaybackUrlSetMapParser.parse(p);
                            break;
                        case 4:
                            builder.defaultUrlSetId = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(p);
                            break;
                        case 5:
                            builder.virtualProductPlacement = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mVirtualProductPlacementParser.parse(p);
                            break;
                        case 6:
                            builder.audioTracks = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mAudioTrackMetadataListParser.parse(p);
                            break;
                        default:
                            // An unknown member with an object or array value is skipped up to its
                            // matching end token. A scalar value is already fully read, so
                            // skipChildren leaves it as is and the loop resumes at the next
                            // member.
                            p.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // In the streaming path a repeated member name simply overwrites the
                        // Builder field. If a later copy fails here, the value from an earlier
                        // copy stays in place.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, firstFieldName + " failed to parse when parsing PlaybackUrls so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Members never seen leave their Builder fields null, so an empty object {} yields an
            // instance with all seven fields absent.
            return new PlaybackUrls(builder);
        }
    }


    /**
     * Plain mutable holder in which null means "not provided". Parser writes into it field by
     * field, and the constructor reads it once and does not keep a reference to it.
     */
    public static class Builder {
        public String cacheKey;
        public String defaultAudioTrackId;
        public String auxCacheKey;
        public ImmutableMap<String, PlaybackUrlSet> urlSets;
        public String defaultUrlSetId;
        public VirtualProductPlacement virtualProductPlacement;
        public ImmutableList<AudioTrackMetadata> audioTracks;
    }
}
